/*
 * Forwards app, menu, order and payment events to AnalyticsEvents, and Metrica setup calls to
 * MetricaActivator, through static methods. Most methods pass the call on with no arguments. The
 * richer ones first read context from singletons: the selected program and city from
 * VirtualServicesManager, the selected crew type from SelectionManager, the draft or active order
 * from OrderManager, and the price session state. Null context becomes an empty string, "new" or a
 * skipped event. No state is kept here, so each value is read at call time and depends on what
 * those singletons hold at that moment.
 */
package ru.zenrenix.taxophone.provider.analytics.order;

import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.account.model.Customization;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.provider.analytics2.AnalyticsEvents;
import ru.zenrenix.taxophone.provider.analytics2.MetricaActivator;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.session.SessionManager;

/**
 * Has no fields and only static methods, so callers use it without an instance.
 */
public class OrderAnalytics {
    /**
     * This and every method down to stopScreenDoneButtonClicked calls the AnalyticsEvents method
     * of the same name with no arguments and reads no app state, so these can be called in any
     * order.
     */
    public static void reportMenuCityVtmSelectionOpen() {
        AnalyticsEvents.reportMenuCityVtmSelectionOpen();
    }

    public static void reportMenuLanguageSelectionOpen() {
        AnalyticsEvents.reportMenuLanguageSelectionOpen();
    }

    public static void reportMenuMyReferralCodeOpen() {
        AnalyticsEvents.reportMenuMyReferralCodeOpen();
    }

    public static void reportMenuAboutCompanyOpen() {
        AnalyticsEvents.reportMenuAboutCompanyOpen();
    }

    public static void reportMenuTariffsOpen() {
        AnalyticsEvents.reportMenuTariffsOpen();
    }

    public static void reportMenuGuideOpen() {
        AnalyticsEvents.reportMenuGuideOpen();
    }

    public static void reportMenuInputReferralCodeOpen() {
        AnalyticsEvents.reportMenuInputReferralCodeOpen();
    }

    public static void reportMyReferralCodeShow() {
        AnalyticsEvents.reportMyReferralCodeShow();
    }

    public static void reportDiscountShow() {
        AnalyticsEvents.reportDiscountShow();
    }

    public static void clientIsComing() {
        AnalyticsEvents.clientIsComing();
    }

    public static void accelerateOrderClicked() {
        AnalyticsEvents.accelerateOrderClicked();
    }

    public static void preScreenWhereClicked() {
        AnalyticsEvents.preScreenWhereClicked();
    }

    public static void preScreenFavoriteClicked() {
        AnalyticsEvents.preScreenFavoriteClicked();
    }

    public static void addStopClicked() {
        AnalyticsEvents.addStopClicked();
    }

    public static void deleteStopClicked() {
        AnalyticsEvents.deleteStopClicked();
    }

    public static void finishOrderClicked() {
        AnalyticsEvents.finishOrderClicked();
    }

    public static void paymentConfirmationClicked() {
        AnalyticsEvents.paymentConfirmationClicked();
    }

    public static void addFavoriteAddress() {
        AnalyticsEvents.addFavoriteAddress();
    }

    public static void favoriteAddressTabClicked() {
        AnalyticsEvents.favoriteAddressTabClicked();
    }

    public static void favoriteAddressClicked() {
        AnalyticsEvents.favoriteAddressClicked();
    }

    public static void departureMarkerClicked() {
        AnalyticsEvents.departureMarkerClicked();
    }

    public static void arrivalMarkerClicked() {
        AnalyticsEvents.arrivalMarkerClicked();
    }

    public static void stopMarkerClicked() {
        AnalyticsEvents.stopMarkerClicked();
    }

    public static void stopScreenEntered() {
        AnalyticsEvents.stopScreenEntered();
    }

    public static void stopScreenAddAddressClicked() {
        AnalyticsEvents.stopScreenAddAddressClicked();
    }

    public static void stopScreenDoneButtonClicked() {
        AnalyticsEvents.stopScreenDoneButtonClicked();
    }

    /**
     * Sends an app-start event with the selected program's title and the selected city's name.
     * Either falls back to an empty string when nothing is selected, so the event is always sent.
     */
    public static void logDriverStateEvent() {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        String programTitle = company != null ? company.getTitle() : "";
        GeoObject geoObject = VirtualServicesManager.getInstance().getSelectedCity();
        String city = geoObject != null ? geoObject.getName() : "";
        AnalyticsEvents.reportAppStart(programTitle, city);
    }

