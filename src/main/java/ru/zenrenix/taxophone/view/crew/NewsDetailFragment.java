/*
 * Shows the title and text of one news message selected earlier in MessageRepository and marks it
 * read once shown. onCreate copies the current id and type from the repository; onViewCreated
 * binds the two text views and subscribes to the message on an io thread, with results delivered
 * on the main thread. A loaded message also sends its formatted date to the listener, so the
 * listener must be set before data arrives; errors are logged and reported to the listener
 * instead. The subscription is kept in a CompositeDisposable cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.crew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.messages.MessageRepository;
import ru.zenrenix.taxophone.provider.news2.NewsItem;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;

public class NewsDetailFragment extends ScreenFragment {

    /**
     * Taken in onCreate from the repository's current selection, not from fragment arguments.
     */
    private Long newsId;
    private String newsType;
    private NewsDetailListener listener;

    private TextView titleView;
    private TextView textView;
    private CompositeDisposable disposables = new CompositeDisposable();

    public void setListener(NewsDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        newsId = MessageRepository.getInstance().getCurrentOrderId();
        newsType = MessageRepository.getInstance().getCurrentStatus();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.news_detail_title);
        textView = (TextView) view.findViewById(R.id.news_detail_text);

        loadNews();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_detail, container, false);
    }

    @Override
    public void onDestroy() {
        // Clearing disposes the pending subscription, so no result or error callback runs after
        // onDestroy.
        disposables.clear();
        super.onDestroy();
    }

    private void loadNews() {
        Disposable disposable = MessageRepository.getInstance().observeMessage(newsId, newsType).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (Consumer<NewsItem>) this::showNews, 
                        (Consumer<Throwable>) this::onLoadError);
        disposables.add(disposable);
    }

    /**
     * Runs on the main thread for each emitted message; the listener receives the date formatted
     * with this fragment's context.
     */
    private void showNews(NewsItem message) throws Exception {
        titleView.setText(message.getTitle());
        textView.setText(message.getText());

        String date = message.formatDate(getContext());
        listener.showTitle(date);

        markAsRead(message);
    }

    /**
     * Only unread messages are written back, so a repeated emission of the same message is not
     * updated or timestamped twice; the timestamp is keyed by the message link.
     */
    private void markAsRead(NewsItem message) {
        if (!message.isRead()) {
            message.setRead(true);
            MessageRepository.getInstance().updateMessage(message);
            MessageRepository.getInstance().markTimestamp(message.getLink());
        }
    }

    private void onLoadError(Throwable e) throws Exception {
        AppLogger.getInstance().logException(e);
        listener.onLoadFailed();
    }

    public interface NewsDetailListener {
        void showTitle(String title);

        void onLoadFailed();
    }
}
