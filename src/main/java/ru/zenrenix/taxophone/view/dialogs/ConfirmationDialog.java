/*
 * Builds an AlertDialog from title, message and button texts held in fields, so they must be set
 * before the fragment creates its dialog. Each button is added only when its label is non-empty.
 * Button clicks forward to the matching listener interface, and every dismissal notifies an
 * optional DismissListener.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class ConfirmationDialog extends BaseDialogFragment {

    private String title;
    private String message;

    private String neutralText;
    private String negativeText;
    private String positiveText;

    private NeutralListener neutralListener;
    private NegativeListener negativeListener;
    private PositiveListener positiveListener;
    private ConfirmationDialog.DismissListener dismissListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public void setDismissListener(ConfirmationDialog.DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(message);

        // The neutral button needs only a label. A click with no neutralListener still closes the
        // dialog, because onNeutralClicked skips the null listener and AlertDialog buttons dismiss
        // by default.
        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, (dialog, which) -> onNeutralClicked(dialog, which));
        }

        // Both a label and a listener are required here. That guarantee lets onNegativeClicked,
        // and onPositiveClicked below, call their listeners without a null check.
        if (!TextUtils.isEmpty(negativeText) && negativeListener != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> onNegativeClicked(dialog, which));
        }

        if (!TextUtils.isEmpty(positiveText) && positiveListener != null) {
            builder.setPositiveButton(positiveText, (dialog, which) -> onPositiveClicked(dialog, which));
        }

        return builder.create();
    }

    /**
     * This runs for every close, including right after a button click. So dismissListener fires
     * after onPositive or onNegative as well, not only on cancel.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.dismissed();
        }
    }

    private void onPositiveClicked(DialogInterface dialog, int which) {
        positiveListener.onPositive();
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        negativeListener.onNegative();
    }

    private void onNeutralClicked(DialogInterface dialog, int which) {
        if (neutralListener != null) neutralListener.onNeutral();
    }

    public interface PositiveListener {
        void onPositive();
    }

    public interface NegativeListener {
        void onNegative();
    }

    public interface NeutralListener {
        void onNeutral();
    }

    public interface DismissListener {
        void dismissed();
    }
}
