/*
 * Shows a two-button alert and passes the user's choice to CancelOrderListener. The positive
 * button maps to onKeepOrder and the negative one to onCancelOrder. Both handlers skip the
 * callback when no listener is set.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class CancelOrderWarningDialog extends BaseDialogFragment {

    private CancelOrderListener listener;

    public void setListener(CancelOrderListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.phone_to_dial_dialog_error)
                .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPositiveClicked)
                .setNegativeButton(R.string.app_cancel, this::onNegativeClicked)
                .create();
    }

    /**
     * With no listener set, a click only closes the dialog, because AlertDialog buttons dismiss it
     * themselves.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onKeepOrder();
        }
    }

    /**
     * The negative button is labelled with the app's cancel string but maps to onCancelOrder. A
     * back press or outside touch closes the dialog without calling either callback.
     */
    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCancelOrder();
        }
    }

    public interface CancelOrderListener {
        void onKeepOrder();

        void onCancelOrder();
    }
}
