/*
 * Gives callers one shared, lazily created object for reporting events. Nearly every method passes
 * straight through to a single static OrderAnalytics report named in its body, so the body, not
 * the method name, decides what gets recorded. activate starts Metrica and the Facebook logger.
 * logOrderClosed and logOrderSummaryEvent also send a Facebook event through SocialAnalytics.
 */
package ru.zenrenix.taxophone.provider.analytics;

import ru.zenrenix.taxophone.provider.account.model.Customization;
import ru.zenrenix.taxophone.provider.analytics.order.OrderAnalytics;
import ru.zenrenix.taxophone.provider.analytics.social.SocialAnalytics;

public class AnalyticsManager {
    private static AnalyticsManager instance;

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sends reportMenuFavoriteOpen and nothing else; no state is kept between calls.
     */
    public void logDistanceEvent() {
        OrderAnalytics.reportMenuFavoriteOpen();
    }

    public void logOrderIdEvent() {
        OrderAnalytics.reportMenuCityVtmSelectionOpen();
    }

    public void logRouteEvent() {
        OrderAnalytics.reportMenuLanguageSelectionOpen();
    }

    public void logTariffEvent() {
        OrderAnalytics.reportMenuMyReferralCodeOpen();
    }

    public void logPaymentEvent() {
        OrderAnalytics.reportMenuInputReferralCodeOpen();
    }

    public void logDriverAssignedEvent() {
        OrderAnalytics.reportMenuAboutCompanyOpen();
    }

    public void logOrderCancelEvent() {
        OrderAnalytics.reportMenuTariffsOpen();
    }

    public void logOrderFinishEvent() {
        OrderAnalytics.reportMenuGuideOpen();
    }

    public void logRatingEvent() {
        OrderAnalytics.reportMyReferralCodeShow();
    }

    public void logDriverArrivedEvent() {
        OrderAnalytics.reportDiscountShow();
    }

    public void logClientIsComing() {
        OrderAnalytics.clientIsComing();
    }

    public void logAcceleration() {
        OrderAnalytics.accelerateOrderClicked();
    }

    public void logOrderDelayEvent() {
        OrderAnalytics.preScreenWhereClicked();
    }

    public void logCallEvent() {
        OrderAnalytics.preScreenFavoriteClicked();
    }

    public void logMessageEvent() {
        OrderAnalytics.addStopClicked();
    }

    public void logAddressEvent() {
        OrderAnalytics.deleteStopClicked();
    }

    public void logStopEvent() {
        OrderAnalytics.finishOrderClicked();
    }

    public void logPayEvent() {
        OrderAnalytics.paymentConfirmationClicked();
    }

    public void trackFavoriteAddressAdded() {
        OrderAnalytics.addFavoriteAddress();
    }

    public void logFavoritesTabOpened() {
        OrderAnalytics.favoriteAddressTabClicked();
    }

    public void logFavoriteAddressSelected() {
        OrderAnalytics.favoriteAddressClicked();
    }

    public void logDepartureMarkerClick() {
        OrderAnalytics.departureMarkerClicked();
    }

    public void logArrivalMarkerClick() {
        OrderAnalytics.arrivalMarkerClicked();
    }

    public void logStopMarkerClick() {
        OrderAnalytics.stopMarkerClicked();
    }

    public void logTrackListShown() {
        OrderAnalytics.stopScreenEntered();
    }

    public void logAddAddressClicked() {
        OrderAnalytics.stopScreenAddAddressClicked();
    }

    /**
     * The count goes unchanged to reportOrderFinishStarred. There is no range check here, so zero
     * or negative values reach the report as given.
     */
    public void logOrderStateCountEvent(int count) {
        OrderAnalytics.reportOrderFinishStarred(count);
    }

    /**
     * The state string, null included, is passed as is to OrderAnalytics.logNamedOrderEvent.
     */
    public void logNamedOrderEvent(String state) {
        OrderAnalytics.logNamedOrderEvent(state);
    }

    /**
     * Key and value are passed in that order to setCityAndVtm.
     */
    public void logKeyValueEvent(String key, String value) {
        OrderAnalytics.setCityAndVtm(key, value);
    }

    /**
     * The throwable is handed to reportAppError; nothing is rethrown or logged here.
     */
    public void logErrorEvent(Throwable throwable) {
        OrderAnalytics.reportAppError(throwable);
    }

    /**
     * The flag is forwarded to reportCrewGroupSelected.
     */
    public void logBooleanEvent(boolean value) {
        OrderAnalytics.reportCrewGroupSelected(value);
    }

