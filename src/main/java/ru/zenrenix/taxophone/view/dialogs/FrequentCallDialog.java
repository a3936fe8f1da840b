/*
 * Shows a custom dialog telling the user they are calling or requesting SMS too often, with a
 * countdown read from AuthManager. onCreateView inflates and fills the views, onResume sizes the
 * window and starts a one-second timer that rebuilds the message on the main thread, and onPause
 * disposes that timer so it does not keep ticking while the fragment is paused. The dialog closes
 * itself when the remaining time reads "00:00", or when OK is pressed.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Timed;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.util.Dimens;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class FrequentCallDialog extends BaseDialogFragment {

    private TextView messageView;
    /**
     * Kept so that onPause can stop the ticks; each onResume replaces it with a new subscription.
     */
    private Disposable timerDisposable;

    private void cancelTimer() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
    }

    private void bindViews(View dialogView) {
        messageView = dialogView.findViewById(R.id.message);
        messageView.setText(buildMessage());

        TextView titleText = dialogView.findViewById(R.id.title);
        titleText.setText(R.string.dialog_alert_title);

        Button okBtn = dialogView.findViewById(R.id.button1);
        okBtn.setText(R.string.app_error_dialog_btn);
        okBtn.setOnClickListener(v -> onOkClick(v));
    }

    /**
     * The Timed value from timeInterval is ignored; the text is recomputed from AuthManager on
     * each tick, and the null check covers ticks that arrive before the views are bound.
     */
    private void updateMessage(Timed tick) throws Exception {
        if (messageView != null) {
            messageView.setText(buildMessage());
        }
    }

    private void sizeDialogWidth() {
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        // Takes 95% of the screen width; for example, a width of 1080 px gives 1026 after the int
        // cast truncates.
        layoutParams.width = (int) (Dimens.getScreenWidth() * 0.95);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(layoutParams);
    }

    private void onOkClick(View view) {
        getDialog().dismiss();
    }

    private void startTimer() {
        // Refreshes the remaining time every second
        timerDisposable = io.reactivex.Flowable.interval(1000L, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateMessage, AppLogger.getInstance()::logException);
    }

    /**
     * Picks the call-request text when AuthManager has a pending request and the SMS text
     * otherwise; both take the time-left string as their single format argument.
     */
    private String buildMessage() {
        String timeLeftStr = AuthManager.getInstance().getTimeLeft();
        if (timeLeftStr.equals("00:00")) {
            getDialog().dismiss();
        }

        int messageId;
        Object[] messageParams;
        if (AuthManager.getInstance().hasPendingRequest()) {
            messageId = R.string.activity_auth_too_frequent_call_request_error;
            messageParams = new Object[]{timeLeftStr};
        } else {
            messageId = R.string.activity_auth_too_frequent_sms_error;
            messageParams = new Object[]{timeLeftStr};
        }

        return getString(messageId, messageParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_frequent_layout, container, true);
        bindViews(dialogView);
        return dialogView;
    }

    @Override
    public void onPause() {
        cancelTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        sizeDialogWidth();
        startTimer();
    }
}
