/*
 * Offers the user a city and routes the answer. Yes calls Listener.onAccepted, the neutral button
 * calls Listener.onAlternative, and no only dismisses the dialog. The accept and neutral handlers
 * call the listener without a null check, so it must be set before the dialog is used.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class CityOfferDialog  extends BaseDialogFragment {

    private CityOfferDialog.Listener listener;
    /**
     * Read only once, when onCreateDialog formats the message, so changing it after the dialog is
     * built leaves the text as it was.
     */
    private String cityName;

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setListener(CityOfferDialog.Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_city_offer_title)
                .setMessage(getString(R.string.dialog_city_offer_msg, cityName))
                .setPositiveButton(R.string.app_yes, (dialog, which) -> onAcceptClicked(dialog, which))
                .setNeutralButton(R.string.dialog_city_offer_btn, (dialog, which) -> onAlternativeClicked(dialog, which))
                .setNegativeButton(R.string.app_no, (dialog, which) -> onNegativeClicked(dialog, which))
                .create();
    }

    private void onAcceptClicked(DialogInterface dialog, int which) {
        listener.onAccepted();
    }

    private void onAlternativeClicked(DialogInterface dialog, int which) {
        listener.onAlternative();
    }

    /**
     * Static, because it only closes the dialog. Answering no reaches no listener.
     */
    private static void onNegativeClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public interface Listener {
        void onAlternative();
        void onAccepted();
    }
}
