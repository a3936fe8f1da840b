/*
 * Lists news messages for the currently selected program key, with a discounts entry that opens
 * the discounts screen and an empty-state text. onCreate subscribes to repository change
 * notifications, and each notification, like onViewCreated, calls loadDiscounts to query the
 * message list again; all subscriptions share one CompositeDisposable cleared in onDestroy.
 * Results arrive on the main thread, where showItems switches between list and empty text and
 * keeps the last non-empty list so a tapped position can be mapped back to a message. A tap stores
 * that message as the repository's current selection and notifies the listener.
 */
package ru.zenrenix.taxophone.view.crew;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.guide2.CacheManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.messages.MessageRepository;
import ru.zenrenix.taxophone.provider.news2.NewsItem;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.DiscountsActivity;
import ru.zenrenix.taxophone.view.adapters.NewsAdapter;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;

public class NewsListFragment extends ScreenFragment {
    private DiscountsListener listener;

    private RecyclerView recyclerView;
    private NewsAdapter adapter;

    private TextView discountsView;
    private TextView emptyView;

    /**
     * Last non-empty list shown; openItem indexes into it by adapter position, so it has to match
     * what the adapter holds.
     */
    private List<NewsItem> items = new ArrayList<>();
    private CompositeDisposable disposables = new CompositeDisposable();

    public void setListener(DiscountsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A change notification carries no data that is used; it only triggers a fresh message
        // query.
        Disposable disposable = MessageRepository.getInstance().observeChanges().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> onNewsUpdated(o), 
                        t -> logLoadError(t));

        disposables.add(disposable);
    }

    private void onNewsUpdated(Object o) throws Exception {
        loadDiscounts();
    }

    private static void logLoadError(Throwable t) throws Exception {
        AppLogger.getInstance().logException(t);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        discountsView = (TextView) view.findViewById(R.id.news_list_discounts);
        // The icon is drawn at its intrinsic size to the left of the discounts text.
        Drawable icon = DrawableUtils.getDrawable(R.drawable.ic_stat_new_releases);
        discountsView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        emptyView = (TextView) view.findViewById(R.id.news_list_empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.news_list_recycler);

        // The adapter must exist before loadDiscounts can deliver items to it, so setupList runs
        // first.
        setupClickListeners();
        setupList();
        loadDiscounts();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_list, container, false);
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void setupClickListeners() {
        discountsView.setOnClickListener(this::onDiscountsClick);
    }

    /**
     * Opens the discounts activity from the hosting activity, then logs an analytics event.
     */
    private void onDiscountsClick(View v) {
        DiscountsActivity.start(getActivity());
        AnalyticsManager.getInstance().logDriverArrivedEvent();
    }

    private void setupList() {
        applyTexts();

        adapter = new NewsAdapter(getContext());
        // The adapter reports a position, which openItem maps through items.
        adapter.setOnItemSelectedListener((newsId) -> openItem(newsId));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Stores the tapped message's id and link as the repository's current selection, which
     * NewsDetailFragment reads in its onCreate, then notifies the listener. Example: tapping
     * position 1 stores the id and link of items.get(1).
     */
    private void openItem(int position) {
        Long newsId = items.get(position).getNewsId();
        String type = items.get(position).getLink();
        MessageRepository.getInstance().setCurrentOrder(newsId, type);
        listener.onCodeSent();
    }

    /**
     * Each call adds another subscription for the key selected at that moment; earlier ones stay
     * active until onDestroy.
     */
    private void loadDiscounts() {
        String key = VirtualServicesManager.getInstance().getSelectedProgramKey();

        Disposable disposable = MessageRepository.getInstance().observeMessages(key).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<List<NewsItem>>) this::showItems, (Consumer<Throwable>) t -> logDiscountsError(t));
        disposables.add(disposable);
    }

    /**
     * An empty result leaves items and the adapter contents unchanged but hides the list behind
     * the empty text. The discounts entry is shown once CacheManager reports ready, and nothing
     * here hides it again.
     */
    private void showItems(List<NewsItem> messages) throws Exception {
        if (messages.size() > 0) {
            items = messages;
            adapter.setItems(messages);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(8);
            emptyView.setVisibility(0);
        }
        if (CacheManager.getInstance().isReady()) {
            discountsView.setVisibility(0);
        }
    }

    private static void logDiscountsError(Throwable t) throws Exception {
        AppLogger.getInstance().logException(t);
    }

    /**
     * Public so the texts can be set again from outside; the null checks let it run before the
     * views are bound.
     */
    public void applyTexts() {
        if (discountsView != null) {
            discountsView.setText(R.string.news_item_discounts);
        }

        if (emptyView != null) {
            emptyView.setText(R.string.fragment_news_list_empty_msg);
        }
    }

    public interface DiscountsListener {
        void onCodeSent();
    }
}
