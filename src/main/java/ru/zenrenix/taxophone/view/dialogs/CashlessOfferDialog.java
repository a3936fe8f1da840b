/*
 * Asks the user to confirm a cashless offer made to the client currently selected in the
 * ClientRepository singleton, and forwards the yes or no answer to a Listener. onCreateDialog
 * reads the selected client once, while it builds the dialog, and buildMessage picks the message
 * wording from that client's type.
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

public class CashlessOfferDialog extends BaseDialogFragment {

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(buildMessage(ClientRepository.getInstance().getSelectedClient()))
                .setPositiveButton(R.string.app_yes, (dialog, which) -> onPositiveClicked(dialog, which))
                .setNegativeButton(R.string.app_no, (dialog, which) -> onNegativeClicked(dialog, which))
                .setCancelable(false)
                .create();
    }

    /**
     * Returns null when no client is selected, so setMessage then gets a null message. An ENTITY
     * client gets the entity template and every other type gets the individual template; in both
     * cases the client's name fills the template's argument.
     */
    private String buildMessage(ClientInfo client) {
        String result = null;

        if (client != null) {
            String name = client.getName();
            if (client.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                result = String.format(getString(R.string.dialog_cashless_offer_entity_msg), name);
            } else {
                result = String.format(getString(R.string.dialog_cashless_offer_individual_msg), name);
            }
        }

        return result;
    }

    /**
     * The listener is called without a null check, so it must be set before either button is
     * pressed.
     */
    private void onPositiveClicked(DialogInterface dialogInterface, int which) {
        listener.onCashlessOfferAccepted();
    }

    private void onNegativeClicked(DialogInterface dialogInterface, int which) {
        listener.onNegative();
    }

    public interface Listener {
        void onCashlessOfferAccepted();
        void onNegative();
    }
}
