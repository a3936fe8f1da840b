/*
 * Shows paged guide fragments with dot indicators and a close button. onCreate finds all three
 * views before onLoadFailed and onCodeSent use them. Closing checks the shared CacheManager: if it
 * reports a stale cache, the discounts screen opens in place of this one; otherwise the user
 * simply goes back. Every onResume clears that cache.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.guide2.CacheManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.adapters.ServicePagerAdapter;

public class GuidesActivity extends RestartingActivity {

    private ViewPager pager;
    private TabLayout dotsTabs;
    private ImageView closeButton;

    public static void start(Context context) {
        Intent newsIntent = new Intent(context, GuidesActivity.class);
        context.startActivity(newsIntent);
    }

    private void onLoggingButtonClick(View view) {
        if (CacheManager.getInstance().isCacheStale()) {
            DiscountsActivity.start(this);
            // Finishing after the launch keeps this screen out of the back stack, so backing out
            // of discounts does not return here.
            finish();
        } else {
            onBackPressed();
        }
    }
    private void onLoadFailed() {
        // With autoRefresh set to true, the tabs rebuild from the pager's adapter whenever it
        // changes, so binding before setAdapter still creates one dot per page.
        dotsTabs.setupWithViewPager(pager, true);
        ServicePagerAdapter adapter = new ServicePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
    }

    private void onCodeSent() {
        closeButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_close_item));
        closeButton.setOnClickListener(this::onLoggingButtonClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guides);

        pager = findViewById(R.id.guides_pager);
        dotsTabs = findViewById(R.id.guides_dots);
        closeButton = findViewById(R.id.guides_close);

        onLoadFailed();
        onCodeSent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, after onCreate on first launch, so the staleness
        // check on close sees a cache cleared since the last resume.
        CacheManager.getInstance().clearCache();
    }
}