    /**
     * The rating is passed through unchanged as the last argument. Program title, city name and
     * crew type name fall back to empty strings. Every price value calls getState() again and uses
     * the result without a null check, so that state must be present throughout the call.
     */
    public static void reportOrderFinishStarred(int rating) {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        String programId = company != null ? company.getTitle() : "";
        GeoObject geoObject = VirtualServicesManager.getInstance().getSelectedCity();
        String cityId = geoObject != null ? geoObject.getName() : "";
        CrewType crewType = SelectionManager.getInstance().getSelected();
        String crewGroupId = crewType != null ? crewType.getName() : "";
        // Each flag is the negation of a price state check: a state whose isStale() returns false
        // gives hasSmoker true, and likewise isDirty() for hasLug and isCompleted() for
        // hasAnimals.
        boolean hasSmoker = !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isStale();
        boolean hasLug = !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isDirty();
        boolean hasAnimals = !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isCompleted();

        // The argument order interleaves amounts and flags: card part, paid amount, cash part,
        // hasSmoker, cashless part, city, hasLug, hasAnimals, crew type, rating. Any change must
        // follow the AnalyticsEvents signature position by position.
        AnalyticsEvents.reportOrderFinishStarred(
                programId,
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getCardPart(),
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getPaidAmount(),
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getCashPart(),
                hasSmoker,
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getCashlessPart(),
                cityId,
                hasLug,
                hasAnimals,
                crewGroupId,
                rating
        );
    }

    /**
     * Passes the given state string unchanged to reportSetCrewClicked.
     */
    public static void logNamedOrderEvent(String state) {
        AnalyticsEvents.reportSetCrewClicked(state);
    }

    /**
     * Hands the key and value straight to MetricaActivator without checking them.
     */
    public static void setCityAndVtm(String key, String value) {
        MetricaActivator.setCityAndVtm(key, value);
    }

    public static void reportAppError(Throwable throwable) {
        AnalyticsEvents.reportAppError(throwable);
    }

    /**
     * Activation is left entirely to MetricaActivator, which receives the customization as given.
     */
    public static void activateMetrica(Customization customization) {
        MetricaActivator.activate(customization);
    }

    /**
     * Sends nothing when no crew type is selected. Otherwise the flag goes with the selected
     * type's name.
     */
    public static void reportCrewGroupSelected(boolean value) {
        CrewType crewType = SelectionManager.getInstance().getSelected();
        if(crewType != null) {
            AnalyticsEvents.reportCrewGroupSelected(value, crewType.getName());
        }
    }

    /**
     * Forwards to stopScreenRemoveButtonClicked with no arguments.
     */
    public static void stopScreenActionPerformed() {
        AnalyticsEvents.stopScreenRemoveButtonClicked();
    }

    public static void stopScreenAddressMoved() {
        AnalyticsEvents.stopScreenAddressMoved();
    }

    public static void orderRouteClicked() {
        AnalyticsEvents.orderRouteClicked();
    }

    /**
     * True only when the session reports both first run and authorized. reportOrderCreated turns
     * it into 1 or 0.
     */
    private static boolean isGpsAndTrackingEnabled() {
        return SessionManager.getInstance().isFirstRun() && SessionManager.getInstance().isAuthorized();
    }

    /**
     * Turns the driver session's geocoder type into a short label for address events. A constant
     * outside the six listed cases keeps "unrecognized". A null type would make the switch throw
     * NullPointerException.
     */
    private static String getProviderName() {
        String providerName = "unrecognized";

        switch (DriverSession.getInstance().getGeocoderType()) {
            case GOOGLE:
                providerName = "google";
                break;
            case YANDEX:
                providerName = "yandex";
                break;
            case DOUBLE_GIS:
                providerName = "2gis";
                break;
            case TM_GEO_SERVICE:
                providerName = "tmgeoservice";
                break;
            case TAXI_MASTER:
                providerName = "tm";
                break;
            case LOCAL:
                providerName = "local_db";
                break;
        }
        return providerName;
    }

    /**
     * Forwards to addressSearchMapOpened and reads no state.
     */
    public static void logDriverLocationEvent() {
        AnalyticsEvents.addressSearchMapOpened();
    }

    public static void reportRateAppDialog(String name) {
        AnalyticsEvents.reportRateAppDialog(name);
    }

