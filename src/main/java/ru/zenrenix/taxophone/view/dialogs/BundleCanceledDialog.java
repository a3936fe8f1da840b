/*
 * Shows a one-button alert from string resources; OK calls onRate on a listener whose type,
 * BundleFinishedListener, belongs to BundleFinishedDialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class BundleCanceledDialog extends BaseDialogFragment {

    private BundleFinishedDialog.BundleFinishedListener listener;

    /**
     * With no listener set, the OK press skips the callback; the alert's button closes the dialog
     * either way.
     */
    private void onConfirmClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRate();
        }
    }

    public void setListener(BundleFinishedDialog.BundleFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.special_transport_bundle_canceled);

        // This is the only button, so back or an outside tap closes the dialog without calling
        // onRate.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirmClick(dialog, which));

        return builder.create();
    }
}
