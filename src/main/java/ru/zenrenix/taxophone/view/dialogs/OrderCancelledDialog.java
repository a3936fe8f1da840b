/*
 * Shows an alert that an order was cancelled, using a caller-supplied message or a default text,
 * and reports the OK press to an optional listener before dismissing. The host calls setMessage
 * before the dialog is built, and the listener is read only when OK is pressed.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class OrderCancelledDialog extends BaseDialogFragment {

    private OrderCancelledListener listener;
    /**
     * Starts empty so that, unless setMessage supplies text, the default warning string is shown;
     * a null passed in also falls back, because TextUtils.isEmpty treats null as empty.
     */
    private String message = "";

    private void onOkClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPositive();
        }
        dialog.dismiss();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(OrderCancelledListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.finish_order_cancelled_warning_title);

        String dialogMessage = TextUtils.isEmpty(message) ?
            getString(R.string.finish_order_cancelled_warning_msg) : message;
        builder.setMessage(dialogMessage);

        builder.setPositiveButton(R.string.app_ok, (dialog, which) -> onOkClick(dialog, which));

        return builder.create();
    }

    public interface OrderCancelledListener {

        void onPositive();
    }
}
