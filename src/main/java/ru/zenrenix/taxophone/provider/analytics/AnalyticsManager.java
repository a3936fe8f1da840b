package ru.zenrenix.taxophone.provider.analytics;

import ru.zenrenix.taxophone.provider.account.model.Customization;
import ru.zenrenix.taxophone.provider.analytics.order.OrderAnalytics;
import ru.zenrenix.taxophone.provider.analytics.social.SocialAnalytics;

public class AnalyticsManager {
    private static AnalyticsManager instance;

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

    public void logSpeedEvent() {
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

    public void logOrderStartEvent() {
        OrderAnalytics.clientIsComing();
    }

    public void logPassengerBoardEvent() {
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

    public void logPaymentConfirmationEvent() {
        OrderAnalytics.paymentConfirmationClicked();
    }

    public void logLocationEvent() {
        OrderAnalytics.addFavoriteAddress();
    }

    public void logDestinationEvent() {
        OrderAnalytics.favoriteAddressTabClicked();
    }

    public void logSurchargeEvent() {
        OrderAnalytics.favoriteAddressClicked();
    }

    public void logOptionEvent() {
        OrderAnalytics.departureMarkerClicked();
    }

    public void logRequestEvent() {
        OrderAnalytics.arrivalMarkerClicked();
    }

    public void logConfirmEvent() {
        OrderAnalytics.stopMarkerClicked();
    }

    public void logResponseEvent() {
        OrderAnalytics.stopScreenEntered();
    }

    public void logFareEvent() {
        OrderAnalytics.stopScreenAddAddressClicked();
    }

    public void logOrderStateCountEvent(int count) {
        OrderAnalytics.reportOrderFinishStarred(count);
    }

    public void logNamedOrderEvent(String state) {
        OrderAnalytics.logNamedOrderEvent(state);
    }

    public void logKeyValueEvent(String key, String value) {
        OrderAnalytics.setCityAndVtm(key, value);
    }

    public void logErrorEvent(Throwable throwable) {
        OrderAnalytics.reportAppError(throwable);
    }

    public void logBooleanEvent(boolean value) {
        OrderAnalytics.reportCrewGroupSelected(value);
    }

    public void activate(Customization customization) {
        OrderAnalytics.activateMetrica(customization);
        SocialAnalytics.initFacebook();
    }

    public void logNoteEvent() {
        OrderAnalytics.stopScreenDoneButtonClicked();
    }

    public void logAcceptEvent() {
        OrderAnalytics.stopScreenActionPerformed();
    }

    public void logDeclineEvent() {
        OrderAnalytics.stopScreenAddressMoved();
    }

    public void logTimeoutEvent() {
        OrderAnalytics.orderRouteClicked();
    }

    public void logDriverStateEvent() {
        OrderAnalytics.logDriverStateEvent();
    }

    public void logNamedEvent(String state) {
        OrderAnalytics.reportRateAppDialog(state);
    }

    public void logOrderSearchEvent(boolean isShown) {
        OrderAnalytics.reportPaymentMethodChanged(isShown);
    }

    public void logDriverPositionEvent() {
        OrderAnalytics.logDriverLocationEvent();
    }

    public void logCustomEvent(String value) {
        OrderAnalytics.reportShareReferralCode(value);
    }

    public void logOrderStatusEvent() {
        OrderAnalytics.reportAddressSource();
    }

    public void logOrderDetailsEvent() {
        OrderAnalytics.reportAddressDestination();
    }

    public void logLongOrderEvent() {
        OrderAnalytics.reportOrderDetailsStopsChanged();
    }

    public void logWaitEvent() {
        OrderAnalytics.reportOrderDetailsTimeChanged();
    }

    public void logArrivalEvent() {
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

    public void logFinishedEvent() {
        OrderAnalytics.reportOrderProcessingFinished();
        SocialAnalytics.logOrderFinished();
    }

    public void logOrderSummaryEvent() {
        OrderAnalytics.reportOrderCreated();
        SocialAnalytics.logOrderCreated();
    }

    public void logOrderStateEvent() {
        OrderAnalytics.reportOrderCanceled();
    }

    public void logDriverStatusEvent() {
        OrderAnalytics.reportOrderAborted();
    }

    public void logSessionEvent() {
        OrderAnalytics.reportPaymentCompletion();
    }

    public void logOrderUserEvent() {
        OrderAnalytics.reportPartnerOrderFinished();
    }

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

    public void logNewsEvent() {
        OrderAnalytics.reportMenuNewsOpen();
    }
}
