/*
 * Shows an insufficient-funds alert naming the client currently selected in the ClientRepository
 * singleton, and forwards the button click to an optional Listener. The client is read once, when
 * onCreateDialog builds the message, so changing the selected client later does not update a
 * dialog that is already open.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class InsufficientFundsDialog extends BaseDialogFragment {
    private Listener listener;

    /**
     * Puts the client's name into the resource template. When no client is selected, it returns an
     * empty string, so the dialog gets an empty message under its title.
     */
    private String buildMessage() {
        ClientInfo client = ClientRepository.getInstance().getSelectedClient();

        if (client != null) {
            return String.format(getResources().getString(R.string.cashless_insufficient_funds_msg), client.getName());
        } else {
            return "";
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(buildMessage())
                .setPositiveButton(R.string.app_error_dialog_btn, (dialog, which) -> onPositiveClicked(dialog, which))
                .create();
    }

    /**
     * With no listener set, the button only closes the dialog.
     */
    private void onPositiveClicked(DialogInterface dialogInterface, int which) {
        if (listener != null) {
            listener.onInsufficientFundsDialogPositiveClicked();
        }
    }


    public interface Listener {
        void onInsufficientFundsDialogPositiveClicked();
    }
}
