/*
 * Shows a cancelable alert from a template that names the departure address field. Its single OK
 * button closes the dialog and notifies no one.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class StrictAddressesCheckDialog extends BaseDialogFragment {

    /**
     * Takes the departure-address label from the TaxophoneApplication singleton's resources and
     * puts it into the alert template loaded through this fragment.
     */
    private String buildMessage() {
        return String.format(getString(R.string.dialog_strict_addresses_check_alert),
                TaxophoneApplication.getInstance().getString(R.string.departure_address));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(buildMessage())
                .setNeutralButton(R.string.app_ok, (dialog, which) -> onOkClicked(dialog, which))
                .setCancelable(true)
                .create();
    }

    /**
     * Static, because closing the dialog needs only the DialogInterface.
     */
    private static void onOkClicked(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

}
