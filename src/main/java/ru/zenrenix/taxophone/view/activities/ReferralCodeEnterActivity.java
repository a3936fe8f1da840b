/*
 * Hosts a ReferralCodeCheckingFragment under a top bar whose title depends on whether this is the
 * first run. The topBarView field is assigned only in onCodeSent. onCreate must therefore call
 * onCodeSent before onDone and onLoadFailed, which both dereference the field and would throw a
 * NullPointerException if the calls were reordered.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.crew.ReferralCodeCheckingFragment;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class ReferralCodeEnterActivity extends RestartingActivity {
    private TopBarView topBarView;

    public static void start(Context context){
        Intent intent = new Intent(context, ReferralCodeEnterActivity.class);
        context.startActivity(intent);
    }

    private void onLoggingButtonClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_referral_code_enter);
        onCodeSent();
        onDone();
        onLoadFailed();
    }

    private void onDone() {
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
        replaceFragment(R.id.referral_enter_fragment_container, new ReferralCodeCheckingFragment(), false);
    }

    private void onLoadFailed() {
        // On the first run the title is activity_referral_code_checked_title; on any later run it
        // is activity_referral_code_checking_title.
        if (SessionManager.getInstance().isFirstRun()) {
            topBarView.setTitle(getString(R.string.activity_referral_code_checked_title));
        } else {
            topBarView.setTitle(getString(R.string.activity_referral_code_checking_title));
        }
        // refreshViews comes after setTitle so the bar shows the new title.
        topBarView.refreshViews();
    }

    private void onCodeSent() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onLoggingButtonClick);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
    }
}
