/*
 * Shows a one-button alert whose only button reports onRetry to ServiceUnavailableListener. With
 * no listener set, pressing it just closes the dialog. A back press or outside touch closes it
 * without any callback.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class ServiceUnavailableDialog extends BaseDialogFragment {

    private ServiceUnavailableListener listener;

    public void setListener(ServiceUnavailableListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.select_crew_activity_launch_type_error_dialog_msg)
                .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, this::onRetryClicked)
                .create();
    }

    /**
     * The AlertDialog closes itself after the click, so the retry runs with the dialog already
     * going away.
     */
    private void onRetryClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRetry();
        }
    }

    public interface ServiceUnavailableListener {
        void onRetry();
    }
}
