/*
 * Keeps the user on a screen showing an updated privacy policy until they press the accept button.
 * onCreate binds acceptButton first because onPositive and onRemindLater both use that field,
 * while the WebFragment is attached in onResume rather than in onCreate. Accepting calls
 * AuthManager.saveAttemptCount and finishes; the top bar has no back arrow and the back key does
 * nothing.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.crew.WebFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PrivacyVersionUpdatedActivity extends RestartingActivity implements WebFragment.WebPageListener {
    private FooterButtonView acceptButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyVersionUpdatedActivity.class);
        context.startActivity(intent);
    }

    private void showPolicyFragment(WebFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.privacy_policy_message, fragment);
        // commitNow runs the replace synchronously, so the fragment is attached before onResume
        // returns.
        transaction.commitNow();
    }

    private void onLoggingButtonClick(View view) {
        // The count is saved before finishing; this click is the only way off the screen, since
        // back is ignored and the top bar has no back arrow.
        AuthManager.getInstance().saveAttemptCount();
        finish();
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_privacy_version_updated);
        acceptButton = findViewById(R.id.accept_button);

        onDone();
        onClosed();
        onPositive();
        onRemindLater();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each return to the screen replaces the previous WebFragment
        // with a fresh one.
        onRate();
    }

    private void onDone() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(getString(R.string.privacy_policy_changes));
        // Both flags are false, so no back arrow is shown, matching the ignored back key.
        topBarView.setBackButtonState(false, false);
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
    }

    private void onClosed() {
        TextView header = findViewById(R.id.policy_header);
        header.setText(R.string.privacy_policy_changes_header);
    }

    private void onPositive() {
        acceptButton.setText(R.string.privacy_policy_title);
    }

    private void onRate() {
        WebFragment fragment = new WebFragment();
        fragment.setListener(this);
        showPolicyFragment(fragment);
    }

    private void onRemindLater() {
        acceptButton.setOnClickListener(this::onLoggingButtonClick);
    }

    /**
     * Load failures and onCodeSent are ignored here, and the accept button stays usable either
     * way.
     */
    @Override
    public void onLoadFailed() {
    }

    @Override
    public void onCodeSent() {
    }

    // The updated policy has to be accepted, so back is ignored
    @Override
    public void onBackPressed() {
    }
}
