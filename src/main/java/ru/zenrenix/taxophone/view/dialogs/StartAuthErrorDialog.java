/*
 * Shows a one-button alert with the start auth error message. The button has a null handler, so
 * pressing it only dismisses the dialog and the caller gets no callback, unlike the listener-based
 * dialogs beside it.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class StartAuthErrorDialog extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_auth_error)
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .create();
    }
}
