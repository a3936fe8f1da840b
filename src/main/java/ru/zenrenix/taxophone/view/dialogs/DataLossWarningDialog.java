/*
 * Warns the user that data may be lost and reports a confirmation to an optional Listener. The
 * cancel button has no handler and only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class DataLossWarningDialog extends BaseDialogFragment {

    private DataLossWarningDialog.Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_loss_dialog_title)
                .setMessage(buildMessage())
                .setPositiveButton(R.string.activity_taxi_company_select_button, (dialogInterface, i) -> onPositiveClicked(dialogInterface, i))
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }

    /**
     * Joins two string resources into one message with a single space between them. For example,
     * notify text "A" and continue text "B" give "A B".
     */
    private String buildMessage() {
        return String.format("%1$s %2$s", getString(R.string.data_loss_dialog_msg_notify), getString(R.string.data_loss_dialog_msg_continue));
    }

    /**
     * With no listener set, the confirming button only closes the dialog.
     */
    private void onPositiveClicked(DialogInterface dialogInterface, int which) {
        if (listener != null) {
            listener.onPositiveButtonClicked();
        }
    }

    public interface Listener {
        void onPositiveButtonClicked();
    }
}
