/*
 * Sends auth requests through TaxophoneApiClient and turns the integer code in each JSON reply
 * into a result. Codes 117, 121 and 109 become unchecked exceptions that escape to the caller, and
 * other codes are returned. On a zero code from registration or login, the returned token, phone
 * and name are saved in AuthPreferences and AuthManager starts loading. Failed or unreadable
 * responses yield -1 from parseCode and 100 from parseAuthResponse.
 */
package ru.zenrenix.taxophone.provider.auth.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.auth.AuthPreferences;
import ru.zenrenix.taxophone.provider.auth.RegistrationConfig;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class AuthService {

    public Boolean checkAuthorized(String phoneCode) {
        String auth_token = AuthManager.getInstance().getAuthToken();
        String flavorName = AppDataProvider.getInstance().getBuildFlavor();
        // Authorized only when the server code is exactly 0, so the -1 from a failed response also
        // reads as false.
        return parseCode(TaxophoneApiClient.getInstance().checkAuth(auth_token, flavorName, phoneCode)).equals(0);
    }

    public Integer requestCode(String phoneCode, String token) {
        return parseCode(TaxophoneApiClient.getInstance().startAuth(token, phoneCode));
    }

    public Integer register(String smsCode, String name, String number, String phoneCode, boolean email) {
        String flavorName = AppDataProvider.getInstance().getBuildFlavor();
        return parseAuthResponse(TaxophoneApiClient.getInstance().finishAuth(flavorName, smsCode, number, phoneCode, email), smsCode, name, false);
    }

    public Integer authenticate(String login, String password, String smsCode, boolean b) {
        String flavorName = AppDataProvider.getInstance().getBuildFlavor();
        // The fast-verify flag is sent as the text true or false.
        String constraint = String.valueOf(RegistrationConfig.isFastAuthVerifyDisabled());
        return parseAuthResponse(TaxophoneApiClient.getInstance().fastAuth(flavorName, login, password, constraint, smsCode, b), login, password, true);
    }

    /**
     * Exceptions raised by throwForErrorCode are not caught here, since they are neither
     * JsonParseException nor IllegalStateException.
     */
    private Integer parseCode(Response<JsonObject> response) throws AuthException.UnauthorizedAuthException {
        if (response != null && response.isSuccessful()) {
            JsonObject json = response.body();
            try {
                if (json != null) {
                    int code = json.get("code").getAsInt();
                    throwForErrorCode(code);
                    return code;
                }
            } catch (JsonParseException | IllegalStateException ex) {
                AppLogger.getInstance().logException(ex);
            }
        }
        return -1;
    }

    private Integer parseAuthResponse(Response<JsonObject> response, String login, String password, boolean shouldClearOnError) throws AuthException.UnauthorizedAuthException {
        if (response != null && response.isSuccessful()) {
            JsonObject json = response.body();
            try {
                if (json != null) {
                    int code = json.get("code").getAsInt();
                    throwForErrorCode(code);
                    if (code == 0) {
                        // Success replies must carry data.auth_token; if data is not an object,
                        // getAsJsonObject throws IllegalStateException, which is caught below, and
                        // 100 is returned with nothing saved.
                        String token = json.get("data").getAsJsonObject().get("auth_token").getAsString();
                        AuthPreferences.setAuthToken(token);
                        // The login argument is kept as the phone number and the password argument
                        // as the user name.
                        AuthPreferences.setPhoneNumber(login);
                        AuthPreferences.setUserName(password);
                        AuthManager.getInstance().startLoading();
                    } else {
                        // Only authenticate passes true, so a rejected login blanks the stored
                        // token while a rejected registration leaves it.
                        if (shouldClearOnError)
                            AuthPreferences.setAuthToken("");
                    }
                    return code;
                }
            } catch (JsonParseException | IllegalStateException ex) {
                AppLogger.getInstance().logException(ex);
            }
        }
        return 100;
    }

    /**
     * Checked in the order 117, 121, 109; any other code, including 0, returns normally.
     */
    public void throwForErrorCode(int code) throws AuthException.UnauthorizedAuthException, AuthException.BlockedAuthException, AuthException.BlackListedAuthException {
        if (code == 117)
            throw new AuthException.UnauthorizedAuthException();

        if (code == 121) {
            throw new AuthException.BlockedAuthException();
        }

        if (code == 109) {
            throw new AuthException.BlackListedAuthException();
        }
    }

}
