package ru.zenrenix.taxophone.provider.session;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.reactivex.Single;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.referral.ReferralLinkHandler;
import ru.zenrenix.taxophone.provider.referral.ReferralLoader;
import ru.zenrenix.taxophone.provider.referral.ReferralShowChecker;
import ru.zenrenix.taxophone.provider.referral.data.ReferralPrefs;
import ru.zenrenix.taxophone.provider.referral.data.ReferralProfile;
import ru.zenrenix.taxophone.provider.referral.data.ReferralTexts;
import ru.zenrenix.taxophone.provider.session2.ProviderSession;
import ru.zenrenix.taxophone.provider.session2.ProviderState;

public class SessionManager {

    private static SessionManager instance;
    private ReferralLinkHandler linkHandler;
    private ReferralLoader repository;
    private ReferralShowChecker stateHolder;
    private boolean authorized;

    private SessionManager() {
        linkHandler = new ReferralLinkHandler();
        repository = new ReferralLoader();
        stateHolder = new ReferralShowChecker();
    }

    private void clearUserData() {
        ProviderState.clearInstance();
        ReferralPrefs.clearLinkType();
        OrderManager.getInstance()
                .setLastOrderSnapshot((AddressBeforeCreating) null);
    }

    private void clearToken() {
        ReferralPrefs.setPromoCode("");
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    public void logout() {
        getInstance().clearUserData();
        getInstance().clearToken();
    }

    public boolean hasSession() {
        return ReferralPrefs.needToShowRateApp();
    }

    public void clearCache() {
        ReferralPrefs.dismissRateAppDialog();
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public Single<String> requestToken(String lastLogin) {
        return repository.loadReferral(lastLogin);
    }

    public String resolveLink(Context context) {
        return linkHandler.getWrongVtmMessage(context);
    }

    public void saveTimestamp(long datum) {
        ReferralPrefs.setLastSharedDate(datum);
    }

    public void handleIntent(Intent intent) {
        ReferralPrefs.setOpenedFromLink(false);
        if (intent == null) return;
        boolean shouldHandle = Intent.ACTION_VIEW.equals(intent.getAction());
        if (shouldHandle) {
            linkHandler.handleIntent(intent);
        }
    }

    public void setAutoLogin(boolean scanFromPush) {
        ReferralPrefs.setShownByPush(scanFromPush);
    }

    public void saveToken(String token) {
        ReferralPrefs.setSharedCode(token);
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean hasActiveOrder() {
        Order order = OrderManager.getInstance().getOrder();
        String taskId = order != null ? String.valueOf(order.getId()) : "";
        return stateHolder.shouldShow(taskId);
    }

    public void resetLinks() {
        linkHandler.applyPendingLink();
    }

    public String getLink() {
        return linkHandler.getReferralStatus();
    }

    public String getUserToken() {
        return ReferralPrefs.getInvitePromoCode();
    }

    public String getName() {
        return ReferralProfile.getName();
    }

    public boolean isFirstRun() {
        return ReferralPrefs.hasInvitePromoCode();
    }

    public boolean isCustomServer() {
        return ReferralProfile.isActive();
    }

    public void saveInvitePromoCode() {
        String promoCode = ReferralProfile.getName();
        if (!TextUtils.isEmpty(promoCode)) {
            ReferralPrefs.setInvitePromoCode(promoCode);
        }
    }

    public String getStoredId() {
        return ReferralPrefs.getSharedCode();
    }

    public boolean isRegistered() {
        return ReferralPrefs.hasSharedCode();
    }

    public void applyDefaultServer() {
        ReferralPrefs.setSharedCode(ReferralProfile.getPhone());
    }

    public String getAppKey() {
        return ReferralTexts.getReferralMessage();
    }

    public String getAppId() {
        return ReferralTexts.getReferrerMessage();
    }

    public boolean canAccessApp() {
        boolean referralEnabled = ReferralTexts.isReferralEnabled();
        if (ClientRepository.getInstance().hasActiveClient()) {
            return referralEnabled && ClientRepository.getInstance().getSelectedClient().isCanUseReferralCodes();
        }
        return referralEnabled;
    }

    public String buildRequestUrl() {
        String token = getStoredId();
        String programKey = VirtualServicesManager.getInstance().getSelectedProgramKey();
        return token != null ? ReferralTexts.getShareMessage(token, programKey) : "";
    }

    public boolean isRegisteredDevice() {
        return ReferralPrefs.wasOpenedFromLink();
    }

    public void incrementOrdersCounter() {
        ReferralPrefs.incrementOrdersCounter();
    }

    public ProviderSession getProfileState() {
        return ProviderSession.getInstance();
    }

    public boolean isProfileReady() {
        return ProviderSession.hasInstance();
    }

    public ProviderState getCacheState() {
        return ProviderState.getInstance();
    }

    public boolean isCacheReady() {
        return ProviderState.hasInstance();
    }

    public String getLastLogin() {
        return ReferralPrefs.getLinkType();
    }

    public String getRefreshToken() {
        return ReferralPrefs.getPromoCode();
    }

    public boolean hasStoredCredentials() {
        return ReferralPrefs.hasPromoCode();
    }

    public String getDeviceName() {
        return ReferralTexts.getInstructions();
    }
}
