/*
 * Hosts a WebFragment inside payment_auth_container under a top bar, and returns to the caller
 * that started it for a result. onCreate wires the top bar, a footer button and the fragment in
 * turn. The fragment reports back through the WebPageListener callbacks: both hide the progress
 * view, and onCodeSent also shows an error toast. Every exit goes through onBackPressed, so the
 * caller always receives RESULT_OK.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.crew.WebFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PaymentAuthActivity extends RestartingActivity implements WebFragment.WebPageListener {

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PaymentAuthActivity.class);
        // Request code 525 is the value the calling activity sees in onActivityResult for this
        // screen.
        activity.startActivityForResult(intent, 525);
    }

    private void onLogoClick(View view) {
        onBackPressed();
    }

    private void onLoggingButtonClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_payment_auth);
        onDone();
        onClosed();
        onPositive();
    }

    private void onDone() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onLogoClick);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
    }

    private void onClosed() {
        FooterButtonView footerButtonView = new FooterButtonView(this);
        footerButtonView.setText(R.string.app_ok);
        footerButtonView.setClickListener(this::onLoggingButtonClick);
    }

    private void onPositive() {
        WebFragment fragment = new WebFragment();
        fragment.setListener(this);
        replaceFragment(R.id.payment_auth_container, fragment, false);
    }

    /**
     * Hides the payment_auth_progress view; both listener callbacks use it, so the spinner goes
     * away whether loading failed or onCodeSent arrived.
     */
    private void onRate() {
        findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
    }

    private void onRemindLater() {
        onRate();
        Toast.makeText(this, R.string.activity_payment_auth_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLoadFailed() {
        onRate();
    }

    @Override
    public void onCodeSent() {
        onRemindLater();
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_OK with an empty Intent however the screen was left, including the
        // top bar and footer clicks, which both route here.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
