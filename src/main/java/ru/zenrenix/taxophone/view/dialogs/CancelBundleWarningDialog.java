/*
 * Shows a Yes/No warning whose title and message come from string resources. Only Yes reports
 * back, through CancelBundleListener.onPositive. No is given a null handler, so it just closes the
 * dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class CancelBundleWarningDialog extends BaseDialogFragment {

    private CancelBundleListener listener;

    /**
     * The null check means that pressing Yes before setListener has run just closes the dialog,
     * with no callback.
     */
    private void onYesClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPositive();
        }
    }

    public void setListener(CancelBundleListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
            .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg);

        builder.setPositiveButton(R.string.app_yes, (dialog, which) -> onYesClick(dialog, which));
        builder.setNegativeButton(R.string.app_no, null);

        return builder.create();
    }

    public interface CancelBundleListener {

        void onPositive();
    }
}
