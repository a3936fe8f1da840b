/*
 * Shows a Yes/No confirmation built from string resources. Yes calls CardDeleteListener.onConfirm,
 * and No only dismisses through a static handler that needs no instance state.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class CardDeleteDialog extends BaseDialogFragment {

    private CardDeleteListener listener;

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * There is no null check, so setListener must run before the user can press Yes.
     */
    private void onYesClick(DialogInterface dialog, int which) {
        listener.onConfirm();
    }

    public void setListener(CardDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_confirmation_title)
            .setMessage(R.string.dialog_card_delete_msg);

        builder.setPositiveButton(R.string.app_yes, (dialog, which) -> onYesClick(dialog, which));
        builder.setNegativeButton(R.string.app_no, (dialog, which) -> dismissDialog(dialog, which));

        builder.setCancelable(false);

        return builder.create();
    }

    public interface CardDeleteListener {

        void onConfirm();
    }
}
