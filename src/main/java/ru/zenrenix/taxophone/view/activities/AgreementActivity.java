/*
 * Shows the agreement page. onCreate sets up the top bar and asks SessionManager for a server
 * address in the background. On success the address is stored as the order id and a WebFragment is
 * placed in the agreement container. On failure the error is logged, the progress indicator is
 * hidden and an error toast is shown. The WebFragment's callbacks reuse the same hide-progress and
 * error paths.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.crew.WebFragment;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class AgreementActivity extends RestartingActivity implements WebFragment.WebPageListener {

    /**
     * Created in onCreate and disposed in onDestroy, so the result callback cannot run on a
     * destroyed activity.
     */
    private Disposable agreementSubscription;

    public static void start(Context context) {
        Intent intent = new Intent(context, AgreementActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        onDone();
        onClosed();
    }

    @Override
    protected void onDestroy() {
        agreementSubscription.dispose();
        super.onDestroy();
    }

    @Override
    public void onLoadFailed() {
        // A load failure only hides the progress indicator, without a toast.
        onRate();
    }

    @Override
    public void onCodeSent() {
        // Reported as an error: the progress indicator is hidden and an error toast is shown, but
        // the screen stays open.
        onRemindLater();
    }

    private void onDone() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onLoggingButtonClick);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
    }

    private void onClosed() {
        agreementSubscription = SessionManager.getInstance().loadServerAddress()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAgreementLoaded, this::handleLocationError);
    }

    private void onRemindLater() {
        onRate();
        Toast.makeText(this, R.string.activity_agreement_error, Toast.LENGTH_LONG).show();
    }

    private void onPositive() {
        // A new WebFragment is made on each successful load rather than reused.
        WebFragment webFragment = new WebFragment();
        webFragment.setListener(this);
        replaceFragment(R.id.agreement_container, webFragment, false);
    }

    private void onRate() {
        findViewById(R.id.agreement_progress).setVisibility(View.GONE);
    }

    private void onLoggingButtonClick(View view) {
        onBackPressed();
    }

    private void handleLocationError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
        onRemindLater();
    }

    private void onAgreementLoaded(String location) throws Exception {
        // The loaded address goes into the session's order id before the web page is added.
        SessionManager.getInstance().setOrderId(location);
        onPositive();
    }
}
