/*
 * Derives phone-format pieces from the configured mask, in which each "#" stands for one digit:
 * the digit tail of a login, the part of the mask before "(", and a copy of a number with only
 * digits and "+".
 */
package ru.zenrenix.taxophone.provider.auth.core;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.auth2.AuthManager;

public class MaskSymbols {

    public static final CharSequence UNDERSCORE = "_";
    public static final CharSequence HASH_SIGN = "#";

    private int countHashes(String mask) {
        if (TextUtils.isEmpty(mask)) return 0;
        return mask.length() - mask.replace(HASH_SIGN, "").length();
    }

    /**
     * With mask "+7 (###) ###-##-##" (10 hashes) and login "79123456789", this returns
     * "9123456789"; an empty mask counts 0 hashes, so the result is "".
     */
    public String getTailByMask(String login) {
        if (TextUtils.isEmpty(login)) return "";
        String maskedPhone = AuthManager.getInstance().getPhoneMask();
        int tailLength = countHashes(maskedPhone);
        int length = login.length();
        return length <= tailLength ? login : login.substring(length - tailLength);
    }

    public String phonePrefix(String input) {
        if (!TextUtils.isEmpty(input))
            return input.replaceAll("\\(.*", "\\(");
        else return "";
    }

    public String stripNonDigits(String phone) {
        if (TextUtils.isEmpty(phone)) return phone;
        return phone.replaceAll("[^0-9+]", "");
    }

}
