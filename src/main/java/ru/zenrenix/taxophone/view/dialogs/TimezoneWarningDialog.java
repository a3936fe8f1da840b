/*
 * Builds a warning from the current draft order, made of its created date in local time and the
 * time zone of its vehicle info, both formatted by TimeZoneManager. It then asks Yes or No. Yes
 * calls TimezoneListener.onAccept when a listener is set, and No only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class TimezoneWarningDialog extends BaseDialogFragment {

    private TimezoneListener listener;

    /**
     * Returns an empty string, which gives a dialog with no message, when there is no selection or
     * the selection has no vehicle time zone info. Otherwise it fills the resource's format slots
     * with the local time first and the zone second.
     */
    private String buildWarningText() {
        DraftOrder selection = OrderManager.getInstance().getSelection();
        if (selection == null) {
            return "";
        }
        TimeZoneInfo tzInfo = selection.getVehicleInfo();
        if (tzInfo == null) {
            return "";
        }
        TimeZoneManager tzManager = TimeZoneManager.getInstance();

        // String.format uses the default locale, and the resource's placeholders receive the
        // arguments in this order.
        return String.format(getString(R.string.timezone_dialog_warning_mgs),
                tzManager.formatLocalTime(selection.getCreatedDate()), tzManager.formatTimeZone(tzInfo));
    }

    private void onConfirmClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAccept();
        }
    }

    public void setListener(TimezoneListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_confirmation_title)
            .setMessage(buildWarningText());

        builder.setPositiveButton(R.string.app_yes, (dialog, which) -> onConfirmClick(dialog, which));
        builder.setNegativeButton(R.string.app_no, null);

        return builder.create();
    }

    public interface TimezoneListener {

        void onAccept();
    }
}
