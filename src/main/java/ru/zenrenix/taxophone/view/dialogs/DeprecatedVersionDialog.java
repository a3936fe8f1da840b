/*
 * Tells the user that the app version is deprecated and offers two choices, and both go to a
 * Listener. The positive button calls onNeutral and the negative button calls
 * onDeprecatedVersionNegativeClicked.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class DeprecatedVersionDialog extends BaseDialogFragment {

    private DeprecatedVersionDialog.Listener listener;

    public void setListener(DeprecatedVersionDialog.Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.deprecated_version_dialog_message)
                .setPositiveButton(R.string.dialog_network_error_neutral_btn, (dialog, which) -> onNeutralClicked(dialog, which))
                .setNegativeButton(R.string.deprecated_version_dialog_negative_btn, (dialog, which) -> onNegativeClicked(dialog, which))
                .create();
    }

    /**
     * The listener is called without a null check, so it must be set before either button is
     * pressed.
     */
    private void onNegativeClicked(DialogInterface dialogInterface, int which) {
        listener.onDeprecatedVersionNegativeClicked();
    }

    /**
     * Bound to the dialog's positive button, even though its name says neutral.
     */
    private void onNeutralClicked(DialogInterface dialogInterface, int which) {
        listener.onNeutral();
    }

    public interface Listener {
        void onNeutral();
        void onDeprecatedVersionNegativeClicked();
    }
}
