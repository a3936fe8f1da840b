/*
 * Shows a Yes/No confirmation built from string resources. Yes calls
 * CancelCrewOrderListener.positive, and No, with a null handler, only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class CancelCrewOrderDialog extends BaseDialogFragment {

    private CancelCrewOrderListener listener;

    /**
     * There is no null check here: setListener must have been called before the dialog is shown,
     * or pressing Yes throws a NullPointerException.
     */
    private void onYesClick(DialogInterface dialog, int which) {
        listener.positive();
    }

    public void setListener(CancelCrewOrderListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.available_crews_status_cancel_order_dialog_title)
            .setMessage(R.string.available_crews_status_cancel_order_dialog_message);

        builder.setPositiveButton(R.string.app_yes, (dialog, which) -> onYesClick(dialog, which));
        builder.setNegativeButton(R.string.app_no, null);

        return builder.create();
    }

    public interface CancelCrewOrderListener {

        void positive();
    }
}
