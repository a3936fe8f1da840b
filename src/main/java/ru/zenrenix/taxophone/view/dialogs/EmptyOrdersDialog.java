/*
 * Shows an alert saying that there are no orders. Its single button uses the platform's standard
 * OK text and has no handler, so pressing it only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class EmptyOrdersDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.empty_orders_bundle_dialog_msg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

}
