/*
 * Asks the user to confirm deleting an arrival address and reports the address index, taken from
 * the fragment arguments, through ArrivalAddressDeleteListener. The builder asks for a
 * non-cancelable dialog, and only the Yes button reaches the listener.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class ArrivalAddressDeleteDialog extends BaseDialogFragment {

    private ArrivalAddressDeleteListener listener;

    public void setListener(ArrivalAddressDeleteListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set by the caller under this key. With no arguments Bundle access
        // throws NullPointerException, and a missing key silently yields index 0.
        final int index = getArguments().getInt("ARRIVAL_ADDRESS_DELETE_INDEX");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_arrival_address_delete_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> deleteArrivalAddress(index, dialog, which))
                .setNegativeButton(R.string.app_no, (dialog, which) -> dismissDialog(dialog, which))
                .setCancelable(false)
                .create();
    }

    /**
     * Calls the listener with no null check, so setListener must run before Yes is pressed.
     * AlertDialog buttons dismiss the dialog on their own, so no explicit dismiss is needed here.
     */
    private void deleteArrivalAddress(int index, DialogInterface dialog, int which) {
        this.listener.onAddressDeleted(index);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public interface ArrivalAddressDeleteListener {
        void onAddressDeleted(int index);
    }
}
