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

    private void onYesClick(DialogInterface dialog, int which) {
        listener.onConfirm();
    }

    public void setListener(CardDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .a(R.string.dialog_confirmation_title)
            .b(R.string.dialog_card_delete_msg);

        builder.a(R.string.app_yes, (dialog, which) -> onYesClick(dialog, which));
        builder.b(R.string.app_no, (dialog, which) -> dismissDialog(dialog, which));

        builder.a(false);

        return builder.b();
    }

    public interface CardDeleteListener {

        void onConfirm();
    }
}
