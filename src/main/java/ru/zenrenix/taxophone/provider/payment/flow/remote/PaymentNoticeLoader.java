/*
 * Loads the payment agreement text from PaymentClient, keyed by the build flavor as the payment
 * system code and by the selected program key. It returns meta.text from the response body. Every
 * failure ends in a bare IOException: no response, an unsuccessful status, a null body or a JSON
 * shape error, with shape errors logged first.
 */
package ru.zenrenix.taxophone.provider.payment.flow.remote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentClient;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class PaymentNoticeLoader {

    public static String fetchPaymentNoticeText() throws IOException {
        String paymentSystemCode = AppDataProvider.getInstance().getBuildFlavor();
        String programKey = VirtualServicesManager.getInstance().getSelectedProgramKey();

        Response<JsonObject> response = PaymentClient.getInstance().getAgreement(paymentSystemCode, programKey);
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject responseBody = response.body();

        try {
            // This IOException is not one of the caught types, so it leaves the method directly
            // without logging.
            if (responseBody == null) throw new IOException();

            JsonObject meta = responseBody.get("meta").getAsJsonObject();
            return meta.get("text").getAsString();
        } catch (JsonParseException | IllegalStateException exception) {
            AppLogger.getInstance().logException(exception);
        }

        // Reached only after a logged parse error, so callers see the same IOException for every
        // failure.
        throw new IOException();
    }

}