    /**
     * Starts Metrica with the given customization, then creates the Facebook logger. Until this
     * runs, the Facebook events sent by logOrderClosed and logOrderSummaryEvent are dropped,
     * because the logger is still null.
     */
    public void activate(Customization customization) {
        OrderAnalytics.activateMetrica(customization);
        SocialAnalytics.initFacebook();
    }

    public void logAddressesEditConfirmed() {
        OrderAnalytics.stopScreenDoneButtonClicked();
    }

    public void logRemoveStop() {
        OrderAnalytics.stopScreenActionPerformed();
    }

    public void logDeclineEvent() {
        OrderAnalytics.stopScreenAddressMoved();
    }

    public void logTimeoutEvent() {
        OrderAnalytics.orderRouteClicked();
    }

    /**
     * Sends OrderAnalytics.logDriverStateEvent. The OrderAnalytics method called
     * logDriverLocationEvent is reached through logMapTabOpened instead.
     */
    public void logDriverLocationEvent() {
        OrderAnalytics.logDriverStateEvent();
    }

    public void logRateAppAction(String state) {
        OrderAnalytics.reportRateAppDialog(state);
    }

    /**
     * isShown is forwarded to reportPaymentMethodChanged.
     */
    public void logOrderSearchEvent(boolean isShown) {
        OrderAnalytics.reportPaymentMethodChanged(isShown);
    }

    public void logMapTabOpened() {
        OrderAnalytics.logDriverLocationEvent();
    }

    /**
     * The value is passed to reportShareReferralCode.
     */
    public void logCustomEvent(String value) {
        OrderAnalytics.reportShareReferralCode(value);
    }

    public void logOrderStatusEvent() {
        OrderAnalytics.reportAddressSource();
    }

    public void logOrderDetailsEvent() {
        OrderAnalytics.reportAddressDestination();
    }

    public void logTrackListClosed() {
        OrderAnalytics.reportOrderDetailsStopsChanged();
    }

    public void logWaitEvent() {
        OrderAnalytics.reportOrderDetailsTimeChanged();
    }

    public void logCrewTypeSelected() {
        OrderAnalytics.reportCrewGroupOpened();
    }

    public void logCancelReasonEvent() {
        OrderAnalytics.reportOrderDetailsRequirementsChanged();
    }

    public void logStartTripEvent() {
        OrderAnalytics.reportCrewSelectCrewSelect();
    }

    public void logEndTripEvent() {
        OrderAnalytics.reportCrewSelectInList();
    }

    public void logPickupEvent() {
        OrderAnalytics.reportCrewAutoselect();
    }

    public void logFinishedStateEvent() {
        OrderAnalytics.reportOrderProcessingStateChanged();
    }

    /**
     * Reports processing finished to OrderAnalytics first. Then it sends a Facebook
     * OrderProcessing_State_Changed event whose order_state is finished.
     */
    public void logOrderClosed() {
        OrderAnalytics.reportOrderProcessingFinished();
        SocialAnalytics.logOrderFinished();
    }

    /**
     * Sends reportOrderCreated, then the Facebook Order_Create event. The Facebook event is
     * skipped inside FacebookAnalytics when the SDK or the logger is not ready.
     */
    public void logOrderSummaryEvent() {
        OrderAnalytics.reportOrderCreated();
        SocialAnalytics.logOrderCreated();
    }

    /**
     * Only OrderAnalytics records the cancellation; no Facebook event is sent.
     */
    public void logOrderCancelled() {
        OrderAnalytics.reportOrderCanceled();
    }

    public void logDriverStatusEvent() {
        OrderAnalytics.reportOrderAborted();
    }

    public void logPaymentSucceeded() {
        OrderAnalytics.reportPaymentCompletion();
    }

    public void logOrderPaid() {
        OrderAnalytics.reportPartnerOrderFinished();
    }

    /**
     * Sends reportAddDriverToBlackList.
     */
    public void logTripStartEvent() {
        OrderAnalytics.reportAddDriverToBlackList();
    }

    public void logTripEndEvent() {
        OrderAnalytics.reportAddDriverToFavoriteList();
    }

    public void logMapEvent() {
        OrderAnalytics.reportPaymentDistributeShow();
    }

    public void logSearchEvent() {
        OrderAnalytics.reportPaymentMethodShow();
    }

    public void logSettingsEvent() {
        OrderAnalytics.reportMenuHistoryOpen();
    }

    public void logSyncEvent() {
        OrderAnalytics.reportMenuBalanceInfoOpen();
    }

    /**
     * Sends reportMenuNewsOpen.
     */
    public void logSpeedEvent() {
        OrderAnalytics.reportMenuNewsOpen();
    }
}
