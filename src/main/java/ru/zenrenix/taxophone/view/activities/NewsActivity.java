/*
 * Hosts either a news list or a news detail fragment in one container, with a top bar whose title
 * follows the current screen. Callers choose the starting screen through the MessageRepository
 * singleton's enabled flag: showNewsFromList clears it, showNewsFromDetail sets it, and onCreate
 * reads it. The fragments call back through showTitle, onLoadFailed (switch to the list) and
 * onCodeSent (switch to the detail). Back from a detail reached from the list returns to the list;
 * otherwise it leaves the activity.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.messages.MessageRepository;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.crew.NewsDetailFragment;
import ru.zenrenix.taxophone.view.crew.NewsListFragment;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class NewsActivity extends RestartingActivity implements NewsDetailFragment.NewsDetailListener,
        NewsListFragment.DiscountsListener {

    /**
     * Starts as ListNews; onDone reads it to decide whether a passed title is kept.
     */
    private NewsScreen screen = NewsScreen.ListNews;
    private String title;

    private NewsListFragment listFragment;
    private NewsDetailFragment detailFragment;
    private TopBarView topBarView;

    public static void showNewsFromList(Context context) {
        MessageRepository.getInstance().setEnabled(false);
        Intent newsIntent = new Intent(context, NewsActivity.class);
        context.startActivity(newsIntent);
    }

    public static void showNewsFromDetail(Context context) {
        MessageRepository.getInstance().setEnabled(true);
        Intent newsIntent = new Intent(context, NewsActivity.class);
        context.startActivity(newsIntent);
    }

    private void onLoggingButtonClick(View v) {
        onBackPressed();
    }

    /**
     * On the list screen the title is always reset to the list string, whatever showTitle passed
     * in; on the detail screen the last stored title is shown. It does nothing while the top bar
     * has not yet been looked up.
     */
    private void onDone() {
        if (topBarView != null) {
            if (screen.equals(NewsScreen.ListNews)) {
                title = getString(R.string.activity_news_title);
            }
            topBarView.setTitle(title);
            topBarView.refreshViews();
        }
    }

    /**
     * Must run before onPositive or onRate so that the title update in onDone has a bar to write
     * to.
     */
    private void onClosed() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onLoggingButtonClick);

        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
    }

    private void onPositive() {
        screen = NewsScreen.ListNews;
        showTitle(getString(R.string.activity_news_title));
        listFragment = new NewsListFragment();
        listFragment.setListener(this);
        replaceFragment(R.id.news_fragment_container, listFragment, false);
    }

    /**
     * Sets no title itself, so the bar keeps its previous text until the detail fragment reports
     * one through showTitle.
     */
    private void onRate() {
        screen = NewsScreen.NewsDetail;
        detailFragment = new NewsDetailFragment();
        detailFragment.setListener(this);
        replaceFragment(R.id.news_fragment_container, detailFragment, false);
    }

    @Override
    public void showTitle(String title) {
        this.title = title;
        onDone();
    }

    @Override
    public void onLoadFailed() {
        onPositive();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        onClosed();

        // The flag lives in a singleton, so it stays as the last start method left it for every
        // later launch.
        if (MessageRepository.getInstance().isEnabled()) {
            onRate();
        } else {
            onPositive();
        }
    }

    @Override
    public void onCodeSent() {
        onRate();
    }

    private enum NewsScreen {
        ListNews,
        NewsDetail
    }

    @Override
    public void onBackPressed() {
        // Trace: showNewsFromList shows the list, onCodeSent swaps in the detail, back calls
        // onPositive to return to the list, and a second back finds the detail no longer added and
        // leaves. When opened through showNewsFromDetail, the enabled flag makes back leave at
        // once.
        if (detailFragment == null || !detailFragment.isAdded() || MessageRepository.getInstance().isEnabled()) {
            super.onBackPressed();
        } else {
            onPositive();
        }
    }
}
