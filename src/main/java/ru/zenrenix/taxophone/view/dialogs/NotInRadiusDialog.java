/*
 * Shows a message-only alert whose OK button has a null handler. Pressing it only dismisses the
 * dialog, and nothing is reported back to the caller.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class NotInRadiusDialog extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.not_in_radius_of_taxi)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
