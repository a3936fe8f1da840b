/*
 * Builds a one-button alert whose title, message and button text come from resource ids set on the
 * instance before it is shown. onCreateDialog stores the created AlertDialog in a field so that
 * isShowing can query it. A positive click is passed to an optional Listener.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class ConfigurableAlertDialog extends BaseDialogFragment {

    /**
     * These resource ids stay 0 until they are set, and onCreateDialog reads them only once. Set
     * them before the dialog is shown.
     */
    private int titleRes;
    private int messageRes;
    private int positiveButtonRes;

    private Listener listener;
    private AlertDialog alertDialog;

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the dialog stored by onCreateDialog. Before that call the field is null, so only call
     * this once the dialog has been created.
     */
    public boolean isShowing() {
        return alertDialog.isShowing();
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setPositiveButtonRes(int positiveButtonRes) {
        this.positiveButtonRes = positiveButtonRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(positiveButtonRes, (dialog1, which) -> onPositiveClicked(dialog1, which))
                .setCancelable(false)
                .create();

        return alertDialog;
    }

    /**
     * With no listener set, the button only closes the dialog.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.positiveButtonClicked();
        }
    }

    public interface Listener {
        void positiveButtonClicked();
    }

}
