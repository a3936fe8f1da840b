/*
 * Requires two back presses to leave the app. The first press shows a short toast. A second press,
 * before a two-second timer resets the counter to zero, closes every activity in the task.
 * onDestroy stops the timer and, only when that exit was confirmed, runs onExitAction and then
 * ends the process.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;

@SuppressLint("Registered")
public class ExitConfirmActivity extends RestartingActivity {

    /**
     * Set by subclasses. It runs at most once, in onDestroy after a confirmed exit, and is then
     * cleared.
     */
    protected Runnable onExitAction;
    private io.reactivex.disposables.Disposable exitTimer;
    private Toast exitToast;
    private int backPressCount;

    // Resets the back press counter after two seconds
    private void onLoadFailed() {
        exitTimer = io.reactivex.Completable
                .timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(() -> onDone(), AppLogger.getInstance()::logException);
    }

    private void onCodeSent() {
        exitToast = Toast.makeText(this, R.string.exit_toast_msg, Toast.LENGTH_SHORT);
        exitToast.show();
    }

    private void onDone() throws Exception {
        backPressCount = 0;
    }

    @Override
    public void onBackPressed() {
        onLoadFailed();
        // The toast is always there to cancel: a count of 2 needs an earlier press at count 1, and
        // that press created it.
        if (++backPressCount == 2) {
            exitToast.cancel();
            finishAffinity();
        } else if (backPressCount < 2) {
            onCodeSent();
        }
    }

    @Override
    protected void onDestroy() {
        if (exitTimer != null && !exitTimer.isDisposed()) {
            exitTimer.dispose();
        }

        if (backPressCount == 2 && onExitAction != null) {
            onExitAction.run();
        }
        onExitAction = null;
        super.onDestroy();

        if (backPressCount == 2) {
            Runtime.getRuntime().exit(0);
        }
    }

}
