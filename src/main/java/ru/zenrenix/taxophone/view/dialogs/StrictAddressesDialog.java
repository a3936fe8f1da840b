/*
 * Shows a cancelable alert whose message comes from formatting OrderManager's departure errors
 * into a string resource. Its only button, OK, dismisses the dialog, and nothing else reacts to
 * the choice.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class StrictAddressesDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(getString(R.string.dialog_strict_addresses_check_alert,
                    OrderManager.getInstance().getDepartureErrors()))
            .setNeutralButton(R.string.app_ok, (dialog, which) -> dismissDialog(dialog, which));

        builder.setCancelable(true);
        return builder.create();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
