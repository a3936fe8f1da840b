/*
 * An activity base class that places a subclass layout inside a shared screen with a side
 * navigation drawer, and keeps the drawer's items in step with account, client, city and order
 * state. initMenu must run first. It inflates the content, loads the round logo, attaches the
 * drawer listener, fills the header and caches three menu items. Until then refreshDrawer does
 * nothing. refreshDrawer runs on every resume and every drawer opening, and resets titles,
 * visibility and enabled flags from singleton managers and from the mode given to setMode.
 * handleMenuItem routes a tapped item to its screen and then closes the drawer.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.material.navigation.NavigationView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.guide2.CacheManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.messages.MessageRepository;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.view.activities.AboutCompanyActivity;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.BalanceActivity;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeEnterActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class MenuActivity extends LanguageAwareActivity {
    /**
     * Chooses which items refreshDrawer disables. Any other value, including an unset mode, leaves
     * enabled flags as they are.
     */
    public enum ScreenMode {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }

    /**
     * Both fields stay null until initMenu has run; subclasses may read them after that.
     */
    protected DrawerLayout drawerLayout;
    protected ImageView logoView;

    /**
     * Null until initMenu finds nav_view; refreshDrawer uses this null check to do nothing before
     * setup.
     */
    private NavigationView navigationView;

    /**
     * Found again on every refresh from the news item's action view, before onPositive writes the
     * unread count into it.
     */
    private TextView newsBadge;
    /**
     * Cached once in onDone. refreshDrawer sets their titles and enabled flags but never
     * re-enables them inside the SELECT_CREW_ACTIVITY branch.
     */
    private MenuItem cityItem;
    private MenuItem companyItem;
    private MenuItem userItem;

    /**
     * Null until setMode is called, and then neither mode branch in refreshDrawer applies.
     */
    private ScreenMode mode;

    /**
     * Counts down one per header tap while logging is off; refreshDrawer puts it back to 20, so
     * closing and reopening the drawer restarts the count.
     */
    private int loggingClicksLeft = 20;
    /**
     * Kept so the next tap can cancel the toast still on screen instead of queueing another.
     */
    private Toast loggingToast;

    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // мы учитываем некоторые статусы, поэтому всегда проверяем, не наступил ли момент отображения или скрытия
        // пунктов меню
        refreshDrawer();
    }

    /**
     * The header comes from navigationView, so this only runs once nav_view exists.
     */
    private void setupLoggingButton(View headerView) {
        ImageView logging = headerView.findViewById(R.id.menu_logging_button);
        logging.setOnClickListener(v -> onLoggingButtonClick(v));
    }

    /**
     * Silent for taps 1 to 10 (counter 20 down to 11). Taps 11 to 20 show 10 down to 1 remaining.
     * Tap 21 sees 0 and turns logging on.
     */
    private void onLoggingButtonClick(View v) {
        // Once logging is on, taps do nothing and the counter is no longer used.
        if (AppLogger.getInstance().isEnabled()) {
            return;
        }

        if (loggingToast != null) {
            loggingToast.cancel();
        }

        // Below zero neither branch matches, so only the decrement happens until a refresh resets
        // the counter.
        if (loggingClicksLeft > 0 && loggingClicksLeft <= 10) {
            loggingToast = Toast.makeText(this,
                    getString(R.string.menu_activity_logging_enabling_clicks, loggingClicksLeft),
                    Toast.LENGTH_SHORT);
            loggingToast.show();
        } else if (loggingClicksLeft == 0) {
            loggingToast = Toast.makeText(this, R.string.menu_activity_logging_enabled_msg, Toast.LENGTH_LONG);
            loggingToast.show();
            AppLogger.getInstance().setEnabled(true);
        }
        loggingClicksLeft--;
    }

    /**
     * Returning true tells NavigationView the selection was handled and shows the item as
     * selected.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        handleMenuItem(item);
        return true;
    }

    /**
     * Every branch, including the default one that returns to MainActivity, falls through to
     * closing the drawer.
     */
    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_item_bundles_history: {
                // Checked again because the client may have changed since the last refresh set
                // this item's visibility.
                if (isBundlesHistoryAvailable()) {
                    BundlesHistoryActivity.start(this);
                }
                break;
            }
            case R.id.nav_item_balance: {
                AnalyticsManager.getInstance().logSyncEvent();
                // Sets the balance screen's static mode before starting it, so the screen opens on
                // mode 0.
                BalanceActivity.setSelectedMode(0);
                BalanceActivity.start(this);
                break;
            }
            case R.id.nav_item_enter_code: {
                AnalyticsManager.getInstance().logPaymentEvent();
                ReferralCodeEnterActivity.start(this);
                break;
            }
            case R.id.nav_item_my_code: {
                AnalyticsManager.getInstance().logTariffEvent();
                ReferralCodeSharingActivity.start(this);
                break;
            }
            case R.id.nav_item_user: {
                AuthActivity.start(this);
                break;
            }
            case R.id.nav_item_lang: {
                AnalyticsManager.getInstance().logRouteEvent();
                SelectLangActivity.start(this);
                break;
            }
            case R.id.nav_item_favorite_addresses: {
                AnalyticsManager.getInstance().logDistanceEvent();
                FavoriteAddressActivity.start(this);
                break;
            }
            case R.id.nav_item_city: {
                AnalyticsManager.getInstance().logOrderIdEvent();
                SelectCityActivity.startForFirstRun(this);
                break;
            }
            case R.id.nav_item_company: {
                AnalyticsManager.getInstance().logDriverAssignedEvent();
                // A single selectable city goes straight to the company screen; otherwise the user
                // first picks a program.
                if (VirtualServicesManager.getInstance().hasUniqueCityForSelection()) {
                    TaxiCompanyActivity.start(this);
                } else {
                    SelectVtmActivity.start(this);
                }
                break;
            }
            case R.id.nav_item_news: {
                AnalyticsManager.getInstance().logSpeedEvent();
                NewsActivity.showNewsFromList(this);
                break;
            }
            case R.id.nav_item_about: {
                AboutCompanyActivity.start(this);
                break;
            }
            case R.id.menu_item_tariffs:
                AnalyticsManager.getInstance().logOrderCancelEvent();
                TariffsActivity.start(this);
                break;
            case R.id.nav_item_orders_history:
                AnalyticsManager.getInstance().logSettingsEvent();
                OrdersHistoryActivity.launch(this);
                break;
            case R.id.nav_item_guide:
                AnalyticsManager.getInstance().logOrderFinishEvent();
                GuidesActivity.start(this);
                break;
            // Any id not listed, such as the header items or an unknown id, leads back to the main
            // screen.
            default:
                MainActivity.start(this);
                break;
        }
        closeAllDrawers();
    }

    /**
     * The subclass layout goes inside content_container of the shared activity_menu layout, so
     * that layout must contain the logo view taxi_company_logo.
     */
    private void setupContent(int layoutId) {
        setContentView(R.layout.activity_menu);

        LinearLayout contentContainer = findViewById(R.id.content_container);
        LayoutInflater inflater = getLayoutInflater();
        View content = inflater.inflate(layoutId, contentContainer);

        logoView = content.findViewById(R.id.taxi_company_logo);

        // Looks up an optional icon_menu drawable by name. getIdentifier returns 0 when no such
        // resource exists.
        int iconRes = getResources().getIdentifier("icon_menu", "drawable", getPackageName());

        // The launcher icon is the fallback, and only then does the logo get the shadow
        // background.
        if (iconRes == 0) {
            iconRes = R.drawable.ic_launcher;
            logoView.setBackgroundResource(R.drawable.shape_menu_logo_shadow);
        }

        // Glide decodes the icon as a bitmap and center-crops it. The overridden setResource wraps
        // it in a circular drawable instead of showing it square.
        Glide
                .with(this)
                .asBitmap()
                .load(iconRes)
                .centerCrop()
                .into(new BitmapImageViewTarget(logoView) {
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                        roundedDrawable.setCircular(true);
                        logoView.setImageDrawable(roundedDrawable);
                    }
                });

        // Tapping the logo opens the drawer through onRate.
        logoView.setOnClickListener(v -> onLogoClick(v));
    }

    private void onLogoClick(View view) {
        onRate();
    }

    /**
     * Runs after setupContent because it looks up views in activity_menu. The drawer listener is
     * attached before the null check, so drawer_layout must be present.
     */
    private void onLoadFailed() {
        drawerLayout = findViewById(R.id.drawer_layout);
        onCodeSent();
        navigationView = findViewById(R.id.nav_view);
        // Without nav_view there is no header, no cached items and no selection listener, and
        // refreshDrawer stays inert.
        if (navigationView != null) {
            onDone();
            setupNavigationListener();
        }
    }

    /**
     * Refreshing on every open keeps the items current with state changed while the drawer was
     * closed, then hands off to the subclass hook.
     */
    private void onCodeSent() {
        // слушатель состояния бокового меню
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                refreshDrawer();
                MenuActivity.this.onDrawerOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                MenuActivity.this.onDrawerClosed();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Uses the same icon lookup and fallback as setupContent, but without the shadow background.
     */
    private void onDone() {
        int iconRes = getResources().getIdentifier("icon_menu", "drawable", getPackageName());

        if (iconRes == 0) {
            iconRes = R.drawable.ic_launcher;
        }

        // Index 0 assumes the navigation view has at least one header view.
        View headerView = navigationView.getHeaderView(0);

        // подставляем логотип Такси
        ImageView headerIcon = headerView.findViewById(R.id.menu_header_icon);
        Glide
                .with(this)
                .asBitmap()
                .load(iconRes)
                .centerCrop()
                .into(new BitmapImageViewTarget(headerIcon) {
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                        roundedDrawable.setCircular(true);
                        headerIcon.setImageDrawable(roundedDrawable);
                    }
                });

        setupLoggingButton(headerView);

        // These cached items are used directly by refreshDrawer, which needs onDone to have run
        // before it.
        Menu navigationMenu = navigationView.getMenu();
        cityItem = navigationMenu.findItem(R.id.nav_item_city);
        companyItem = navigationMenu.findItem(R.id.nav_item_company);
        userItem = navigationMenu.findItem(R.id.nav_item_user);
    }


    /**
     * Reapplies every title from string resources and every visibility flag each time, so nothing
     * depends on earlier refreshes except the enabled flags.
     */
    protected void refreshDrawer() {
        if (navigationView == null) {
            return;
        }

        boolean hasCities = VirtualServicesManager.getInstance().hasCities();
        boolean hasAuthToken = AuthManager.getInstance().hasAuthToken();
        boolean hasActiveClient = ClientRepository.getInstance().hasActiveClient();

        ClientInfo client = ClientRepository.getInstance().getSelectedClient();
        boolean isPromoAllowed = client != null && client.isCanUsePromoCodes();
        boolean isReferralAllowed = client != null && client.isCanUseReferralCodes();
        boolean isCustomServer = SessionManager.getInstance().isCustomServer();
        boolean isRegistered = SessionManager.getInstance().isRegistered();

        Menu navigationMenu = navigationView.getMenu();

        // Set to the anonymous title first; the user block further down may replace it.
        userItem.setTitle(R.string.menu_top_item_user_anon);

        MenuItem langItem = navigationMenu.findItem(R.id.nav_item_lang);
        langItem.setTitle(R.string.menu_item_lang);

        MenuItem ordersHistoryItem = navigationMenu.findItem(R.id.nav_item_orders_history);
        ordersHistoryItem.setTitle(R.string.activity_orders_history_title_list_view);

        MenuItem bundlesHistoryItem = navigationMenu.findItem(R.id.nav_item_bundles_history);
        // Shown only when the selected client exists and allows special transport, the same test
        // the click handler repeats.
        bundlesHistoryItem.setVisible(isBundlesHistoryAvailable());
        bundlesHistoryItem.setTitle(R.string.bundles_history_menu_title);

        MenuItem favoriteAddressItem = navigationMenu.findItem(R.id.nav_item_favorite_addresses);
        favoriteAddressItem.setTitle(R.string.menu_item_favorite_addresses);

        ordersHistoryItem = navigationMenu.findItem(R.id.nav_item_orders_history);
        ordersHistoryItem.setTitle(R.string.activity_orders_history_title_list_view);

        MenuItem tariffs = navigationMenu.findItem(R.id.menu_item_tariffs);
        tariffs.setTitle(R.string.menu_item_tariffs);
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        String crewName = OrderRepository.getInstance().getOrderCrewName(company);
        // Tariffs show only when the order repository gives a non-empty crew name for the selected
        // program. A null or empty name hides the item.
        tariffs.setVisible(!TextUtils.isEmpty(crewName));

        MenuItem cityItem = navigationMenu.findItem(R.id.nav_item_city);
        cityItem.setVisible(hasCities);

        MenuItem newsItem = navigationMenu.findItem(R.id.nav_item_news);
        // The badge is updated only with an auth token; otherwise the whole news item is hidden.
        newsBadge = newsItem.getActionView().findViewById(R.id.unread_new_textview);
        if (hasAuthToken) {
            onPositive();
        }
        newsItem.setVisible(hasAuthToken);
        newsItem.setTitle(R.string.menu_item_news);

        MenuItem balanceItem = navigationMenu.findItem(R.id.nav_item_balance);
        balanceItem.setVisible(onRemindLater());
        balanceItem.setTitle(R.string.menu_item_balance);

        MenuItem enterCodeItem = navigationMenu.findItem(R.id.nav_item_enter_code);
        // Example: with promo codes off and referral codes on, the item shows on the standard
        // server and hides on a custom one.
        enterCodeItem.setVisible(isPromoAllowed || (isReferralAllowed && !isCustomServer));
        enterCodeItem.setTitle(R.string.menu_bottom_item_enter_code);

        MenuItem myCodeItem = navigationMenu.findItem(R.id.nav_item_my_code);
        // Sharing one's own code needs all three: referral rights, an active client and a
        // registered session.
        myCodeItem.setVisible(isReferralAllowed && hasActiveClient && isRegistered);
        myCodeItem.setTitle(R.string.menu_bottom_item_my_code);

        MenuItem infoItem = navigationMenu.findItem(R.id.nav_item_guide);
        infoItem.setTitle(R.string.menu_bottom_item_guide);
        infoItem.setVisible(CacheManager.getInstance().hasOptions());


        MenuItem aboutItem = navigationMenu.findItem(R.id.nav_item_about);
        aboutItem.setVisible(true);
        aboutItem.setTitle(R.string.activity_about_company_title);

        GeoObject city = VirtualServicesManager.getInstance().getSelectedCity();
        if (city != null) {
            // This writes through the cached field; the local cityItem above points to the same
            // menu id.
            this.cityItem.setTitle(city.getName());
        }

        Company vtm = VirtualServicesManager.getInstance().getSelectedProgram();
        if (vtm != null) {
            companyItem.setTitle(vtm.getName());
        }

        String userName = AuthManager.getInstance().getUserName();
        String login = AuthManager.getInstance().getLogin();
        // The two-line title is used with a token and at least one of name or login non-empty;
        // otherwise the anonymous title stays.
        if (hasAuthToken && (!TextUtils.isEmpty(userName) || !TextUtils.isEmpty(login))) {
            userItem.setTitle(userName + "\n" + login);
        } else {
            userItem.setTitle(R.string.menu_top_item_user_anon);
        }

        // Each refresh, including the one on drawer open, restarts the 20-tap countdown.
        loggingClicksLeft = 20;

        // While a crew is being chosen, account and code entry are locked. City and company are
        // also locked unless crew order mode is active.
        if (mode == ScreenMode.SELECT_CREW_ACTIVITY) {
            userItem.setEnabled(false);

            if (enterCodeItem.isVisible()) {
                enterCodeItem.setEnabled(false);
            }

            if (!OrderManager.getInstance().isCrewOrderMode()) {
                this.companyItem.setEnabled(false);

                if (cityItem.isVisible()) {
                    cityItem.setEnabled(false);
                }
            }
        } else if (mode == ScreenMode.MAIN_ACTIVITY) {
            // The token is read again here. With a token, the user item stays enabled only while
            // there are no orders.
            if (!AuthManager.getInstance().hasAuthToken()) {
                userItem.setEnabled(true);
            } else {
                userItem.setEnabled(!OrderManager.getInstance().hasOrders());
            }
        }
    }

    /**
     * Badge text follows the count: 0 hides it, 1 to 99 shows the number, and 100 or more (say
     * 150) shows 99+. A negative count matches no branch and leaves the badge unchanged.
     */
    private void onPositive() {
        String pkey = VirtualServicesManager.getInstance().getSelectedProgramKey();
        long count = MessageRepository.getInstance().getTimeOf(pkey);

        if (count == 0) {
            newsBadge.setVisibility(View.GONE);
        } else if (count > 0 && count < 100) {
            newsBadge.setVisibility(View.VISIBLE);
            newsBadge.setText(String.valueOf(count));
        } else if (count >= 100) {
            newsBadge.setVisibility(View.VISIBLE);
            newsBadge.setText("99+");
        }
    }

    /**
     * Set only after onDone, so selections reach handleMenuItem only once the cached items exist.
     */
    private void setupNavigationListener() {
        navigationView.setNavigationItemSelectedListener(item -> onMenuItemSelected(item));
    }

    /**
     * The hook runs before the drawer opens, and the drawer listener calls it again once opening
     * finishes, so one logo tap can reach an override twice.
     */
    private void onRate() {
        onDrawerOpened();

        //  открываем menu
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Empty hooks for subclasses, called from the drawer listener and from onRate.
     */
    protected void onDrawerOpened() {
    }

    protected void onDrawerClosed() {
    }

    /**
     * Takes effect at the next refreshDrawer, on resume or on drawer opening.
     */
    protected void setMode(ScreenMode mode) {
        this.mode = mode;
    }

    /**
     * Balance is shown only for an active, selected client that allows cashless payment or
     * bonuses.
     */
    private boolean onRemindLater() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return false;
        }
        ClientInfo client = ClientRepository.getInstance().getSelectedClient();
        return client != null && (client.isUseCashless() || client.isCanUseBonus());
    }

    /**
     * Used both for the item's visibility and as a guard before opening bundles history.
     */
    protected boolean isBundlesHistoryAvailable() {
        ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
        return clientInfo != null && clientInfo.isCanUseSpecialTransport();
    }

    /**
     * Null-safe, so it can be called before initMenu without failing.
     */
    protected void closeAllDrawers() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Entry point for subclasses: builds the content and logo first, then the drawer, listener,
     * header and menu items, in that order.
     */
    protected void initMenu(int layoutId) {
        setupContent(layoutId);
        onLoadFailed();
    }
}
