/*
 * Shows the after-order rating screen and sends the user's verdict on it. refreshViews is the
 * entry point: it picks a rating handler and a layout from two AvailableCrewCache flags
 * (isSoundEnabled and isCityMode), paints the blacklist and favourites buttons from crewStatus,
 * and puts the send button in close-only mode. A rating, comment or crew-button input calls
 * attachButtonListener, which switches that button to confirmAndSend. That may ask in a dialog
 * whether to keep a favourite; then sendCrewChoice writes crewStatus to the order's crew, logs
 * analytics and posts the rating and orderId through OrderManager. The success and failure
 * callbacks both show a toast and call FeedbackListener.onDone, and pending requests are cleared
 * on detach.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * класс, который показывает окно с оценкой заказа (экран после заказа)
 */
public class FinishOrderCompletionView extends BaseView implements FinishOrderCommentAndButtonView.CommentListener {

    /**
     * Crew choice being edited: "usual", "favourite" or "black", or whatever the crew's
     * getFavouriteKind returned at bind time; the click handlers only toggle among these three
     * known values.
     */
    private String crewStatus;
    /**
     * Star count as a whole number; 0 means the user has not rated, which also keeps
     * confirmAndSend from asking the favourites question.
     */
    private int rating = 0;

    private RatingBar ratingBar;// виджет со звездочками рейтинга
    private TextView commentView;// текст под рейтингом

    private TextView blacklistButton;
    private TextView favoritesButton;
    private OrderStatisticsView statisticsView;// верхний виджет с моими заказами
    private FinishOrderCommentAndButtonView commentAndButtonView;
    private View ratingDivider;

    /**
     * Set once by attachButtonListener; tells refreshViews whether the send button already sends
     * feedback or only closes the screen.
     */
    private boolean buttonListenerAttached;
    /**
     * Set only by the full rating handler, so that updateRatingListener does not replace the text
     * that handler wrote with the default prompt.
     */
    private boolean ratingChanged;
    private FeedbackListener listener;// слушатель для закрытия окна
    /**
     * Holds the send request so it can be cleared in onDetachedFromWindow and its callbacks do not
     * reach a detached view.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Filled from the comment field's text in onCommentChanged and passed to sendOrderEvent; null
     * until the first comment callback arrives.
     */
    private String orderId;

    /**
     * Each constructor calls initView, so the layout is inflated and the widgets are bound before
     * refreshViews can be called.
     */
    public FinishOrderCompletionView(Context context) {
        super(context);
        initView();
    }

    public FinishOrderCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FinishOrderCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Dialog "No" answer: drops the favourite mark but keeps a blacklist choice made on this
     * screen, then sends.
     */
    private void declineFavorite(DialogInterface dialog, int which) {
        if (!"black".equals(crewStatus)) {
            crewStatus = "usual";
        }
        dialog.dismiss();
        sendCrewChoice();
    }

    /**
     * Used when sound or city mode is on. The value is rounded up to whole stars, e.g. 3.5 becomes
     * 4, and the text under the stars depends on the score: 5 shows the server URL, plus the user
     * login in city mode when crewStatus is favourite; 4 shows the server URL; below 4 shows the
     * phone number.
     */
    private void onRatingChangedFull(RatingBar ratingBar, float rating, boolean fromUser) {// обновление оценки со звездочками
        ratingChanged = true;
        // Writing the rounded value back into the bar keeps the displayed stars and the stored
        // rating equal.
        ratingBar.setRating((float) (Math.ceil(rating)));
        this.rating = (int) ratingBar.getRating();
        if ((int)rating == 5) {
            String phone = AvailableCrewCache.getInstance().getServerUrl();
            if(AvailableCrewCache.getInstance().isCityMode()) {
                if(crewStatus.equals("favourite")) {
                    String userLogin = AvailableCrewCache.getInstance().getUserLogin();
                    phone = phone + "\n" + userLogin;
                }
            }
            commentView.setText(phone);
        } else if ((int)rating == 4) {
            String phone = AvailableCrewCache.getInstance().getServerUrl();
            commentView.setText(phone);
        } else if((int)rating < 4) {
            String phone = AvailableCrewCache.getInstance().getPhoneNumber();
            commentView.setText(phone);
        }
        // Any rating switches the send button from closing to sending.
        attachButtonListener();
    }

