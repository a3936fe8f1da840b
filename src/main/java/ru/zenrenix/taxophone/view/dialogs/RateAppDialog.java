/*
 * Asks the user to rate the app with three buttons: rate, remind later and decline. Each button
 * maps to one RateAppListener callback. The listener is optional, and with none set a click only
 * closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class RateAppDialog extends BaseDialogFragment {

    private RateAppListener listener;

    public void setListener(RateAppListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_app_dialog_title)
                .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                .setPositiveButton(R.string.rate_app_dialog_positive_btn, this::onRateClicked)
                .setNeutralButton(R.string.rate_app_dialog_neutral_btn, this::onRemindLaterClicked)
                .setNegativeButton(R.string.rate_app_dialog_negative_btn, this::onDeclineClicked)
                .create();
    }

    private void onRateClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRate();
        }
    }

    private void onDeclineClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDeclineRate();
        }
    }

    /**
     * The neutral button maps to onRemindLater. Each click fires exactly one callback, and a back
     * press fires none.
     */
    private void onRemindLaterClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRemindLater();
        }
    }

    public interface RateAppListener {
        void onRate();

        void onDeclineRate();

        void onRemindLater();
    }
}
