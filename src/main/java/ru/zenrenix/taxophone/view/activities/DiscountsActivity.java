/*
 * Shows a discounts image in a full-screen fragment with a close button, then marks the shared
 * CacheManager cache as updated. onCreate inflates the layout and finds the close button. It then
 * calls onLoadFailed to place the fragment, onCodeSent to wire the button and onDone to update the
 * cache, so closeButton has to be assigned before onCodeSent runs.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.guide2.CacheManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.crew.ImageFragment;

public class DiscountsActivity extends RestartingActivity {

    private ImageView closeButton;

    public static void start(Context context) {
        Intent newsIntent = new Intent(context, DiscountsActivity.class);
        context.startActivity(newsIntent);
    }

    private void onLoggingButtonClick(View view) {
        onBackPressed();
    }
    private void onLoadFailed() {
        // A replace (not an add) means a recreated activity swaps in a fresh fragment rather than
        // stacking a second one in the container.
        ImageFragment imageFragment = ImageFragment.newDiscountsInstance();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.discounts_container, imageFragment)
                .commitAllowingStateLoss();
    }

    private void onCodeSent() {
        closeButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_close_item));
        closeButton.setOnClickListener(this::onLoggingButtonClick);
    }

    private void onDone() {
        CacheManager cacheManager = CacheManager.getInstance();
        cacheManager.markCacheUpdated();
        // Stores the manager's current URL name as the cache key, right after flagging the cache
        // as updated.
        cacheManager.setCacheKey(cacheManager.getUrlName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discounts);

        closeButton = findViewById(R.id.discounts_close);

        onLoadFailed();
        onCodeSent();

        onDone();
    }
}