    /**
     * Layout when neither flag is on: both crew buttons are hidden and their text cleared, the
     * comment text is pinned to the bottom of the root with zero margins, and the divider and its
     * child are hidden.
     */
    private void applyNoCrewLayout(ConstraintSet constraints) {
        // 4 — нижняя граница
        constraints.connect(R.id.finish_order_rating_comment, 4, R.id.elements_root, 4, 0);
        blacklistButton.setVisibility(View.GONE);
        blacklistButton.setText(null);
        favoritesButton.setVisibility(View.GONE);
        favoritesButton.setText(null);
        ConstraintLayout.LayoutParams commentLayoutParams = (ConstraintLayout.LayoutParams) commentView.getLayoutParams();
        commentLayoutParams.setMargins(0, 0, 0, 0);
        commentView.setLayoutParams(commentLayoutParams);
        ratingDivider.setVisibility(View.GONE);
        ((FrameLayout)ratingDivider).getChildAt(0).setVisibility(View.GONE);
        setRatingDividerVisibility(View.GONE);
    }

    /**
     * Failure path: re-enables input, logs the error and shows a toast, then closes the screen
     * just as the success path does.
     */
    private void onSendFeedbackError(Throwable throwable) throws Exception {
        setButtonsEnabled(true);
        AppLogger.getInstance().logException(throwable);
        Toast.makeText(getContext(), R.string.finish_order_send_feedback_error, Toast.LENGTH_SHORT).show();
        listener.onDone();
    }

    private void setButtonsEnabled(boolean enable) {
        ratingBar.setEnabled(enable);
        commentAndButtonView.setEnabled(enable);
    }

    /**
     * Dialog "Yes" answer: keeps the crew as favourite whatever the user toggled on this screen,
     * then sends.
     */
    private void acceptFavorite(DialogInterface dialog, int which) {
        crewStatus = "favourite";
        dialog.dismiss();
        sendCrewChoice();
    }

    /**
     * Below API 21 the star drawable gets the accent colour through a SRC_IN colour filter, which
     * replaces its colours while keeping its transparency.
     */
    private void bindRatingViews(View root) {// связывание виджетов рейтинга
        ratingBar = root.findViewById(R.id.finish_order_rating);
        Drawable progressDrawable = ratingBar.getProgressDrawable();
        if (Build.VERSION.SDK_INT < 21) progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
        commentView = root.findViewById(R.id.finish_order_rating_comment);
        ratingDivider = root.findViewById(R.id.finish_order_rating_divider);
    }

    /**
     * Used when neither sound nor city mode is on: rounds up like the full handler, but always
     * shows the server URL and never sets ratingChanged.
     */
    private void onRatingChangedSimple(RatingBar ratingBar, float ratingF, boolean fromUser) {// обновление оценки со звездочками
        ratingBar.setRating((float) (Math.ceil(ratingF)));
        rating = (int) ratingBar.getRating();
        commentView.setText(AvailableCrewCache.getInstance().getServerUrl());
        attachButtonListener();
    }

    /**
     * Sound-only layout: keeps only the blacklist button, anchored to the end of the root, and
     * shows the divider.
     */
    private void applyBlacklistLayout(ConstraintSet constraints) {
        blacklistButton.setText(R.string.finish_order_add_crew_button_negative_text);
        // 7 — правая (конечная) граница
        constraints.connect(R.id.finish_order_btn_add_to_blacklist, 7, R.id.elements_root, 7, 0);
        favoritesButton.setVisibility(View.GONE);
        favoritesButton.setText(null);
        setRatingDividerVisibility(View.VISIBLE);
    }

