/*
 * Shows an alert whose title, message and two button labels are loaded from string resources into
 * fields on each onCreateDialog call and then applied to the builder. The two buttons report to a
 * DataLossListener through onClosed and onPositive.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class DataLossDialog extends BaseDialogFragment {

    /**
     * These fields are written only by the private setters inside onCreateDialog, so every build
     * reloads them from resources.
     */
    private DataLossListener listener;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;

    private void onPositiveClick(DialogInterface dialog, int which) {
        // This is reachable only when a listener was present at build time; a later
        // setListener(null) would make the press throw.
        listener.onPositive();
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        listener.onClosed();
    }

    private void setMessage(String message) {
        this.message = message;
    }

    private void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    private void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setListener(DataLossListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        setTitle(getString(R.string.data_loss_dialog_title));
        setMessage(getString(R.string.blacklist_msg));
        builder.setTitle(title);
        builder.setMessage(message);

        setPositiveText(getString(R.string.app_error_dialog_btn));
        setNegativeText(getString(R.string.call_and_exit_dialog_call_btn));

        // Buttons are only shown when a listener can receive the result
        if (!TextUtils.isEmpty(this.positiveText) && this.listener != null) {
            // The labels are crossed: the neutral button shows positiveText and calls onClosed,
            // while the positive button shows negativeText and calls onPositive.
            builder.setNeutralButton(this.positiveText, (dialog, which) -> onNegativeClick(dialog, which));
            builder.setPositiveButton(this.negativeText, (dialog, which) -> onPositiveClick(dialog, which));
        }
        return builder.create();
    }

    public interface DataLossListener {

        void onClosed();

        void onPositive();
    }
}
