/*
 * Tells the user that the client is not registered. When its single button is pressed, it notifies
 * an optional Listener that the dialog was closed.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class ClientNotRegisteredDialog extends BaseDialogFragment {

    private ClientNotRegisteredDialog.Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_client_not_registered_error)
                .setPositiveButton(R.string.app_error_dialog_btn, (dialog, which) -> onOkClicked(dialog, which))
                .create();
    }

    /**
     * Within this class only this button handler calls onClosed. With no listener set, pressing
     * the button just closes the dialog.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClosed();
        }
    }

    public interface Listener {
        void onClosed();
    }
}
