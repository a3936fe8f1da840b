/*
 * Shows the tariff comment of the selected cost from OrderManager's preliminary info and asks the
 * user to accept it. The positive button calls TariffListener.onTariffAccepted when a listener is
 * set. The negative button has no handler and only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class TariffIncreasedDialog extends BaseDialogFragment {

    private TariffListener listener;

    private void onConfirmClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onTariffAccepted();
        }
    }

    public void setListener(TariffListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

        String tariffComment;
        // Without preliminary info the message is empty and the dialog still opens. When info
        // exists, getSelectedCost is used without a check, so it must not return null then.
        if (preliminaryInfo != null) {
            tariffComment = preliminaryInfo.getSelectedCost().getTariffComment();
        } else {
            tariffComment = "";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.tariff_increased_dialog_title)
            .setMessage(tariffComment);

        // Nothing is reported on negative, back or an outside tap; only this button produces a
        // callback.
        builder.setPositiveButton(R.string.activity_taxi_company_select_button, (dialog, which) -> onConfirmClick(dialog, which));
        builder.setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, null);

        return builder.create();
    }

    public interface TariffListener {

        void onTariffAccepted();
    }
}
