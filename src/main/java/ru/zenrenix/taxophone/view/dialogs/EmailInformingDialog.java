/*
 * Offers email informing to the user and reports acceptance to an optional Listener. No title is
 * set, so the dialog shows only the message and two buttons. The negative button has no handler
 * and only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class EmailInformingDialog extends BaseDialogFragment {

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setMessage(R.string.email_informing_available_dialog_msg)
                .setPositiveButton(R.string.email_informing_available_dialog_positive, (dialog, which) -> onPositiveClicked(dialog, which))
                .setNegativeButton(R.string.email_informing_available_dialog_negative, null)
                .create();
    }

    /**
     * Skips the callback when no listener has been set, so the button then only closes the dialog.
     */
    private void onPositiveClicked(DialogInterface dialogInterface, int which) {
        if (listener != null) {
            listener.onConfirmed();
        }
    }

    public interface Listener {
        void onConfirmed();
    }

}
