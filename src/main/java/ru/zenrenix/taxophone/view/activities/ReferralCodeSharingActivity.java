/*
 * Shows the user's referral coupon and bonus text with two buttons: share opens a system chooser
 * carrying a referral link, and next leaves the screen. onCreate finds infoTitle, then onClosed
 * binds both footer buttons and sets their texts through onDone, and onPositive fills the coupon
 * and bonus views. Sharing stores the current time in SessionManager and logs a share_clicked
 * analytics event before the chooser opens, while leaving logs later_clicked.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

public class ReferralCodeSharingActivity extends RestartingActivity {
    private TextView infoTitle;
    private FooterButtonView nextButton;
    private FooterButtonView shareButton;
    private TextView bonusInfo;

    public static void start(Context context){
        Intent intent = new Intent(context, ReferralCodeSharingActivity.class);
        context.startActivity(intent);
    }

    private void onLogoClick(View view) {
        // The timestamp is epoch milliseconds from Date.getTime, stored before the chooser starts.
        SessionManager.getInstance().saveTimestamp(new Date().getTime());
        AnalyticsManager.getInstance().logCustomEvent("share_clicked");
        startActivity(onRate());
    }

    private void onLoggingButtonClick(View view) {
        AnalyticsManager.getInstance().logCustomEvent("later_clicked");
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_referral_code_sharing);

        infoTitle = findViewById(R.id.referral_sharing_info_title);

        onCodeSent();
        onClosed();
        onPositive();
    }

    private void onCodeSent() {
        if (infoTitle != null) {
            infoTitle.setText(R.string.activity_referral_sharing_title);
        }
    }

    private void onClosed() {
        shareButton = findViewById(R.id.referral_sharing_button);
        shareButton.setClickListener(this::onLogoClick);

        nextButton = findViewById(R.id.referral_sharing_next_button);
        nextButton.setTextColor(R.color.primary_text_color);
        nextButton.setBackgroundColor(Color.TRANSPARENT);
        nextButton.setClickListener(this::onLoggingButtonClick);

        // onDone runs here, after both buttons are looked up, so its null checks skip only a
        // button missing from the layout.
        onDone();
    }

    private void onDone() {
        if (shareButton != null) {
            shareButton.setText(R.string.activity_referral_sharing_button_text);
        }
        if (nextButton != null) {
            nextButton.setText(R.string.activity_referral_sharing_next_button_text);
        }
    }

    private void onPositive() {
        TextView copuponTextView = findViewById(R.id.referral_sharing_coupon);
        // The coupon text is SessionManager's stored id, drawn over the cupon drawable background.
        copuponTextView.setText(SessionManager.getInstance().getStoredId());
        copuponTextView.setBackground(DrawableUtils.getDrawable(R.drawable.cupon));

        bonusInfo = findViewById(R.id.referral_sharing_bonus_info);
        // onLoadFailed reads bonusInfo, so it runs only after the field is assigned above.
        onLoadFailed();
    }

    // Share chooser that also offers Instagram as an extra target when it is installed
    private Intent onRate() {
        Intent textIntent = onRemindLater();

        PackageManager pm = getPackageManager();
        // getLaunchIntentForPackage returns null when the package isn't installed or has no
        // launcher activity, and that null decides whether the extra target is added.
        Intent instagramIntent = pm.getLaunchIntentForPackage("com.instagram.android");

        Intent shareIntent = Intent.createChooser(textIntent, getString(R.string.activity_referral_sharing_text_title));

        if (instagramIntent != null) {
            // EXTRA_INITIAL_INTENTS puts the launch intent at the top of the chooser, alongside
            // the apps that handle the plain-text send.
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {instagramIntent.addCategory(Intent.CATEGORY_LAUNCHER)});
        }

        return shareIntent;
    }

    private Intent onRemindLater() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the link from SessionManager.buildRequestUrl, sent as text/plain so
        // any app that accepts text can receive it.
        sendIntent.putExtra(Intent.EXTRA_TEXT, SessionManager.getInstance().buildRequestUrl());
        sendIntent.setType("text/plain");

        return sendIntent;
    }

    private void onLoadFailed() {
        if (bonusInfo != null) {
            // The format string takes two arguments in order: getAppKey first, then getAppId.
            bonusInfo.setText(String.format(getString(R.string.activity_referral_sharing_bonus_info),
                    SessionManager.getInstance().getAppKey(), SessionManager.getInstance().getAppId()));
        }
    }
}
