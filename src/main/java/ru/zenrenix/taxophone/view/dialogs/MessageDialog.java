/*
 * Shows a single-button alert whose message is the string resource id passed to setMessage. The
 * button has no handler and only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class MessageDialog extends BaseDialogFragment {

    /**
     * Holds a string resource id, not text. It is read only in onCreateDialog, so setMessage must
     * be called before the dialog is shown.
     */
    private int message;

    public void setMessage(int message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, null);

        return builder.create();
    }
}
