/*
 * Builds a three-button alert whose message embeds the support phone number read from
 * SessionManager. Yes and No forward to the BonusHintListener given through setListener, and
 * Cancel only dismisses. Neither Yes nor No checks for null, so setListener must be called before
 * the user can press them.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class BonusHintDialog extends BaseDialogFragment {

    private BonusHintListener listener;

    /**
     * Neutral button handler: it closes the dialog and sends nothing to the listener.
     */
    private static void onCancelClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onYesClick(DialogInterface dialog, int which) {
        listener.onYes();
    }

    private void onNoClick(DialogInterface dialog, int which) {
        listener.onNo();
    }

    public void setListener(BonusHintListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is read on each onCreateDialog call, so the text shows whatever number
        // SessionManager holds when the dialog is built or rebuilt.
        final String supportPhone = SessionManager.getInstance().getSupportNumber();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_confirmation_title)
            .setMessage(getString(R.string.dialog_bonus_hint_msg, supportPhone));

        builder.setPositiveButton(R.string.app_yes, (dialog, which) -> onYesClick(dialog, which));
        builder.setNegativeButton(R.string.app_no, (dialog, which) -> onNoClick(dialog, which));

        builder.setNeutralButton(R.string.app_cancel, (dialog, which) -> onCancelClick(dialog, which));

        return builder.create();
    }

    public interface BonusHintListener {

        void onYes();

        void onNo();
    }
}
