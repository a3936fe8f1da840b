/*
 * Tells the user that the payment type has changed and lets them continue. If the current order
 * can be cancelled, a second, positive action is also offered. onCreateDialog builds the dialog
 * with the continue button, adds the positive button only when OrderManager reports the order as
 * cancelable, and stores the AlertDialog in a field. hidePositiveButton and isShowing both use
 * that stored dialog, so they need onCreateDialog to have run. Each button calls its own optional
 * listener.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class PaymentTypeChangedDialog extends BaseDialogFragment {

    /**
     * Each button has its own listener, so a caller can subscribe to just one of them. A null
     * listener means that button only closes the dialog.
     */
    private PositiveListener positiveListener;
    private NegativeListener negativeListener;

    /**
     * Null until onCreateDialog runs.
     */
    private AlertDialog alertDialog;

    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (positiveListener != null) {
            positiveListener.positiveButtonClicked();
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (negativeListener != null) {
            negativeListener.negativeButtonClicked();
        }
    }

    /**
     * Uses the button view that AlertDialog creates when it is first shown, so call this only
     * after the dialog is on screen.
     */
    public void hidePositiveButton() {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    public void setNegativeListener(NegativeListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setPositiveListener(PositiveListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public boolean isShowing() {
        return alertDialog.isShowing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessage(R.string.select_crew_status_view_payment_type_changed_msg)
                .setNegativeButton(R.string.select_crew_status_view_payment_cache_continue, (dialogInterface, i) -> onNegativeClicked(dialogInterface, i))
                .setCancelable(false)
                .create();

        // Checked only once, while the dialog is built. The positive button shows whether the
        // order was cancelable at that moment, and a later change in OrderManager neither adds nor
        // removes it.
        if (OrderManager.getInstance().isCancelable()) {
            String positiveButtonText = getContext().getString(R.string.available_crews_status_cancel_order_dialog_positive_button);
            // The button is added to the dialog that was already created, after the builder step.
            // This has to happen before the dialog is shown, or the button will not appear.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText,
                    (dialog, which) -> onPositiveClicked(dialog, which));
        }

        return alertDialog;
    }

    public interface PositiveListener {
        void positiveButtonClicked();
    }

    public interface NegativeListener {
        void negativeButtonClicked();
    }

}
