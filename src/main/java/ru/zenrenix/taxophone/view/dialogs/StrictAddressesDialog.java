package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class StrictAddressesDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .a(android.R.string.dialog_alert_title)
            .b(getString(R.string.dialog_strict_addresses_check_alert,
                    OrderManager.getInstance().getDepartureErrors()))
            .c(R.string.app_ok, (dialog, which) -> dismissDialog(dialog, which));

        builder.a(true);
        return builder.b();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
