package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;

@SuppressLint("Registered")
public class ExitConfirmActivity extends RestartingActivity {

    protected Runnable onExitAction;
    private io.reactivex.a.b_2 exitTimer;
    private Toast exitToast;
    private int backPressCount;

    // Resets the back press counter after two seconds
    private void onLoadFailed() {
        exitTimer = io.reactivex.b_2
                .a(2000L, TimeUnit.MILLISECONDS)
                .b(io.reactivex.h.a_2.b())
                .a(io.reactivex.h.a_2.b()).a(() -> onDone(), AppLogger.getInstance()::logException);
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
        if (++backPressCount == 2) {
            exitToast.cancel();
            finishAffinity();
        } else if (backPressCount < 2) {
            onCodeSent();
        }
    }

    @Override
    protected void onDestroy() {
        if (exitTimer != null && !exitTimer.b()) {
            exitTimer.w_();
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
