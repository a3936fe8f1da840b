/*
 * Shows a fixed alert built entirely from string resources, with one negative button that has no
 * handler and only closes the dialog. Nothing is reported back to the caller.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class UnauthorizedDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No state is read here, so every build shows the same title and text.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.activity_auth_unauthorized_access_forbidden_msg)
            .setNegativeButton(R.string.app_error_dialog_btn, null);

        return builder.create();
    }
}
