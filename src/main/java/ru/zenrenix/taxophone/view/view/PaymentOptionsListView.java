/*
 * Builds and maintains a vertical list of payment choices: bonus, cashless, cash, saved bank
 * cards, an add-card row and Google Pay. Each redraw starts from refreshViews, which adds the rows
 * to listLayout, starts or resumes card loading and then styles every row from the shared payment
 * state held by SessionManager. Taps change that shared state and go through refreshCardsState,
 * which restyles the rows and reports to the PaymentOptionsListener. Adding or deleting a card is
 * asynchronous: the view shows a progress row, subscribes to a SessionManager subject and rebuilds
 * the card rows when it emits. setViewState and setListener must both be called before
 * refreshViews or any tap, since both fields are dereferenced without null checks.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.model.CardPaymentRequest;
import ru.zenrenix.taxophone.provider.payment.model.PaymentModel;
import ru.zenrenix.taxophone.provider.payment.model.PaymentState;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.dialogs.CardAgreementDialog;
import ru.zenrenix.taxophone.view.dialogs.CardDeleteDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.cancel.ScreenType;

/**
 * Also serves as the CardDeleteDialog listener, so onConfirm receives the user's confirmation to
 * delete the card stored in cardToDelete.
 */
public class PaymentOptionsListView extends BaseView implements CardDeleteDialog.CardDeleteListener {
    /**
     * Holds every subscription this view starts; it is cleared in onDetachedFromWindow so no
     * callback reaches a detached view.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private PaymentOptionsListener listener;

    private LinearLayout listLayout;

    /**
     * Payment type read from the session when the view is built; compared with the current value
     * on detach to log whether it changed.
     */
    private String lastUserKey;

    private PaymentOptionsItemView cashlessItem;
    private PaymentOptionsItemView cashItem;
    private PaymentOptionsItemView bonusItem;
    private PaymentOptionsItemView addCardItem;
    private PaymentOptionsItemView updatingCardsItem;
    private PaymentOptionsItemView googlePayItem;

    /**
     * Card rows in the same order as cards; bindCardItems pairs the two lists by index, so
     * reloadCards must build exactly one row per card.
     */
    private List<PaymentOptionsItemView> cardItems = new ArrayList<>();
    private List<SavedCard> cards = new ArrayList<>();

