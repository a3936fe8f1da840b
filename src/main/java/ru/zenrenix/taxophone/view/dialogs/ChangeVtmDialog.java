/*
 * Asks the user to confirm a change and reports only that confirmation to a Listener. The cancel
 * button just dismisses the dialog without notifying anyone.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class ChangeVtmDialog extends BaseDialogFragment {

    private ChangeVtmDialog.Listener listener;

    public void setListener(ChangeVtmDialog.Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_change_vtm_title)
                .setMessage(R.string.dialog_change_vtm_msg)
                .setPositiveButton(R.string.dialog_change_vtm_btn, (dialog, which) -> onPositiveClicked(dialog, which))
                .setNegativeButton(R.string.app_cancel, (dialog, which) -> onNegativeClicked(dialog, which))
                .create();
    }

    /**
     * The listener is called without a null check, so it must be set before the confirming button
     * is pressed.
     */
    private void onPositiveClicked(DialogInterface dialogInterface, int which) {
        listener.changeVtmDialogOnPositive();
    }

    /**
     * Static, because it needs only the DialogInterface. Cancelling closes the dialog and has no
     * other effect.
     */
    private static void onNegativeClicked(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    public interface Listener {
        void changeVtmDialogOnPositive();
    }

}
