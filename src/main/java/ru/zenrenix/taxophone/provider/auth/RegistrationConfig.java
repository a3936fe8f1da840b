/*
 * Exposes registration settings read by key from the ConfigManager singleton and validates email
 * and phone input against them. An integer email check mode drives the three isEmailCheck
 * predicates, which isEmailAcceptable and the shouldAsk methods build on. The shouldAsk methods
 * also need the selected client in ClientRepository to have an empty name. Phone input is checked
 * against a configured regular expression.
 */
package ru.zenrenix.taxophone.provider.auth;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class RegistrationConfig {

    public static String getPhoneMask() {
        return ConfigManager.getInstance().getString("phone_mask");
    }

    public static boolean isEmailValid(String email) {
        String regExpn =
                "^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}$";

        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }

    public static boolean isForcedRegistration() {
        return ConfigManager.getInstance().getBoolean("forced_registration");
    }

    public static boolean isEmailAcceptable(String email) {
        if (isEmailCheckRequired()) {
            // Mode 2 accepts an empty address or a valid one; any other mode needs a non-empty
            // valid one, so "" gives true only in mode 2. The empty checks run first, so null
            // never reaches isEmailValid.
            return TextUtils.isEmpty(email) || isEmailValid(email);
        } else {
            return !TextUtils.isEmpty(email) && isEmailValid(email);
        }
    }

    public static boolean isMandatoryRegistration() {
        return ConfigManager.getInstance().getBoolean("mandatory_registration");
    }

    public static boolean matchesPhoneRegexp(String phone) {
        String phoneRegExp = getPhoneRegexp();
        // With no pattern configured, no phone matches.
        if (TextUtils.isEmpty(phoneRegExp)) {
            return false;
        }

        Pattern pattern = Pattern.compile(phoneRegExp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    public static boolean isFastAuthVerifyDisabled() {
        return ConfigManager.getInstance().getBoolean("fast_auth_verify_disabled");
    }

    public static boolean isUseCallForAuthCode() {
        return ConfigManager.getInstance().getBoolean("use_call_for_auth_code");
    }

    public static int getPrivacyPolicyVersion() {
        return ConfigManager.getInstance().getInt("privacy_policy_version");
    }

    public static boolean isEmailCheckDisabled() {
        // A mode outside 0 to 2 makes all three predicates false.
        return getEmailCheckMode() == 0;
    }

    public static boolean isEmailCheckOptional() {
        return getEmailCheckMode() == 1;
    }

    public static boolean isEmailCheckRequired() {
        return getEmailCheckMode() == 2;
    }

    public static boolean shouldAskOptionalEmail() {
        return isEmailCheckOptional() &&
                TextUtils.isEmpty(ClientRepository.getInstance().getSelectedClientName());
    }

    public static boolean shouldAskRequiredEmail() {
        return isEmailCheckRequired() &&
                TextUtils.isEmpty(ClientRepository.getInstance().getSelectedClientName());
    }

    // 0 - disabled, 1 - optional, 2 - required
    private static int getEmailCheckMode() {
        return ConfigManager.getInstance().getInt("email_for_sending_check");
    }

    private static String getPhoneRegexp() {
        return ConfigManager.getInstance().getString("phone_regexp");
    }

}