    /**
     * The second flag is true only when the order list exists and has at least one entry. A null
     * list and an empty list both give false.
     */
    public static void reportPaymentMethodChanged(boolean value) {
        List<Order> orders = OrderManager.getInstance().getOrders();
        AnalyticsEvents.reportPaymentMethodChanged(value, orders != null && !orders.isEmpty());
    }

    /**
     * Reports where the departure address (the draft's first stop) came from, together with the
     * geocoder label. Returns without sending when there is no selected draft or it has no first
     * stop.
     */
    public static void reportAddressSource() {
        DraftOrder order = OrderManager.getInstance().getSelection();
        AddressBeforeCreating address = order != null ? order.getFirstStop() : null;
        if (address == null) {
            return;
        }

        String type = address.getSource();

        // TextUtils.isEmpty treats both null and "" as empty, so either entrance value gives
        // false.
        boolean hasPorch = !TextUtils.isEmpty(address.getEntrance());
        AnalyticsEvents.reportAddressSource(
                getProviderName(),
                type,
                hasPorch
        );
    }

    public static void reportShareReferralCode(String name) {
        AnalyticsEvents.reportShareReferralCode(name);
    }

    /**
     * Mirrors reportAddressSource, but reads the draft's last stop and sends no entrance flag.
     */
    public static void reportAddressDestination() {
        DraftOrder order = OrderManager.getInstance().getSelection();
        AddressBeforeCreating address = order != null ? order.getLastStop() : null;
        if (address == null) {
            return;
        }
        String type = address.getSource();
        AnalyticsEvents.reportAddressDestination(
                getProviderName(),
                type
        );
    }

    /**
     * Reports only when the draft has more than two stops. For example, a total of 3 sends the
     * event and a total of 2 sends nothing. Without a selected draft nothing is sent.
     */
    public static void reportOrderDetailsStopsChanged() {
        DraftOrder order = OrderManager.getInstance().getSelection();
        if (order == null) {
            return;
        }

        boolean addressChanged = order.getStopTotal() > 2;
        if (addressChanged) {
            AnalyticsEvents.reportOrderDetailsStopsChanged();
        }
    }

    public static void reportOrderDetailsTimeChanged() {
        AnalyticsEvents.reportOrderDetailsTimeChanged();
    }

    public static void reportCrewGroupOpened() {
        AnalyticsEvents.reportCrewGroupOpened();
    }

    public static void reportOrderDetailsRequirementsChanged() {
        AnalyticsEvents.reportOrderDetailsRequirementsChanged();
    }

    public static void reportCrewSelectCrewSelect() {
        AnalyticsEvents.reportCrewSelectCrewSelect();
    }

    public static void reportCrewSelectInList() {
        AnalyticsEvents.reportCrewSelectInList();
    }

    public static void reportCrewAutoselect() {
        AnalyticsEvents.reportCrewAutoselect();
    }

    /**
     * With no active order the state is "new". "finished" is dropped here because
     * reportOrderProcessingFinished sends that value. A null state key does not equal "finished",
     * so it is forwarded.
     */
    public static void reportOrderProcessingStateChanged() {
        Order activeOrder = OrderManager.getInstance().getOrder();
        String state = activeOrder != null ? activeOrder.getStateKey() : "new";
        if ("finished".equals(state)) {
            return;
        }

        AnalyticsEvents.reportOrderProcessingStateChanged(state);
    }
    /**
     * Sends the fixed "finished" state whatever the active order holds. It is the only path from
     * this class that reports that value.
     */
    public static void reportOrderProcessingFinished() {
        AnalyticsEvents.reportOrderProcessingStateChanged(
                "finished"
        );
    }
    /**
     * Sends nothing without a selected draft. Booleans are sent as 1 or 0, and the positions of
     * the nine arguments must match AnalyticsEvents.reportOrderCreated.
     */
    public static void reportOrderCreated() {
        DraftOrder order = OrderManager.getInstance().getSelection();
        if (order == null) {
            return;
        }

        // Sent as 1 when the draft's isPreorderInfo() returns false, and 0 when it returns true.
        boolean isBlocked = !order.isPreorderInfo();
        int stopTotal = order.getStopTotal();
        // Holds a count, not a flag: a current crew list of 3 entries sends 3.
        int hasCrewGroups = CrewRepository.getInstance().getCurrentCrew().size();
        boolean isCrewGroupSelected = SelectionManager.getInstance().getSelected() != null;
        // Set when the draft has a non-empty safe id. Null or "" gives 0.
        boolean isSafeOrderEnabled = !TextUtils.isEmpty(order.getSafeId());
        AnalyticsEvents.reportOrderCreated(
                isBlocked ? 1 : 0,
                stopTotal,
                hasCrewGroups,
                isCrewGroupSelected ? 1 : 0,
                isSafeOrderEnabled ? 1 : 0,
                SessionManager.getInstance().hasStoredCredentials() ? 1 : 0,
                "",
                isGpsAndTrackingEnabled() ? 1 : 0,
                ""
        );
    }

