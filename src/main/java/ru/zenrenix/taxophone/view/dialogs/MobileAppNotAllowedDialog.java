/*
 * Shows a one-button alert and reports its closing through MobileAppNotAllowedListener.onClosed.
 * Only the button triggers the callback. A back press or outside touch closes the dialog with no
 * callback.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class MobileAppNotAllowedDialog extends BaseDialogFragment {

    private MobileAppNotAllowedListener listener;

    public void setListener(MobileAppNotAllowedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_mobile_app_not_allowed)
                .setPositiveButton(R.string.app_error_dialog_btn, this::onOkClicked)
                .create();
    }

    /**
     * The listener is optional; with none set, the click only dismisses the dialog.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClosed();
        }
    }

    public interface MobileAppNotAllowedListener {
        void onClosed();
    }
}