    /**
     * Inflated with attachToRoot true, so the layout becomes this view's children and root is this
     * view itself.
     */
    private void initView() {// создание разметки и связывание виджетов
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);

        ratingChanged = false;// просьба оценить ещё не была обновлена

        statisticsView = root.findViewById(R.id.finish_order_statistics);

        root.findViewById(R.id.finish_order).setOnClickListener(this::onCloseClick);

        bindRatingViews(root);
        bindCrewViews(root);
        bindCommentView(root);
    }

    private void bindCrewViews(View root) {// связывание кнопок чёрного списка и избранного
        blacklistButton = root.findViewById(R.id.finish_order_btn_add_to_blacklist);
        favoritesButton = root.findViewById(R.id.finish_order_btn_add_to_favorites);
        // Read once at construction from the current order's crew; when there is no order, the
        // status starts as "usual".
        crewStatus = getAvailableCrew()!= null ? getAvailableCrew().getFavouriteKind() : "usual";
    }

    /**
     * City-only layout: keeps only the favourites button, anchored to the start of the root, and
     * shows the divider.
     */
    private void applyFavoritesLayout(ConstraintSet constraints) {
        favoritesButton.setText(R.string.finish_order_add_crew_button_positive_text);
        // 6 — левая (начальная) граница
        constraints.connect(R.id.finish_order_btn_add_to_favorites, 6, R.id.elements_root, 6, 0);
        blacklistButton.setVisibility(View.GONE);
        blacklistButton.setText(null);
        setRatingDividerVisibility(View.VISIBLE);
    }

    /**
     * The handler is chosen again on each refresh, so a change in either flag between refreshes
     * takes effect. The default prompt is shown only until the full handler has written its own
     * text.
     */
    private void updateRatingListener() {// что делать при нажатии на рейтинг
        if (!ratingChanged) {
            commentView.setText(R.string.finish_order_rating_comment);
        }
        if ((AvailableCrewCache.getInstance().isSoundEnabled() || AvailableCrewCache.getInstance().isCityMode())) {
            ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> onRatingChangedFull(ratingBar, rating, fromUser));
        } else {
            ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> onRatingChangedSimple(ratingBar, rating, fromUser));
        }
    }

    private void bindCommentView(View root) {// связывание с нижним виджетом с комментариями
        commentAndButtonView = root.findViewById(R.id.finish_order_comment_and_button);
        commentAndButtonView.setListener(this);
    }

    /**
     * The button state is painted only when sound is enabled, but the click handler is attached in
     * every mode.
     */
    private void setupBlacklistButton() {
        if (AvailableCrewCache.getInstance().isSoundEnabled()) {
            if (crewStatus.equals("black")) {
                showBlacklistActive();
            } else {
                showNeitherActive();
            }
        }
        blacklistButton.setOnClickListener(this::onBlacklistClick);
    }

    private void onSendPressed(View view) {
        confirmAndSend();
    }

    /**
     * The button state is painted only in city mode, but the click handler is attached in every
     * mode.
     */
    private void setupFavoritesButton() {
        if (AvailableCrewCache.getInstance().isCityMode()) {
            if (crewStatus.equals("favourite")) {
                showFavoriteActive();
            } else {
                showNeitherActive();
            }
        }
        favoritesButton.setOnClickListener(this::onFavoriteClick);
    }

    /**
     * Toggle: favourite goes back to usual, and usual or black becomes favourite; any other status
     * value is left as is. Any tap also enables sending.
     */
    private void onFavoriteClick(View view) {
        attachButtonListener();
        if (crewStatus.equals("favourite")) {
            crewStatus = "usual";
            showNeitherActive();
        } else if (crewStatus.equals("black") || crewStatus.equals("usual")) {
            crewStatus = "favourite";
            showFavoriteActive();
        }
    }

    /**
     * Four cases come from the two flags. With both on, both buttons are shown and the cloned
     * constraints are not applied, so the inflated layout stays as it is; each of the other cases
     * edits the clone and then applies it to the root.
     */
    private void updateLayout() {// установка правильной геометрии
        boolean cityMode = AvailableCrewCache.getInstance().isCityMode();
        boolean soundEnabled = AvailableCrewCache.getInstance().isSoundEnabled();

        ConstraintLayout layout = findViewById(R.id.elements_root);
        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(layout);

        if (soundEnabled && cityMode) {
            showCrewButtons();
        } else {
            if (!soundEnabled && !cityMode) {
                applyNoCrewLayout(constraints);
            } else if (soundEnabled) {
                applyBlacklistLayout(constraints);
            } else {
                applyFavoritesLayout(constraints);
            }

            constraints.applyTo(layout);
        }
    }

    /**
     * Toggle: black goes back to usual, and usual or favourite becomes black; any other status
     * value is left as is. Any tap also enables sending.
     */
    private void onBlacklistClick(View view) {
        attachButtonListener();
        if (crewStatus.equals("black")) {
            crewStatus = "usual";
            showNeitherActive();
        } else if (crewStatus.equals("favourite") || crewStatus.equals("usual")) {
            crewStatus = "black";
            showBlacklistActive();
        }
    }

    /**
     * Looked up through OrderManager on every call rather than stored, so it follows the current
     * order; null when there is no order.
     */
    private Crew getAvailableCrew() {
        Order order = OrderManager.getInstance().getOrder();
        return order != null ? order.getCrewInfo() : null;
    }

    private void showCrewButtons() {// отображение виджета с кнопками
        blacklistButton.setVisibility(View.VISIBLE);
        blacklistButton.setText(R.string.finish_order_add_crew_button_negative_text);
        favoritesButton.setVisibility(View.VISIBLE);
        favoritesButton.setText(R.string.finish_order_add_crew_button_positive_text);
        setRatingDividerVisibility(View.VISIBLE);
    }

    /**
     * Send button handler before any user input: closes the screen without sending anything.
     */
    private void onSendFeedbackClick(View v) {
        listener.onDone();
    }

    /**
     * Only the first call replaces the button handler with onSendPressed; later calls return at
     * once.
     */
    private void attachButtonListener() {
        if (buttonListenerAttached) return;
        buttonListenerAttached = true;
        commentAndButtonView.setButtonClickListener(this::onSendPressed);
    }

    /**
     * Close button handler; the listener may be unset, hence the check, and the stop event is
     * logged either way.
     */
    private void onCloseClick(View v) {
        if (listener != null) {
            listener.onDone();
        }
        AnalyticsManager.getInstance().logStopEvent();
    }

    /**
     * Asks only in city mode, when the crew was favourite before this screen (read from the crew,
     * not from crewStatus) and the rating is 1 to 4. Example: a favourite crew rated 3 opens the
     * dialog and sending waits for its answer; a rating of 5, or no rating, sends at once.
     */
    private void confirmAndSend() {
        String lastEvent = getAvailableCrew() != null? getAvailableCrew().getFavouriteKind() : "usual";
        if (AvailableCrewCache.getInstance().isCityMode()) {
            if (lastEvent.equals("favourite")) {
                if (rating != 0 && rating < 5) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                            .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                            .setPositiveButton(R.string.app_yes, this::acceptFavorite)
                            .setNegativeButton(R.string.app_no, this::declineFavorite)
                            .create()
                            .show();
                    return;
                }
            }
        }
        sendCrewChoice();
    }

    private void sendCrewChoice() {
        // Input stays disabled while the request is in flight and is re-enabled by either
        // callback.
        setButtonsEnabled(false);
        if (getAvailableCrew() != null) { // обновление статуса экипажа
            getAvailableCrew().setFavouriteKind(crewStatus);
        }
        // A black or favourite choice logs its own event; usual logs neither.
        if (crewStatus.equals("black")) {
            AnalyticsManager.getInstance().logTripStartEvent();
        }
        if (crewStatus.equals("favourite")){
            AnalyticsManager.getInstance().logTripEndEvent();
        }
        // Логируем рейтинг завершения заказа
        AnalyticsManager.getInstance().logOrderStateCountEvent(rating);
        // The request runs on the io scheduler and its result is delivered on the main thread,
        // where the callbacks touch views.
        final Disposable apiSubscription = OrderManager.getInstance().sendOrderEvent(rating, orderId)// отправка отзыва
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSendFeedbackSuccess, this::onSendFeedbackError);

        disposables.add(apiSubscription);
    }

    /**
     * Highlights favourites in the accent colour with its active icon and greys the blacklist
     * button; showBlacklistActive is the mirror image, and showNeitherActive greys both.
     */
    private void showFavoriteActive() {
        favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        favoritesButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getDrawable(R.drawable.icon_favorite_active), null, null);
        blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        blacklistButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getDrawable(R.drawable.icon_ban_inactive), null, null);
    }

    private void showBlacklistActive() {
        blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        blacklistButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getDrawable(R.drawable.icon_ban_active), null, null);
        favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        favoritesButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getDrawable(R.drawable.icon_favorite_inactive), null, null);
    }

    private void showNeitherActive() {
        favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        favoritesButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getDrawable(R.drawable.icon_favorite_inactive), null, null);
        blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        blacklistButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getDrawable(R.drawable.icon_ban_inactive), null, null);
    }

    /**
     * Success path: re-enables input, confirms with a toast and closes the screen.
     */
    private void onSendFeedbackSuccess() throws Exception {
        setButtonsEnabled(true);
        Toast.makeText(getContext(), R.string.finish_order_send_feedback_success, Toast.LENGTH_SHORT).show();
        listener.onDone();
    }

    /**
     * Also sets the first child of a FrameLayout divider, if there is one, so the inner line
     * follows the outer visibility.
     */
    private void setRatingDividerVisibility(int visibility) {// отображение разделительной полосы между верхним и нижнем виджетами
        ratingDivider.setVisibility(visibility);
        if (ratingDivider instanceof FrameLayout) {
            View childAt = ((FrameLayout) ratingDivider).getChildAt(0);
            if (childAt != null) {
                childAt.setVisibility(visibility);
            }
        }
    }

    /**
     * The send handler is chosen last, after commentAndButtonView has been refreshed, from
     * buttonListenerAttached: close-only until the user interacts, sending afterwards, so repeated
     * refreshes keep the sending handler.
     */
    @Override
    public void refreshViews() {// метод, который отображает верхний и нижний виджеты
        statisticsView.setCurrentDisplayType("completion");
        updateRatingListener();
        updateLayout();
        setupBlacklistButton();
        setupFavoritesButton();
        commentAndButtonView.refreshViews();
        commentAndButtonView.setButtonText(R.string.finish_order_send_feedback_button_text);
        if (buttonListenerAttached) {
            commentAndButtonView.setButtonClickListener(this::onSendPressed);
        } else {
            commentAndButtonView.setButtonClickListener(this::onSendFeedbackClick);
        }
    }

    /**
     * Each comment change stores the text in orderId and enables sending.
     */
    @Override
    public void onCommentChanged(String text) {// добавление комментария
        orderId = text;
        attachButtonListener();
    }

    /**
     * Refreshes only the statistics widget and leaves the rating part as it is.
     */
    public void refreshStatistics() {// метод, чтобы обновить статистику
        statisticsView.refreshViews();
    }

    /**
     * clear rather than dispose cancels pending requests but keeps the container usable if the
     * view is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {// освобождение ресурсов
        if (disposables != null) {
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Should be set before a send completes, because both send callbacks call onDone without a
     * null check.
     */
    public void setListener(FeedbackListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the screen should close: after a send succeeds or fails, from the close button,
     * or from the send button before any input.
     */
    public interface FeedbackListener {
        void onDone();
    }

}