    /**
     * Sends the active order's state key, or "new" when there is none. Unlike
     * reportOrderProcessingStateChanged, "finished" is not filtered out.
     */
    public static void reportOrderCanceled() {
        Order order = OrderManager.getInstance().getOrder();
        AnalyticsEvents.reportOrderCanceled(order != null ? order.getStateKey() : "new");

    }

    public static void reportOrderAborted() {
        AnalyticsEvents.reportOrderAborted();
    }

    /**
     * Gathers the same program, city, crew type, flag and amount values as
     * reportOrderFinishStarred, with the same fallbacks, but sends no rating.
     */
    public static void reportPaymentCompletion() {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        String programId = company != null ? company.getTitle() : "";
        GeoObject geoObject = VirtualServicesManager.getInstance().getSelectedCity();
        String cityId = geoObject != null ? geoObject.getName() : "";
        CrewType crewType = SelectionManager.getInstance().getSelected();
        String crewGroupId = crewType != null ? crewType.getName() : "";

        // Same negations as in reportOrderFinishStarred: each flag is true when the matching state
        // check returns false.
        boolean hasSmoker = !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isStale();
        boolean hasLug = !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isDirty();
        boolean hasAnimals = !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isCompleted();

        AnalyticsEvents.reportPaymentCompletion(
                programId,
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getCardPart(),
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getPaidAmount(),
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getCashPart(),
                hasSmoker,
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getCashlessPart(),
                cityId,
                hasLug,
                hasAnimals,
                crewGroupId
        );
    }
        /**
         * Returns early when the last login is null or empty. Otherwise the login is added as the
         * last argument, after the crew type name.
         */
        public static void reportPartnerOrderFinished() {
        String id = SessionManager.getInstance().getLastLogin();
        if (TextUtils.isEmpty(id)) {
            return;
        }

        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        String programId = company != null ? company.getTitle() : "";
        GeoObject geoObject = VirtualServicesManager.getInstance().getSelectedCity();
        String cityId = geoObject != null ? geoObject.getName() : "";
        CrewType crewType = SelectionManager.getInstance().getSelected();
        String crewGroupId = crewType != null ? crewType.getName() : "";

        // Built exactly as in reportPaymentCompletion, so the three report methods stay consistent
        // only if all of them are changed together.
        boolean hasSmoker = !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isStale();
        boolean hasLug = !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isDirty();
        boolean hasAnimals = !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isCompleted();
        // The argument order is the same as in reportPaymentCompletion, with the login added at
        // the end.
        AnalyticsEvents.reportPartnerOrderFinished(
                programId,
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getCardPart(),
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getPaidAmount(),
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getCashPart(),
                hasSmoker,
                ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().getCashlessPart(),
                cityId,
                hasLug,
                hasAnimals,
                crewGroupId,
                id
        );
    }

    public static void reportAddDriverToBlackList() {
        AnalyticsEvents.reportAddDriverToBlackList();
    }

    public static void reportAddDriverToFavoriteList() {
        AnalyticsEvents.reportAddDriverToFavoriteList();
    }

    public static void reportPaymentDistributeShow() {
        AnalyticsEvents.reportPaymentDistributeShow();
    }

    public static void reportPaymentMethodShow() {
        AnalyticsEvents.reportPaymentMethodShow();
    }

    public static void reportMenuHistoryOpen() {
        AnalyticsEvents.reportMenuHistoryOpen();
    }

    public static void reportMenuBalanceInfoOpen() {
        AnalyticsEvents.reportMenuBalanceInfoOpen();
    }

    public static void reportMenuNewsOpen() {
        AnalyticsEvents.reportMenuNewsOpen();
    }

    public static void reportMenuFavoriteOpen() {
        AnalyticsEvents.reportMenuFavoriteOpen();
    }
}
