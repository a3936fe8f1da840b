package ru.zenrenix.taxophone.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.provider.log.AppLogger;

public class PhoneDialer {

    public static String[] parsePhones(String phones) {
        List<String> result = new ArrayList<>();
        if (phones != null) {
            for (String phone : phones.split("[,;]")) {
                if (!TextUtils.isEmpty(phone.trim())) {
                    result.add(phone.trim());
                }
            }
        }
        return result.toArray(new String[0]);
    }

    public static List<String> formatPhones(String phones) {
        return Arrays.asList(parsePhones(phones));
    }

    public static void dial(Activity activity, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.replaceAll("[^+\\d]", ""))));
        } catch (ActivityNotFoundException e) {
            AppLogger.getInstance().logException(e);
        }
    }

    public static void call(Activity activity, String phone) {
        dial(activity, phone);
    }
}
