/*
 * Helpers for activities that are opened from a referral link or that carry preset addresses.
 * checkReferralLink reads the link status from SessionManager and either lets the caller continue
 * or shows a warning dialog. applyPresetLocationMode moves points cached in the provider state
 * into OrderManager and consumes them.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.provider.session2.ProviderState;
import ru.zenrenix.taxophone.view.activities.AuthActivity;

@SuppressLint("Registered")
public class ReferralLinkActivity extends AppCompatActivity {

    /**
     * Returns true when the caller may proceed, which covers REF_OKAY and any unrecognised status.
     * REF_NOT_OPENED_FROM_LINK returns false without a dialog. The three warning cases build a
     * message, show the dialog and return false. For example, REF_ALREADY_USED formats the user
     * token into the text. A null status would throw NullPointerException from the String switch.
     */
    protected boolean checkReferralLink() {
        String message;
        switch (SessionManager.getInstance().getLink()) {
            case "REF_NOT_OPENED_FROM_LINK":
                return false;
            case "REF_OKAY":
                return true;
            case "REF_NOT_AUTH":
                message = getString(R.string.activity_referral_link_warning_need_auth);
                break;
            case "REF_ALREADY_USED":
                message = getString(R.string.activity_referral_link_warning_already_used, SessionManager.getInstance().getUserToken());
                break;
            case "REF_WRONG_VTM":
                // For this case the message text is produced by SessionManager using this activity
                // as context.
                message = SessionManager.getInstance().resolveLink(this);
                break;
            default:
                return true;
        }
        showReferralWarning(message);
        return false;
    }

    /**
     * Whether the auth button appears depends on string equality with the need-auth resource text,
     * not on the status code.
     */
    protected void showReferralWarning(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> onDialogOkClick(dialog, which));
        // The auth warning also offers a button that opens the login screen
        if (message.equals(getString(R.string.activity_referral_link_warning_need_auth)))
            builder.setNeutralButton(R.string.activity_referral_link_warning_need_auth_btn, (dialog, which) -> onReferralAuthClick(dialog, which));
        builder.create().show();
    }

    /**
     * The dialog is dismissed before AuthActivity starts; this activity is not finished.
     */
    private void onReferralAuthClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        AuthActivity.start(this);
    }

    private static void onDialogOkClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Each cached point is applied only if it is non-null and valid, and it is then set to null in
     * the state so a later call cannot apply it twice. The current point becomes both the
     * departure address and the last order snapshot; the next point is stored at address index 1.
     */
    protected void applyPresetLocationMode() {
        ProviderState state = SessionManager.getInstance().getCacheState();

        AddressBeforeCreating currentPoint = state.getCurrentPoint();
        if (currentPoint != null && currentPoint.isValid()) {
            OrderManager.getInstance().setDepartureAddress(currentPoint);
            OrderManager.getInstance().setLastOrderSnapshot(currentPoint);
            state.setCurrentPoint(null);
        }

        AddressBeforeCreating nextPoint = state.getNextPoint();
        if (nextPoint != null && nextPoint.isValid()) {
            OrderManager.getInstance().setAddress(1, nextPoint);
            state.setNextPoint(null);
        }

        // Runs even when neither point was applied.
        SelectionManager.getInstance().selectById(state.getAccuracy());
    }
}
