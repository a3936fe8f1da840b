/*
 * Shows an alert whose message is built from the arrival errors held by the OrderManager
 * singleton, read once when the dialog is created. Its single OK button notifies an optional
 * listener, then dismisses the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class NonStrictAddressesDialog extends BaseDialogFragment {

    /**
     * Stays null until setListener is called, and the OK click then only closes the dialog.
     */
    private NonStrictAddressesListener listener;

    public void setListener(NonStrictAddressesListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getString(
                        R.string.dialog_non_strict_addresses_check_alert,
                        OrderManager.getInstance().getArrivalErrors()))
                .setNeutralButton(R.string.app_ok, this::onOkClicked)
                .setCancelable(false)
                .create();
    }

    /**
     * Runs for the neutral button; the listener is told before the dialog is dismissed.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAcknowledged();
        }
        dialog.dismiss();
    }

    /**
     * Implemented by whoever must react once the user acknowledges the address errors.
     */
    public interface NonStrictAddressesListener {
        void onAcknowledged();
    }
}