    /**
     * True only while reloadCards is rebuilding the rows; a reloadCards call made in that window
     * returns at once.
     */
    private boolean isUpdatingCards;
    /**
     * Screen the list is shown on; addBonusItem, updateBonusState and refreshCardsState branch on
     * it.
     */
    private ScreenType viewState;
    /**
     * Card picked with the row's remove icon; read later by onConfirm when the dialog is
     * confirmed.
     */
    private SavedCard cardToDelete;

    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this view, and
     * listLayout is the container every row is added to.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.layout_payment_options_list_view, this, true);
        listLayout = view.findViewById(R.id.payment_options_list_layout);

        // Saved once per construction, so the detach comparison covers the whole life of this
        // view.
        lastUserKey = SessionManager.getInstance().getState().getPaymentType();

        AnalyticsManager.getInstance().logSearchEvent();
    }

    /**
     * Rows are added in display order, and the card rows from onAddCardRequested land between the
     * add-card row and Google Pay because they are added before addGooglePayItem runs.
     */
    @Override
    public void refreshViews() {
        // Clears all rows first, so calling refreshViews again rebuilds the list instead of
        // duplicating it.
        listLayout.removeAllViews();

        addBonusItem();
        addCashlessItem();
        addCashItem();
        addAddCardItem();
        onAddCardRequested();
        addGooglePayItem();
        refreshItems();

        loadBonusBalance();
    }

    /**
     * Marks the stored card as being cancelled in the session, then swaps the card rows for the
     * progress row and waits on the cancel subject for the outcome.
     */
    @Override
    public void onConfirm() {
        SessionManager.getInstance().startCancel(cardToDelete);

        showUpdatingCardsItem();
        getDeletingCardUpdates();
    }

    /**
     * Mirror of onConfirm for adding: starts the session's calculating state, shows the progress
     * row and listens on the calc subject, then scrolls down to reveal the progress row.
     */
    public void onAddCardConfirmed() {
        SessionManager.getInstance().startCalculating();

        showUpdatingCardsItem();
        getAddingCardUpdates();
        scheduleScrollToBottom();
    }

    @Override
    protected void onDetachedFromWindow() {
        String userKey = SessionManager.getInstance().getState().getPaymentType();
        // Equality runs on the current payment type, so it must be non-null here; a null
        // lastUserKey just counts as changed.
        boolean isUserChanged = !userKey.equals(lastUserKey);
        AnalyticsManager.getInstance().logOrderSearchEvent(isUserChanged);

        // clear disposes every subscription but keeps the container usable if the view is attached
        // again.
        disposables.clear();

        super.onDetachedFromWindow();
    }

    //<editor-fold desc="listeners">
    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }
    //</editor-fold>

    //<editor-fold desc="cards">
    private void removeCardItems() {
        // Removes the progress row too, so switching between the loading state and the card rows
        // never leaves both visible.
        listLayout.removeView(updatingCardsItem);

        for (View view : cardItems) {
            listLayout.removeView(view);
        }

        cardItems.clear();
    }

    private void addCardItemView(SavedCard card) {
        PaymentOptionsItemView itemView = new PaymentOptionsItemView(getContext());

        // Tapping the row itself selects the card; the separate remove icon opens the delete
        // dialog.
        itemView.setClickListener(v -> onDeleteCardConfirmed(card, v));
        itemView.setRemoveCardClickListener(v -> onRemoveCardClicked(card, (View) v));

        itemView.setTitle(card.getCardNumber());
        String itemComment = getContext().getString(
                R.string.select_payment_options_card_commission,
                SessionManager.getInstance().getCountry()
        );

        itemView.setComment(itemComment);
        itemView.setRemoveCardImageVisibility(true);

        cardItems.add(itemView);
        listLayout.addView(itemView);
    }

    /**
     * A card is drawn as selected when the session state's selected card id matches its id; Visa
     * and Mastercard get brand icons, any other card the generic bank card icon, grey-tinted when
     * not selected.
     */
    private void bindCardItem(SavedCard card, PaymentOptionsItemView itemView) {
        int cardIcon = R.drawable.ic_bank_card;
        Drawable drawable;


        boolean isCardSelected = SessionManager.getInstance().getState().isSelectedCard(card.getCardId());

        if (card.isVisa()) {
            cardIcon = R.drawable.ic_visa;
            drawable = isCardSelected
                    ? getResources().getDrawable(cardIcon)
                    : DrawableUtils.getTintedDrawable(cardIcon, R.color.icon_disabled_color);
        } else if (card.isMastercard()) {
            cardIcon = R.drawable.ic_mastercard;
            drawable = isCardSelected
                    ? getResources().getDrawable(cardIcon)
                    : DrawableUtils.getTintedDrawable(cardIcon, R.color.icon_disabled_color);
        } else {
            drawable = isCardSelected
                    ? DrawableUtils.getIcon(R.drawable.ic_bank_card)
                    : DrawableUtils.getTintedDrawable(cardIcon, R.color.icon_disabled_color);
        }

        itemView.setIcon(drawable);

        // Selected cards show the active radio icon, so at most the one matching card id appears
        // checked.
        Drawable checkmarkDrawable = isCardSelected
                ? DrawableUtils.getIcon(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive);

        itemView.setActiveTitle(isCardSelected);
        itemView.setCheckIcon(checkmarkDrawable);
    }

    private void bindCardItems() {
        // Returns early when either list is empty, for instance while the progress row stands in
        // for the card rows.
        if (cards.size() == 0 || cardItems.size() == 0) return;

        for (int idx = 0; idx < cards.size(); idx++) {
            SavedCard card = cards.get(idx);
            PaymentOptionsItemView cardItem = cardItems.get(idx);

            bindCardItem(card, cardItem);
        }
    }

    /**
     * Stores the card before showing the dialog because the dialog reports back through onConfirm
     * with no card argument.
     */
    private void onRemoveCardClicked(SavedCard card, View v) {
        cardToDelete = card;

        CardDeleteDialog cardDeleteDialog = new CardDeleteDialog();
        cardDeleteDialog.setListener(this);

        // The cast needs the view to live in a FragmentActivity context so the dialog can use its
        // fragment manager.
        cardDeleteDialog.show(
                ((FragmentActivity) getContext()).getSupportFragmentManager(),
                "CARD_DELETE_DIALOG_TAG"
        );
    }

    /**
     * Runs on a tap on the card row: it records the card id as the chosen payment card and
     * restyles the list.
     */
    private void onDeleteCardConfirmed(SavedCard card, View view) {
        SessionManager.getInstance().getState().setCardId(card.getCardId());
        refreshCardsState();
    }

    /**
     * After a delete the card rows are rebuilt from the session and cash is selected, so the
     * selection never points at a removed card.
     */
    private void onCardDeleted() {
        reloadCards();

        SessionManager.getInstance().getState().selectCash();
        refreshCardsState();

        Toast.makeText(
                getContext(),
                R.string.activity_delete_card_success,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * The Boolean from the cancel subject is not inspected; any emission counts as a successful
     * delete.
     */
    private void onDeleteCardResult(Boolean result) throws Exception {
        onCardDeleted();
    }

    /**
     * Card rows are rebuilt on failure too, which replaces the progress row with the session's
     * current cards.
     */
    private void onDeleteCardError(Throwable error) {
        reloadCards();

        Toast.makeText(
                getContext(),
                R.string.activity_delete_card_error,
                Toast.LENGTH_SHORT
        ).show();

        AppLogger.getInstance().logException(error);
    }
    //</editor-fold>

    //<editor-fold desc="update cards">
    private void onAddCardRequested() {
        // Same guard as addAddCardItem, so card rows and the add-card row appear together;
        // unregistered users and entity drivers see neither.
        SessionManager sessionManager = SessionManager.getInstance();
        if (!sessionManager.isRegistered() || sessionManager.isEntityDriver()) return;

        // If an add or delete started earlier is still running, the progress row is shown and the
        // view resubscribes to its subject instead of listing cards.
        if (sessionManager.isCalculating()) {
            showUpdatingCardsItem();
            getAddingCardUpdates();
        } else if (sessionManager.isCancelling()) {
            showUpdatingCardsItem();
            getDeletingCardUpdates();
        } else {
            reloadCards();
        }
    }

    /**
     * Fetches order details off the main thread and hands the result to onPaymentOptionSelected,
     * or the error to onPaymentError, both on the main thread.
     */
    private void onPaymentStateChanged() {
        CardPaymentRequest cardPaymentRequest = new CardPaymentRequest(
                "",
                "",
                "",
                ""
        );

        SessionManager sessionManager = SessionManager.getInstance();
        io.reactivex.disposables.Disposable disposable = sessionManager.fetchOrderDetailsAsync(cardPaymentRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(paymentModel -> onPaymentOptionSelected((PaymentModel) paymentModel), this::onPaymentError);

        disposables.add(disposable);
    }

    /**
     * Replaces any card rows with a single non-selectable row with a progress indicator; a later
     * reloadCards removes it.
     */
    private void showUpdatingCardsItem() {
        removeCardItems();

        updatingCardsItem = new PaymentOptionsItemView(getContext());
        updatingCardsItem.setIcon(DrawableUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color));
        updatingCardsItem.setTitle(R.string.select_payment_options_updating_cards);
        updatingCardsItem.setActiveTitle(false);
        updatingCardsItem.setCardProgress(true);
        updatingCardsItem.setRemoveCardImageVisibility(false);

        listLayout.addView(updatingCardsItem);
    }

    /**
     * Reads the cards from the session, drops the old rows and adds one row per card, then styles
     * them; addView appends, so the rows go at the current end of the list.
     */
    private void reloadCards() {
        if (isUpdatingCards) return;
        isUpdatingCards = true;

        SessionManager sessionManager = SessionManager.getInstance();
        cards = sessionManager.getOrders();
        removeCardItems();

        for (SavedCard card : cards) {
            addCardItemView(card);
        }

        bindCardItems();
        isUpdatingCards = false;
    }
    //</editor-fold>

    //<editor-fold desc="cash option">
    private void addCashItem() {
        // The cash row exists only for non-entity drivers; updateCashState uses the same check so
        // it never touches a cashItem that was not created.
        boolean isDriverEntity = SessionManager.getInstance().isEntityDriver();

        if (!isDriverEntity) {

            cashItem = new PaymentOptionsItemView(getContext());
            cashItem.setTitle(R.string.select_payment_options_cash);
            cashItem.setClickListener(this::onCashClicked);
            listLayout.addView(cashItem);
            cashItem.setRemoveCardImageVisibility(false);
        }

    }

    /**
     * Active icon and radio mark when the session state reports cash payment, grey icon and empty
     * radio otherwise.
     */
    private void updateCashState() {
        final boolean isDriverEntity = SessionManager.getInstance().isEntityDriver();

        if (!isDriverEntity) {
            boolean isCashSelected = SessionManager.getInstance().getState().isCashPayment();

            Drawable cashIcon = isCashSelected
                    ? DrawableUtils.getIcon(R.drawable.ic_cash)
                    : DrawableUtils.getTintedDrawable(R.drawable.ic_cash, R.color.icon_disabled_color);

            cashItem.setIcon(cashIcon);
            cashItem.setActiveTitle(isCashSelected);

            Drawable checkIcon = isCashSelected
                    ? DrawableUtils.getIcon(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive);

            cashItem.setCheckIcon(checkIcon);
        }
    }

    private void onCashClicked(View v) {
        SessionManager.getInstance().getState().selectCash();
        refreshCardsState();
    }
    //</editor-fold>

    //<editor-fold desc="cashless option">
    private void updateCashlessState() {
        // The row is shown only while the session is on an order, and it counts as selected for
        // plain cashless and for the cashless-and-cash mode that the bonus tap selects.
        boolean showCashless = SessionManager.getInstance().isOnOrder();
        boolean isCashlessPaymentSelected = SessionManager.getInstance().getState().isCashlessPayment();
        boolean isCashlessNCashSelected = SessionManager.getInstance().getState().isCashlessNCash();
        boolean isCashlessSelected = isCashlessPaymentSelected || isCashlessNCashSelected;

        cashlessItem.setVisibility(showCashless ? VISIBLE : GONE);

        Drawable cashlessIcon = isCashlessSelected
                ? DrawableUtils.getIcon(R.drawable.ic_beznal)
                : DrawableUtils.getTintedDrawable(R.drawable.ic_beznal, R.color.icon_disabled_color);

        cashlessItem.setIcon(cashlessIcon);
        cashlessItem.setActiveTitle(isCashlessSelected);

        Drawable checkIcon = isCashlessSelected
                ? DrawableUtils.getIcon(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive);

        cashlessItem.setCheckIcon(checkIcon);
    }

    /**
     * With an active client the title is that client's name; if the repository reports an active
     * client but returns none, the title stays unset.
     */
    private void addCashlessItem() {
        cashlessItem = new PaymentOptionsItemView(getContext());

        ClientRepository clientRepository = ClientRepository.getInstance();
        if (clientRepository.hasActiveClient()) {
            ClientInfo clientInfo = clientRepository.getSelectedClient();

            if (clientInfo != null) {
                cashlessItem.setTitle(clientInfo.getName());
            }
        } else {
            String title = getContext().getString(R.string.select_payment_options_cashless, "");
            cashlessItem.setTitle(title);
        }

        cashlessItem.setClickListener(this::onCashlessClicked);
        listLayout.addView(cashlessItem);
        cashlessItem.setRemoveCardImageVisibility(false);
    }

    /**
     * Selecting cashless goes through refreshCardsState like the other options, so every row and
     * the listener see the change.
     */
    private void onCashlessClicked(View v) {
        SessionManager.getInstance().getState().selectCashless();
        refreshCardsState();
    }
    //</editor-fold>

    //<editor-fold desc="bonus option">
    private void addBonusItem() {
        // The bonus row takes taps only on the main screen; on other screens it is display-only.
        bonusItem = new PaymentOptionsItemView(getContext());
        bonusItem.setTitle(R.string.select_payment_options_bonus);

        // viewState must be set before this runs, otherwise equals is called on null.
        if (viewState.equals(ScreenType.MAIN_SCREEN)) {
            bonusItem.setClickListener(this::onBonusClicked);
        }

        listLayout.addView(bonusItem);
        bonusItem.setRemoveCardImageVisibility(false);
    }

    /**
     * Visible only when the session allows calculation; on the finish-order screen it is hidden
     * even then, and on other screens it stays visible without restyling.
     */
    private void updateBonusState() {
        boolean showBonus = SessionManager.getInstance().isCalcEnabled();
        bonusItem.setVisibility(showBonus ? VISIBLE : GONE);

        if (showBonus) {
            if (viewState.equals(ScreenType.MAIN_SCREEN)) {
                boolean isBonusSelected = SessionManager.getInstance().getState().isWalletEnabled();

                Drawable bonusIcon = isBonusSelected
                        ? DrawableUtils.getIcon(R.drawable.ic_bonus)
                        : DrawableUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.icon_disabled_color);

                bonusItem.setIcon(bonusIcon);

                Drawable checkIcon = isBonusSelected
                        ? DrawableUtils.getIcon(R.drawable.icon_chek_active)
                        : ContextCompat.getDrawable(getContext(), R.drawable.icon_chek_inactive);

                bonusItem.setCheckIcon(checkIcon);
                bonusItem.setActiveTitle(isBonusSelected);
                bonusItem.setActiveAmount(isBonusSelected);
            } else if (viewState.equals(ScreenType.FINISH_ORDER_SCREEN)) {
                bonusItem.setVisibility(GONE);
            }
        }
    }

    /**
     * The progress indicator stays on until onBonusBalanceLoaded runs; errors are only logged.
     */
    private void loadBonusBalance() {
        bonusItem.setBonusProgress(true);

        ClientRepository clientRepository = ClientRepository.getInstance();
        io.reactivex.disposables.Disposable disposable = clientRepository
                .loadClients()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onBonusBalanceLoaded, PaymentOptionsListView::logError);

        disposables.add(disposable);
    }

    /**
     * Redraws only the bonus row, unlike the other taps that go through refreshCardsState and
     * notify the listener.
     */
    private void onBonusClicked(View v) {
        SessionManager.getInstance().getState().selectCashlessNCash();
        updateBonusState();
    }

    /**
     * The loaded client list is not read; the amount comes from the session when an active client
     * exists, otherwise the amount is blank.
     */
    private void onBonusBalanceLoaded(List clients) throws Exception {
        bonusItem.setBonusProgress(false);

        if (ClientRepository.getInstance().hasActiveClient()) {
            bonusItem.setAmount(
                    SessionManager.getInstance().getSupportNumber()
            );
        } else {
            bonusItem.setAmount("");
        }
    }
    //</editor-fold>

    //<editor-fold desc="google pay option">
    private void addGooglePayItem() {
        // The row is added only when the session allows cards, so googlePayItem can stay null for
        // the life of the view.
        SessionManager sessionManager = SessionManager.getInstance();

        if (!sessionManager.isCardAllowed()) return;

        googlePayItem = new PaymentOptionsItemView(getContext());
        googlePayItem.setTitle("Google Pay");
        googlePayItem.setRemoveCardImageVisibility(false);
        googlePayItem.setClickListener(this::onGooglePayClicked);
        listLayout.addView(googlePayItem);

        final boolean isPayingWithGPay = sessionManager.getState().isGPayPayment();
        googlePayItem.setActiveTitle(isPayingWithGPay);
    }

    /**
     * Both guards are needed: the permission can be checked without the row having been built.
     */
    private void updateGooglePayState() {
        if (!SessionManager.getInstance().isCardAllowed()) return;
        if (googlePayItem == null) return;

        final boolean isPayingWithGPay = SessionManager.getInstance().getState().isGPayPayment();
        googlePayItem.setActiveTitle(isPayingWithGPay);


        Drawable checkIcon = isPayingWithGPay
                ? DrawableUtils.getIcon(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive);

        googlePayItem.setCheckIcon(checkIcon);


        // The selected state uses the plain drawable; the unselected state applies two tints
        // through DrawableUtils.
        Drawable googlePayIcon;
        if (isPayingWithGPay) {
            googlePayIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
        } else {
            googlePayIcon = DrawableUtils.getDoubleTintedIcon(
                    R.drawable.ic_google_pay_mark_800_gray,
                    R.color.icon_disabled_color,
                    Color.parseColor("#FFFFFE")
            );
        }

        googlePayItem.setIcon(googlePayIcon);
    }

    /**
     * Without an auth token the selection is refused with a toast and the state is left as it was.
     */
    private void onGooglePayClicked(View v) {
        final boolean isAuthorized = AuthManager.getInstance().hasAuthToken();
        if (!isAuthorized) {
            Toast.makeText(
                    getContext(),
                    R.string.auth_required,
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        SessionManager.getInstance().getState().selectGPay();
        refreshCardsState();
    }
    //</editor-fold>

    //<editor-fold desc="add card option">
    private void addAddCardItem() {
        // The session manager is captured in the click lambda so onAddCardClicked can use it for
        // the limit check.
        SessionManager sessionManager = SessionManager.getInstance();

        if (!sessionManager.isRegistered() || sessionManager.isEntityDriver()) return;

        addCardItem = new PaymentOptionsItemView(getContext());

        setAddCardItemState(true);
        addCardItem.setClickListener(view -> onAddCardClicked(sessionManager, view));
        addCardItem.setRemoveCardImageVisibility(false);
        listLayout.addView(addCardItem);
    }

    /**
     * Inactive means greyed icons and not clickable, which blocks repeated taps while an add is
     * pending; every exit path of the add flow calls this with true except a confirmed agreement.
     */
    private void setAddCardItemState(boolean isActive) {
        if (addCardItem == null) return;

        addCardItem.setTitle(R.string.select_payment_options_add_card);

        Drawable addCardIcon;
        Drawable checkIcon;
        boolean isClickable;

        if (isActive) {
            addCardIcon = DrawableUtils.getIcon(R.drawable.ic_add_card);
            addCardItem.setActiveTitle(true);


            checkIcon = DrawableUtils.getIcon(R.drawable.icon_plus_button_active);

            isClickable = true;
        } else {
            addCardIcon = DrawableUtils.getTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color);
            addCardItem.setActiveTitle(false);

            checkIcon = DrawableUtils.getTintedDrawable(R.drawable.icon_plus_button_active, R.color.footer_button_view_disabled_color);
            isClickable = false;
        }

        addCardItem.setIcon(addCardIcon);
        addCardItem.setCheckIcon(checkIcon);
        // setClickable only controls whether the row reacts to taps; the listener set in
        // addAddCardItem stays attached.
        addCardItem.setClickable(isClickable);
    }

    /**
     * A max of zero means no limit; with a max of 3, an order count of 3 shows the limit toast and
     * stops, while 2 goes on.
     */
    private void onAddCardClicked(SessionManager sessionManager, View v) {
        int maxDrivers = sessionManager.getMaxDrivers();
        boolean driversLimitExceeded = maxDrivers != 0 && sessionManager.getOrderCount() >= maxDrivers;

        if (driversLimitExceeded) {
            Toast.makeText(
                    getContext(),
                    R.string.activity_add_card_limit,
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        setAddCardItemState(false);
        addCardIfAuthorized();
    }

    /**
     * A missing token re-enables the row right away, since no request will complete to do it
     * later.
     */
    private void addCardIfAuthorized() {
        if (!AuthManager.getInstance().hasAuthToken()) {
            Toast.makeText(
                    getContext(),
                    R.string.auth_required,
                    Toast.LENGTH_SHORT
            ).show();

            setAddCardItemState(true);
            return;
        }

        onPaymentStateChanged();
    }

    /**
     * Rows are rebuilt whatever the result, but the success toast shows only when the subject
     * emits true.
     */
    private void onAddCardResult(boolean result) {
        reloadCards();

        if (result) {
            Toast.makeText(
                    getContext(),
                    R.string.activity_add_card_success,
                    Toast.LENGTH_SHORT
            ).show();
        }

        setAddCardItemState(true);
    }

    /**
     * On error the rows are rebuilt, the error is logged and the add-card row is enabled again so
     * the user can retry.
     */
    private void onAddCardError(Throwable t) {
        reloadCards();
        Toast.makeText(
                getContext(),
                R.string.activity_add_card_error,
                Toast.LENGTH_SHORT
        ).show();

        AppLogger.getInstance().logException(t);
        setAddCardItemState(true);
    }
    //</editor-fold>

    //<editor-fold desc="waiting">
    private void getAddingCardUpdates() {
        // Subscribes to the session's calc subject; each emission goes to onAddCardResult and an
        // error to onAddCardError.
        io.reactivex.disposables.Disposable disposable = SessionManager.getInstance()
                .getCalcSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onAddCardResult, this::onAddCardError);

        disposables.add(disposable);
    }

    /**
     * Subscribes to the session's cancel subject; its results feed onDeleteCardResult and
     * onDeleteCardError.
     */
    private void getDeletingCardUpdates() {
        io.reactivex.disposables.Disposable disposable = SessionManager.getInstance()
                .getCancelSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onDeleteCardResult, this::onDeleteCardError);

        disposables.add(disposable);
    }
    //</editor-fold>

    private void refreshItems() {
        // Restyles the non-card rows from the current payment state; card rows are styled
        // separately by bindCardItems.
        updateBonusState();
        updateCashlessState();
        updateCashState();
        updateGooglePayState();
    }

    /**
     * Central step after every selection change, run on the main thread from click handlers and
     * from onCardDeleted.
     */
    private void refreshCardsState() {
        SessionManager sessionManager = SessionManager.getInstance();
        PaymentState paymentState = sessionManager.getState();

        // The remainder is redistributed only while the payment is not yet completed.
        if (!paymentState.isPaidSuccessfully()) {
            paymentState.distributeRemainder();
        }

        // On the finish-order screen with the feature on, the host is told to finish and no rows
        // are restyled.
        if (viewState.equals(ScreenType.FINISH_ORDER_SCREEN) && sessionManager.isFeatureOn()) {
            listener.onFinishOrder();
        } else {
            refreshItems();
            bindCardItems();
        }

        // Called on both branches, so the listener must be set before any option is tapped.
        listener.onOptionsChanged();
    }

    /**
     * Static so it can be passed as a method reference; it only logs the error.
     */
    private static void logError(Throwable t) throws Exception {
        AppLogger.getInstance().logException(t);
    }

    /**
     * A card request hands off to the host, or first to the agreement dialog in night mode; a
     * saved card only shows that dialog in night mode, and any other model type causes no action.
     */
    private void onPaymentOptionSelected(PaymentModel paymentModel) throws Exception {
        if (paymentModel instanceof CardPaymentRequest) {
            boolean isNightMode = SessionManager.getInstance().isNightMode();

            if (isNightMode) {
                showCardAgreementDialog();
            } else {
                listener.onCardRequired();
            }
        } else if (paymentModel instanceof SavedCard) {
            boolean isNightMode = SessionManager.getInstance().isNightMode();

            if (isNightMode) {
                showCardAgreementDialog();
            }
        }
    }

    /**
     * A failed fetch takes the same path as a card request, then logs the error.
     */
    private void onPaymentError(Throwable throwable) throws Exception {
        boolean isNightMode = SessionManager.getInstance().isNightMode();

        if (isNightMode) {
            showCardAgreementDialog();
        } else {
            listener.onCardRequired();
        }

        AppLogger.getInstance().logException(throwable);
    }

    /**
     * Not cancelable, so the user has to agree or decline before the add-card row can change
     * state.
     */
    private void showCardAgreementDialog() {
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListener());
        // The same FragmentActivity context as the delete dialog is required here.
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), null);
    }

    /**
     * Agreeing passes control to the host for card entry; declining only re-enables the add-card
     * row.
     */
    private CardAgreementDialog.CardAgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.CardAgreementListener() {
            @Override
            public void onAgree() {

                if (listener != null) {
                    listener.onCardRequired();
                }
            }

            @Override
            public void onDecline() {
                // Undoes the disabled state set in onAddCardClicked so the user can try again.
                setAddCardItemState(true);
            }
        };
    }

    /**
     * Runs only when listLayout sits directly in a ScrollView; other parents skip scrolling.
     */
    private void scheduleScrollToBottom() {
        if (!(listLayout.getParent() instanceof ScrollView)) return;

        final ScrollView scrollView = (ScrollView) listLayout.getParent();
        // The scroll is queued on the ScrollView with a delay, so it runs on the main thread after
        // the progress row added in onAddCardConfirmed is laid out.
        long delay = 500L;
        scrollView.postDelayed(() -> scrollToBottom(scrollView), delay);
    }

    private static void scrollToBottom(ScrollView scrollView) {
        scrollView.fullScroll(FOCUS_DOWN);
    }

    /**
     * Must be called before refreshViews, since addBonusItem reads this field right away.
     */
    public void setViewState(ScreenType viewState) {
        this.viewState = viewState;
    }

    /**
     * Callbacks to the hosting screen; all of them are called on the main thread.
     */
    public interface PaymentOptionsListener {
        /**
         * Called after each selection change handled by refreshCardsState.
         */
        void onOptionsChanged();

        /**
         * Called in place of restyling when the list is on the finish-order screen and the session
         * feature is on.
         */
        void onFinishOrder();

        /**
         * Called when the add-card flow needs the host to collect a card, directly or after the
         * user agrees in the dialog.
         */
        void onCardRequired();
    }
}
