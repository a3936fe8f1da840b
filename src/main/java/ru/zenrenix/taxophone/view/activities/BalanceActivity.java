/*
 * Shows the user's balances. onCreate loads the client list on the io scheduler and, once it
 * arrives, fills a client-type radio list, a bonus section and a cashless section from
 * ClientRepository and BalanceManager, then swaps the progress bar for the scroll view. Picking a
 * client type selects that client in the repository and redraws both sections. A failed load logs
 * the error, shows a toast and leaves through back navigation. A static mode, set through
 * setSelectedMode, decides whether onCreate also switches the main screen into payment-option
 * selection.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.balance.BalanceManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.adapters.RadioButtonAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.cancel.AddressSelectionState;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class BalanceActivity extends RestartingActivity {
    /**
     * Static, so its value is shared by every instance and survives between launches until it is
     * set again; only restorePaymentSelection reads it.
     */
    public static int selectedMode;

    private RecyclerView typesList;
    private RadioButtonAdapter adapter;
    private ScrollView scrollView;

    private TextView bonusTitle;
    private TextView bonusValue;
    private TextView bonusLeft;
    private TextView bonusMax;
    private ImageView bonusIcon;

    private TextView cashlessTitle;
    private TextView cashlessValue;
    private TextView cashlessLeft;
    private TextView cashlessAvailable;
    private TextView cashlessMinLimit;
    private TextView cashlessDefault;
    private ImageView cashlessIcon;

    private TopBarView topBar;
    private ProgressBar progress;
    private CompositeDisposable disposables = new CompositeDisposable();

    public static void start(Context context) {
        context.startActivity(new Intent(context, BalanceActivity.class));
    }

    private void restorePaymentSelection() {
        // Mode 1: switch the main screen back to payment option selection
        if (selectedMode == 1) {
            // Any mode other than 1 leaves AddressRepository untouched. This runs right after the
            // load starts, without waiting for it to finish.
            AddressRepository addressRepository = AddressRepository.getInstance();
            addressRepository.setSavedScreenMode(MainActivity.ScreenMode.MENU_VIEW);
            addressRepository.setMapPanel(AddressSelectionState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * The button is shown only for more than one client, and its text and click listener are set
     * only in that case. For example, a single client or a null list hides it.
     */
    private void setupFinishButton(List<ClientInfo> clients) {
        FooterButtonView footerButton = (FooterButtonView) findViewById(R.id.balance_finish_button);

        int visibility;
        if (clients != null && clients.size() > 1) {
            visibility = View.VISIBLE;
            footerButton.setText(R.string.fragment_referral_code_checked_button);
            footerButton.setOnClickListener(this::onFinishClick);
        } else {
            visibility = View.GONE;
        }

        footerButton.setVisibility(visibility);
    }

    private void onFinishClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        setupTopBar();
        // Views and the adapter are bound before loading starts, so the result callback finds them
        // initialised.
        bindViews();
        loadBalance();
        restorePaymentSelection();
    }

    private void loadBalance() {
        // RxJava 2 never emits null items, so the error handler's explicit null is what sends a
        // failure through the toast-and-back branch.
        Disposable disposable = ClientRepository.getInstance().loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBalanceLoaded, throwable -> {
                    onLoadError(throwable);
                    onBalanceLoaded(null);
                });
        disposables.add(disposable);
    }

    /**
     * Apart from the finish button, the sections read their data from ClientRepository and
     * BalanceManager rather than from this list.
     */
    private void onBalanceLoaded(List<ClientInfo> clients) throws Exception {
        if (clients != null) {
            updateClientTypes();
            updateBonus();
            updateCashless();
            progress.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            setupFinishButton(clients);
        } else {
            Toast.makeText(this, R.string.activity_balance_error, Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    /**
     * Static because it uses only the shared logger.
     */
    private static void onLoadError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    private void setupTopBar() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
        updateTitle();
        topBar.setClickListener(this::onLogoClick);
    }

    private void onLogoClick(View view) {
        onBackPressed();
    }

    private void bindViews() {
        progress = (ProgressBar) findViewById(R.id.balance_progress);
        scrollView = (ScrollView) findViewById(R.id.balance_scroll);

        bonusTitle = (TextView) findViewById(R.id.balance_bonus_title);
        bonusValue = (TextView) findViewById(R.id.balance_bonus_value);
        bonusLeft = (TextView) findViewById(R.id.balance_bonus_left);
        bonusMax = (TextView) findViewById(R.id.balance_bonus_max);
        bonusIcon = (ImageView) findViewById(R.id.balance_bonus_icon);

        cashlessTitle = (TextView) findViewById(R.id.balance_cashless_title);
        cashlessValue = (TextView) findViewById(R.id.balance_cashless_value);
        cashlessLeft = (TextView) findViewById(R.id.balance_cashless_left);
        cashlessAvailable = (TextView) findViewById(R.id.balance_cashless_available);
        cashlessMinLimit = (TextView) findViewById(R.id.balance_cashless_min_limit);
        cashlessDefault = (TextView) findViewById(R.id.balance_cashless_default);
        cashlessIcon = (ImageView) findViewById(R.id.balance_cashless_icon);

        setupClientTypesList();
    }

    private void setupClientTypesList() {
        typesList = (RecyclerView) findViewById(R.id.list_client_types);

        adapter = new RadioButtonAdapter(this);
        // The adapter reports a row position, which onClientTypeSelected uses as an index into the
        // repository's client list.
        adapter.setOnItemSelectedListener(this::onClientTypeSelected);

        typesList.setAdapter(adapter);
        typesList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Marks the user as authorized and the selection as loaded even when the repository list is
     * null. The position indexes the same list that updateClientTypes gave the adapter.
     */
    private void onClientTypeSelected(int position) {
        AuthManager authManager = AuthManager.getInstance();
        authManager.setAuthorized(true);

        // set selected client
        List<ClientInfo> clients = ClientRepository.getInstance().getClients();
        if (clients != null)
            ClientRepository.getInstance().selectClient(clients.get(position));

        SelectionManager.getInstance().setLoaded(true);

        // Redraws every row so that the radio marks follow the new selection.
        adapter.notifyDataSetChanged();

        updateBonus();
        updateCashless();
    }

    private void setBonusVisibility(int visibility) {
        bonusTitle.setVisibility(visibility);
        bonusValue.setVisibility(visibility);
        bonusLeft.setVisibility(visibility);
        bonusMax.setVisibility(visibility);
        bonusIcon.setVisibility(visibility);
    }

    private void setCashlessVisibility(int visibility) {
        cashlessTitle.setVisibility(visibility);
        cashlessValue.setVisibility(visibility);
        cashlessLeft.setVisibility(visibility);
        cashlessAvailable.setVisibility(visibility);
        cashlessMinLimit.setVisibility(visibility);
        cashlessDefault.setVisibility(visibility);
        cashlessIcon.setVisibility(visibility);
    }

    public static void setSelectedMode(int mode) {
        selectedMode = mode;
    }

    private void updateClientTypes() {
        int visibility;
        // The radio list is shown only when the repository reports more than one client; otherwise
        // it is hidden.
        if (ClientRepository.getInstance().hasMultipleClients()) {
            List<ClientInfo> clients = ClientRepository.getInstance().getClients();
            if (clients != null) {
                adapter.setItems(clients);
                adapter.notifyDataSetChanged();
            }
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        typesList.setVisibility(visibility);
    }

    private void updateBonus() {
        // The whole section depends on balance availability and the bonus switch together.
        setBonusVisibility(BalanceManager.isBalanceAvailable() && BalanceManager.getInstance().isBonusEnabled() ? View.VISIBLE : View.GONE);
        // The title's visibility stands in for the whole section, which was set in one call just
        // above.
        if (bonusTitle.getVisibility() == View.GONE) return;

        bonusTitle.setText(R.string.activity_balance_bonus_title);
        bonusValue.setText(BalanceManager.getInstance().getBonusBalance());
        bonusLeft.setVisibility(BalanceManager.getInstance().hasBonusLeft() ? View.VISIBLE : View.GONE);

        String bonusLeftText = BalanceManager.getInstance().getBonusLeft();
        // Text is replaced only when non-empty, so an empty value keeps the line's previous text.
        if (!TextUtils.isEmpty(bonusLeftText)) bonusLeft.setText(getString(R.string.activity_balance_bonus_left, bonusLeftText));

        bonusMax.setVisibility(BalanceManager.getInstance().hasBonusMax() ? View.VISIBLE : View.GONE);

        String bonusMaxText = BalanceManager.getInstance().getBonusMax();
        if (!TextUtils.isEmpty(bonusMaxText)) bonusMax.setText(getString(R.string.activity_balance_bonus_max, bonusMaxText));

        bonusIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_bonus));
    }

    private void updateCashless() {
        // Gated the same way as the bonus section, but by the cashless switch.
        setCashlessVisibility(BalanceManager.isBalanceAvailable() && BalanceManager.getInstance().isCashlessEnabled() ? View.VISIBLE : View.GONE);
        if (cashlessTitle.getVisibility() == View.GONE) return;

        ClientInfo selectedClient = ClientRepository.getInstance().getSelectedClient();
        // The section title is the selected client's name; with no selection the previous title
        // stays.
        if (selectedClient != null) cashlessTitle.setText(selectedClient.getName());

        cashlessValue.setText(BalanceManager.getInstance().getCashlessBalance());
        cashlessLeft.setVisibility(BalanceManager.getInstance().hasCashlessLeft() ? View.VISIBLE : View.GONE);

        String cashlessLeftText = BalanceManager.getInstance().getCashlessLeft();
        if (!TextUtils.isEmpty(cashlessLeftText)) cashlessLeft.setText(getString(R.string.activity_balance_cashless_left, cashlessLeftText));

        // The left and available lines never show together. For example, when both a remaining and
        // an available amount exist, only the remaining line is shown.
        cashlessAvailable.setVisibility(BalanceManager.getInstance().hasCashlessAvailable() && !BalanceManager.getInstance().hasCashlessLeft() ? View.VISIBLE : View.GONE);

        String cashlessAvailableText = BalanceManager.getInstance().getCashlessAvailable();
        if (!TextUtils.isEmpty(cashlessAvailableText)) cashlessAvailable.setText(getString(R.string.activity_balance_cashless_available, cashlessAvailableText));

        cashlessMinLimit.setVisibility(BalanceManager.getInstance().hasCashlessMinLimit() ? View.VISIBLE : View.GONE);

        String minLimitText = BalanceManager.getInstance().getCashlessMinLimit();
        if (!TextUtils.isEmpty(minLimitText)) cashlessMinLimit.setText(getString(R.string.activity_balance_cashless_min_limit, minLimitText));

        cashlessDefault.setText(R.string.activity_balance_cashless_default);
        // The default line's text is fixed, and only its visibility follows the manager.
        cashlessDefault.setVisibility(BalanceManager.getInstance().isCashlessDefault() ? View.VISIBLE : View.GONE);

        cashlessIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_beznal));
    }

    private void updateTitle() {
        // Guarded because it reads topBar, which setupTopBar assigns just before calling this.
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_balance_title));
            topBar.refreshViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes the pending client load so that its callback never touches views after
        // destruction.
        disposables.clear();
        super.onDestroy();
    }
}
