/*
 * Looks up a phone number for a contact URI through the app's content resolver and returns the
 * number from the first row, or null.
 */
package ru.zenrenix.taxophone.provider.order_provider.remote;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class ContactPhoneReader {

    public static String getPhoneFromUri(Uri contactUri) {
        String phone = null;

        String[] projection = {CommonDataKinds.Phone.NUMBER};
        final Cursor cursor = TaxophoneApplication.getInstance().getContentResolver()
                .query(contactUri, projection, null, null, null);

        // Null is returned when the query gives no cursor or no rows.
        if (cursor != null && cursor.moveToFirst()) {
            int numberIndex = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
            phone = cursor.getString(numberIndex);
        }

        // Any cursor that was obtained is closed, and only after the number has been copied out.
        if (cursor != null) {
            cursor.close();
        }

        return phone;
    }

}
