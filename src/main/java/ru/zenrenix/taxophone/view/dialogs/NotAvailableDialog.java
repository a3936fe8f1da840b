/*
 * Shows a one-button alert with a fixed title and message. Pressing the button calls
 * NotAvailableListener.onRemindLater when a listener is set, and the dialog closes either way.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class NotAvailableDialog extends BaseDialogFragment {

    private NotAvailableListener listener;

    private void onConfirmClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRemindLater();
        }
    }

    public void setListener(NotAvailableListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.special_transport_not_available_dialog_msg);

        // Closing through back or an outside tap bypasses this handler, so onRemindLater is not
        // called.
        builder.setPositiveButton(R.string.app_error_dialog_btn, (dialog, which) -> onConfirmClick(dialog, which));

        return builder.create();
    }

    public interface NotAvailableListener {

        void onRemindLater();
    }
}
