/*
 * Sends app analytics to YandexMetrica through static methods that callers invoke at the matching
 * user action or order step. Each public method either hands a fixed event name from Names to
 * sendSimpleEvent, or fills a fresh HashMap keyed by ConstraintsNames and hands it to sendEvent;
 * reportAppError goes through reportError instead. All three senders first check
 * MetricaContext.isEnabled, so nothing is reported while it is off. When it is on, the two event
 * senders attach MetricaContext's shared params. Only reportOrderCreated reads other app state,
 * asking the order and auth singletons whether the phone to dial differs from the login.
 */
package ru.zenrenix.taxophone.provider.analytics2;

import android.text.TextUtils;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.provider.analytics.state.MetricaContext;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;

/**
 * Has no fields and only static methods; the string values in Names and ConstraintsNames are
 * exactly what YandexMetrica receives, so editing a value changes the reported event name or
 * attribute key.
 */
public class AnalyticsEvents {

    /**
     * Like every no-argument report method here, this sends the event with MetricaContext's shared
     * params as its only attributes.
     */
    public static void clientIsComing() {
        sendSimpleEvent(Names.CLIENT_IS_COMING_CLICKED);
    }

    public static void accelerateOrderClicked() {
        sendSimpleEvent(Names.ACCELERATE_ORDER_CLICKED);
    }

    public static void preScreenWhereClicked() {
        sendSimpleEvent(Names.PRE_SCREEN_WHERE_CLICKED);
    }

    public static void preScreenFavoriteClicked() {
        sendSimpleEvent(Names.PRE_SCREEN_FAVORITE_CLICKED);
    }

    public static void addStopClicked() {
        sendSimpleEvent(Names.ADD_STOP_CLICKED);
    }

    public static void deleteStopClicked() {
        sendSimpleEvent(Names.DELETE_STOP_CLICKED);
    }

    public static void finishOrderClicked() {
        sendSimpleEvent(Names.FINISH_ORDER_CLICKED);
    }

    public static void paymentConfirmationClicked() {
        sendSimpleEvent(Names.PAYMENT_CONFIRMATION_CLICKED);
    }

    public static void addFavoriteAddress() {
        sendSimpleEvent(Names.ADD_FAVORITE_ADDRESS);
    }

    public static void favoriteAddressTabClicked() {
        sendSimpleEvent(Names.FAVORITE_ADDRESS_TAB_CLICKED);
    }

    public static void favoriteAddressClicked() {
        sendSimpleEvent(Names.FAVORITE_ADDRESS_CLICKED);
    }

    public static void departureMarkerClicked() {
        sendSimpleEvent(Names.DEPARTURE_MARKER_CLICKED);
    }

    public static void arrivalMarkerClicked() {
        sendSimpleEvent(Names.ARRIVAL_MARKER_CLICKED);
    }

    public static void stopMarkerClicked() {
        sendSimpleEvent(Names.STOP_MARKER_CLICKED);
    }

    public static void stopScreenEntered() {
        sendSimpleEvent(Names.STOP_SCREEN_ENTERED);
    }

    public static void stopScreenAddAddressClicked() {
        sendSimpleEvent(Names.STOP_SCREEN_ADD_ADDRESS_CLICKED);
    }

    public static void stopScreenDoneButtonClicked() {
        sendSimpleEvent(Names.STOP_SCREEN_DONE_BUTTON_CLICKED);
    }

    public static void stopScreenRemoveButtonClicked() {
        sendSimpleEvent(Names.STOP_SCREEN_REMOVE_BUTTON_CLICKED);
    }

    public static void stopScreenAddressMoved() {
        sendSimpleEvent(Names.STOP_SCREEN_ADDRESS_MOVED);
    }

    /**
     * Route clicks have their own event, separate from the departure, arrival and stop marker
     * events above.
     */
    public static void orderRouteClicked() {
        sendSimpleEvent(Names.ORDER_ROUTE_CLICKED);
    }

    // 1 when the order's value differs from the logged-in user's login, else 0
    private static int getFriendNumberUsed() {
        // Both values are read when reportOrderCreated runs, so the flag reflects whatever order
        // and login the singletons hold at that moment.
        String phoneToDial = OrderManager.getInstance().getPhoneToDial();
        String login = AuthManager.getInstance().getLogin();
        // TextUtils.isEmpty covers both null and empty, so a missing phone or a missing login
        // gives 0 instead of throwing.
        if (!TextUtils.isEmpty(phoneToDial) && !TextUtils.isEmpty(login)) {
            // Case is ignored, so two values that differ only in letter case give 0; any other
            // difference, such as a leading plus on one side only, gives 1.
            if (!phoneToDial.equalsIgnoreCase(login)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Another parameterless event, sent through sendSimpleEvent even though it is declared after
     * the private helper.
     */
    public static void addressSearchMapOpened() {
        sendSimpleEvent(Names.ADDRESS_SEARCH_MAP_OPENED);
    }

    /**
     * The five order-shape values are always sent as ints supplied by the caller; the promo and
     * referral pairs are optional, and friend_number_used is derived here rather than passed in.
     */
    public static void reportOrderCreated(int isTimeNow, int addressesCount, int requirementsCount,
                                          int isCrewGroupSet, int isCommentSet, int promoCodeUsed,
                                          String promoCodeValue, int referralCodeUsed,
                                          String referralCodeValue) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.IS_TIME_NOW, isTimeNow);
        params.put(ConstraintsNames.ADDRESSES_COUNT, addressesCount);
        params.put(ConstraintsNames.REQUIREMENTS_COUNT, requirementsCount);
        params.put(ConstraintsNames.IS_CREW_GROUP_SET, isCrewGroupSet);
        params.put(ConstraintsNames.IS_COMMENT_SET, isCommentSet);
        // The promo pair goes in only for a nonzero flag: promoCodeUsed=0 with promoCodeValue "A1"
        // sends neither key, while promoCodeUsed=1 sends both, even when the value is null, which
        // HashMap accepts.
        if (promoCodeUsed != 0) {
            params.put(ConstraintsNames.PROMO_CODE_USED, promoCodeUsed);
            params.put(ConstraintsNames.PROMO_CODE_VALUE, promoCodeValue);
        }
        // Same rule as the promo pair; any nonzero referralCodeUsed adds both referral keys.
        if (referralCodeUsed != 0) {
            params.put(ConstraintsNames.REFERRAL_CODE_USED, referralCodeUsed);
            params.put(ConstraintsNames.REFERRAL_CODE_VALUE, referralCodeValue);
        }
        // Unlike the other keys, this one comes from live order and auth state via
        // getFriendNumberUsed.
        params.put(ConstraintsNames.FRIEND_NUMBER_USED, getFriendNumberUsed());
        // sendEvent merges MetricaContext's params after these, so a shared param with the same
        // key would replace the value put here.
        sendEvent(Names.ORDER_CREATE, params);
    }

    /**
     * Shares the order_state key with reportOrderCanceled; only the event name tells the two
     * apart.
     */
    public static void reportOrderProcessingStateChanged(String orderState) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.ORDER_STATE, orderState);
        sendEvent(Names.ORDER_PROCESSING_STATE_CHANGED, params);
    }

    /**
     * Sums and flags are stored as Double and Boolean objects, not strings; this method,
     * reportOrderFinishStarred and reportPartnerOrderFinished each repeat the same ten puts, so a
     * new payment key has to be added in all three.
     */
    public static void reportPaymentCompletion(String vtm, double bankCardSum, double bonusSum, double cashSum,
                                               boolean cashless, double cashlessSum, String city,
                                               boolean clientUseBonus, boolean clientUseCard,
                                               String crewGroupName) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.VTM, vtm);
        params.put(ConstraintsNames.BANK_CARD_SUM, bankCardSum);
        params.put(ConstraintsNames.BONUS_SUM, bonusSum);
        params.put(ConstraintsNames.CASH_SUM, cashSum);
        params.put(ConstraintsNames.CASHLESS, cashless);
        params.put(ConstraintsNames.CASHLESS_SUM, cashlessSum);
        params.put(ConstraintsNames.CITY, city);
        params.put(ConstraintsNames.CLIENT_USE_BONUS, clientUseBonus);
        params.put(ConstraintsNames.CLIENT_USE_CARD, clientUseCard);
        params.put(ConstraintsNames.CREW_GROUP_NAME, crewGroupName);
        sendEvent(Names.PAYMENT_COMPLETION, params);
    }

    /**
     * The ten payment keys of reportPaymentCompletion plus star_count, sent under the order-finish
     * event.
     */
    public static void reportOrderFinishStarred(String vtm, double bankCardSum, double bonusSum, double cashSum,
                                                boolean cashless, double cashlessSum, String city,
                                                boolean clientUseBonus, boolean clientUseCard,
                                                String crewGroupName, int starCount) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.VTM, vtm);
        params.put(ConstraintsNames.BANK_CARD_SUM, bankCardSum);
        params.put(ConstraintsNames.BONUS_SUM, bonusSum);
        params.put(ConstraintsNames.CASH_SUM, cashSum);
        params.put(ConstraintsNames.CASHLESS, cashless);
        params.put(ConstraintsNames.CASHLESS_SUM, cashlessSum);
        params.put(ConstraintsNames.CITY, city);
        params.put(ConstraintsNames.CLIENT_USE_BONUS, clientUseBonus);
        params.put(ConstraintsNames.CLIENT_USE_CARD, clientUseCard);
        params.put(ConstraintsNames.CREW_GROUP_NAME, crewGroupName);
        params.put(ConstraintsNames.STAR_COUNT, starCount);
        sendEvent(Names.ORDER_FINISH_ORDER_STARRED, params);
    }

    /**
     * The ten payment keys plus partner_type, sent under a separate partner event name.
     */
    public static void reportPartnerOrderFinished(String vtm, double bankCardSum, double bonusSum, double cashSum,
                                                  boolean cashless, double cashlessSum, String city,
                                                  boolean clientUseBonus, boolean clientUseCard,
                                                  String crewGroupName, String partnerType) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.VTM, vtm);
        params.put(ConstraintsNames.BANK_CARD_SUM, bankCardSum);
        params.put(ConstraintsNames.BONUS_SUM, bonusSum);
        params.put(ConstraintsNames.CASH_SUM, cashSum);
        params.put(ConstraintsNames.CASHLESS, cashless);
        params.put(ConstraintsNames.CASHLESS_SUM, cashlessSum);
        params.put(ConstraintsNames.CITY, city);
        params.put(ConstraintsNames.CLIENT_USE_BONUS, clientUseBonus);
        params.put(ConstraintsNames.CLIENT_USE_CARD, clientUseCard);
        params.put(ConstraintsNames.CREW_GROUP_NAME, crewGroupName);
        params.put(ConstraintsNames.PARTNER_TYPE, partnerType);
        sendEvent(Names.PARTNER_ORDER_FINISHED, params);
    }

    /**
     * Only VTM and city; any other context rides along from MetricaContext's shared params.
     */
    public static void reportAppStart(String vtm, String city) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.VTM, vtm);
        params.put(ConstraintsNames.CITY, city);
        sendEvent(Names.APP_START, params);
    }

    /**
     * Sends the same type and obtained_from keys as reportAddressDestination, plus entrance_set,
     * which only the source address carries.
     */
    public static void reportAddressSource(String type, String obtainedFrom, boolean entranceSet) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.TYPE, type);
        params.put(ConstraintsNames.OBTAINED_FROM, obtainedFrom);
        params.put(ConstraintsNames.ENTRANCE_SET, entranceSet);
        sendEvent(Names.ADDRESS_SOURCE, params);
    }

    /**
     * Error reports carry only the message and throwable; MetricaContext's shared params are not
     * attached here, unlike both event senders.
     */
    private static void reportError(String message, Throwable error) {
        if (MetricaContext.getInstance().isEnabled()) {
            YandexMetrica.reportError(message, error);
        }
    }

    /**
     * Works on the caller's map instead of copying it, which is why every builder creates a new
     * HashMap per call instead of reusing one.
     */
    private static void sendEvent(String name, Map<String, Object> params) {
        if (MetricaContext.getInstance().isEnabled()) {
            // putAll runs after the event-specific values, so on a key clash the shared value
            // wins; when reporting is disabled the map is never touched and is simply dropped.
            params.putAll(MetricaContext.getInstance().getParams());
            YandexMetrica.reportEvent(name, params);
        }
    }

    /**
     * Every error goes out under the single message App_Error, so reports are told apart only by
     * the Throwable.
     */
    public static void reportAppError(Throwable error) {
        reportError("App_Error", error);
    }

    /**
     * crewGroupChanged records whether the choice differed, and crewGroupName is sent as given,
     * even null.
     */
    public static void reportCrewGroupSelected(boolean crewGroupChanged, String crewGroupName) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.CREW_GROUP_CHANGED, crewGroupChanged);
        params.put(ConstraintsNames.CREW_GROUP_NAME, crewGroupName);
        sendEvent(Names.CREW_GROUP_SELECTED, params);
    }

    /**
     * Both flags are booleans chosen by the caller; the event name puts it under order details.
     */
    public static void reportPaymentMethodChanged(boolean paymentMethodChanged, boolean paymentMethodHaveOrder) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.PAYMENT_METHOD_CHANGED, paymentMethodChanged);
        params.put(ConstraintsNames.PAYMENT_METHOD_HAVE_ORDER, paymentMethodHaveOrder);
        sendEvent(Names.ORDER_DETAILS_PAYMENT_METHOD_CHANGED, params);
    }

    public static void reportOrderDetailsStopsChanged() {
        sendSimpleEvent(Names.ORDER_DETAILS_STOPS_CHANGED);
    }

    /**
     * Cancellation has its own event but keeps the order_state key, so cancellations can be split
     * by the state they happened in.
     */
    public static void reportOrderCanceled(String orderState) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.ORDER_STATE, orderState);
        sendEvent(Names.ORDER_PROCESSING_ORDER_CANCELED, params);
    }

    /**
     * No entrance_set key here, unlike reportAddressSource.
     */
    public static void reportAddressDestination(String type, String obtainedFrom) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.TYPE, type);
        params.put(ConstraintsNames.OBTAINED_FROM, obtainedFrom);
        sendEvent(Names.ADDRESS_DESTINATION, params);
    }

    public static void reportOrderDetailsTimeChanged() {
        sendSimpleEvent(Names.ORDER_DETAILS_TIME_CHANGED);
    }

    /**
     * action is passed through unchecked; the same action key is reused by the rate-app and
     * share-referral events.
     */
    public static void reportSetCrewClicked(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.ACTION, action);
        sendEvent(Names.SET_CREW_CLICKED, params);
    }

    public static void reportCrewGroupOpened() {
        sendSimpleEvent(Names.CREW_GROUP_OPENED);
    }

    public static void reportRateAppDialog(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.ACTION, action);
        sendEvent(Names.RATE_APP_DIALOG, params);
    }

    public static void reportOrderDetailsRequirementsChanged() {
        sendSimpleEvent(Names.ORDER_DETAILS_REQUIREMENTS_CHANGED);
    }

    public static void reportShareReferralCode(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put(ConstraintsNames.ACTION, action);
        sendEvent(Names.SHARE_REFERRAL_CODE, params);
    }

    /**
     * Three crew-selection events exist: this generic select, selection from the list, and
     * auto-select, each with its own name.
     */
    public static void reportCrewSelectCrewSelect() {
        sendSimpleEvent(Names.CREW_SELECT_CREW_SELECT);
    }

    /**
     * Passes MetricaContext's own map rather than a copy, and adds nothing to it, so the event
     * carries exactly the shared params.
     */
    private static void sendSimpleEvent(String name) {
        if (MetricaContext.getInstance().isEnabled()) {
            YandexMetrica.reportEvent(name, MetricaContext.getInstance().getParams());
        }
    }

    public static void reportCrewSelectInList() {
        sendSimpleEvent(Names.CREW_SELECT_CREW_FROM_LIST);
    }

    public static void reportCrewAutoselect() {
        sendSimpleEvent(Names.CREW_AUTO_SELECT);
    }

    /**
     * Aborted is a parameterless event, unlike reportOrderCanceled, which also sends the order
     * state.
     */
    public static void reportOrderAborted() {
        sendSimpleEvent(Names.ORDER_ABORTED);
    }

    public static void reportAddDriverToBlackList() {
        sendSimpleEvent(Names.ADD_DRIVER_TO_BLACK_LIST);
    }

    public static void reportAddDriverToFavoriteList() {
        sendSimpleEvent(Names.ADD_DRIVER_TO_FAVORITE_LIST);
    }

    public static void reportPaymentDistributeShow() {
        sendSimpleEvent(Names.PAYMENT_DISTRIBUTE_SHOW);
    }

    public static void reportPaymentMethodShow() {
        sendSimpleEvent(Names.PAYMENT_METHOD_SHOW);
    }

    /**
     * The Menu_ events below all share this shape: one parameterless event per menu entry opened.
     */
    public static void reportMenuHistoryOpen() {
        sendSimpleEvent(Names.MENU_HISTORY_OPEN);
    }

    public static void reportMenuBalanceInfoOpen() {
        sendSimpleEvent(Names.MENU_BALANCE_INFO_OPEN);
    }

    public static void reportMenuNewsOpen() {
        sendSimpleEvent(Names.MENU_NEWS_OPEN);
    }

    public static void reportMenuFavoriteOpen() {
        sendSimpleEvent(Names.MENU_FAVORITE_OPEN);
    }

    public static void reportMenuCityVtmSelectionOpen() {
        sendSimpleEvent(Names.MENU_CITY_VTM_SELECTION_OPEN);
    }

    public static void reportMenuLanguageSelectionOpen() {
        sendSimpleEvent(Names.MENU_LANGUAGE_SELECTION_OPEN);
    }

    public static void reportMenuMyReferralCodeOpen() {
        sendSimpleEvent(Names.MENU_MY_REFERRAL_CODE_OPEN);
    }

    public static void reportMenuAboutCompanyOpen() {
        sendSimpleEvent(Names.MENU_ABOUT_COMPANY_OPEN);
    }

    public static void reportMenuTariffsOpen() {
        sendSimpleEvent(Names.MENU_TARIFFS_OPEN);
    }

    public static void reportMenuGuideOpen() {
        sendSimpleEvent(Names.MENU_GUIDE_OPEN);
    }

    public static void reportMenuInputReferralCodeOpen() {
        sendSimpleEvent(Names.MENU_INPUT_REFERRAL_CODE_OPEN);
    }

    /**
     * Reports the referral code screen being shown, distinct from the menu entry event that opens
     * it.
     */
    public static void reportMyReferralCodeShow() {
        sendSimpleEvent(Names.MY_REFERRAL_CODE_SHOW);
    }

    /**
     * Last of the parameterless events; the constant definitions follow.
     */
    public static void reportDiscountShow() {
        sendSimpleEvent(Names.DISCOUNT_SHOW);
    }


    /*
         Названия ивентов
    */
    interface Names {
        /**
         * Values are the exact strings sent and do not always match the constant names, e.g.
         * STOP_SCREEN_DONE_BUTTON_CLICKED sends Stop_Screen_Done_Btn_Clicked, so match backend
         * data by value.
         */
        String CLIENT_IS_COMING_CLICKED = "Client_Is_Coming_Clicked";
        String ACCELERATE_ORDER_CLICKED = "Accelerate_Order_Clicked";

        String PRE_SCREEN_WHERE_CLICKED = "PreScreen_Where_Clicked";
        String PRE_SCREEN_FAVORITE_CLICKED = "PreScreen_Favorite_Clicked";
        String ADD_STOP_CLICKED = "Add_Stop_Clicked";
        String DELETE_STOP_CLICKED = "Delete_Stop_Clicked";
        String FINISH_ORDER_CLICKED = "Finish_Order_Clicked";
        String PAYMENT_CONFIRMATION_CLICKED = "Payment_Confirmation_Clicked";
        String ADD_FAVORITE_ADDRESS = "Add_Favorite_Address";
        String FAVORITE_ADDRESS_TAB_CLICKED = "Favorite_Address_Tab_Clicked";
        String FAVORITE_ADDRESS_CLICKED = "Favorite_Address_Clicked";

        String DEPARTURE_MARKER_CLICKED = "Departure_Marker_Clicked";
        String ARRIVAL_MARKER_CLICKED = "Arrival_Marker_Clicked";
        String STOP_MARKER_CLICKED = "Stop_Marker_Clicked";

        String STOP_SCREEN_ENTERED = "Stop_Screen_Entered";
        String STOP_SCREEN_ADD_ADDRESS_CLICKED = "Stop_Screen_Add_Address_Clicked";
        String STOP_SCREEN_DONE_BUTTON_CLICKED = "Stop_Screen_Done_Btn_Clicked";
        String STOP_SCREEN_REMOVE_BUTTON_CLICKED = "Stop_Screen_Remove_Btn_Clicked";
        String STOP_SCREEN_ADDRESS_MOVED = "Stop_Screen_Address_Moved";
        String ORDER_ROUTE_CLICKED = "Order_Route_Clicked";

        String ADDRESS_SOURCE = "Address_Source";
        /**
         * The constant says OPENED but the value ends in _Open.
         */
        String ADDRESS_SEARCH_MAP_OPENED = "AddressSearch_Map_Open";
        String ADDRESS_DESTINATION = "Address_Destination";

        String APP_START = "App_Start";

        /**
         * Lower-case "group" here, unlike the capitalised words in most other values.
         */
        String CREW_GROUP_SELECTED = "Crew_group_selected";
        String CREW_GROUP_OPENED = "Crew_group_opened";

        String CREW_AUTO_SELECT = "CrewSelection_Crew_Autoselect";
        String CREW_SELECT_CREW_FROM_LIST = "CrewSelection_Crew_Select_InList";
        String CREW_SELECT_CREW_SELECT = "CrewSelection_Crew_Select";

        String SET_CREW_CLICKED = "Set_Crew_Clicked";

        String ORDER_CREATE = "Order_Create";
        /**
         * Order events mix prefixes: Order_Create stands alone while the others use
         * OrderProcessing_, OrderDetails_ or OrderFinish_.
         */
        String ORDER_ABORTED = "OrderProcessing_Order_Aborted";
        String ORDER_PROCESSING_STATE_CHANGED = "OrderProcessing_State_Changed";
        String ORDER_DETAILS_TIME_CHANGED = "OrderDetails_Time_Changed";
        String ORDER_DETAILS_REQUIREMENTS_CHANGED = "OrderDetails_Requirements_Changed";
        String ORDER_PROCESSING_ORDER_CANCELED = "OrderProcessing_Order_Canceled";
        String ORDER_DETAILS_PAYMENT_METHOD_CHANGED = "OrderDetails_Payment_Method_Changed";
        String ORDER_DETAILS_STOPS_CHANGED = "OrderDetails_Stops_Changed";
        String ORDER_FINISH_ORDER_STARRED = "OrderFinish_Order_Starred";

        String RATE_APP_DIALOG = "Rate_App_Dialog";

        String PAYMENT_COMPLETION = "Payment_Completion";
        String PAYMENT_METHOD_SHOW = "Payment_Method_Show";
        String PAYMENT_DISTRIBUTE_SHOW = "Payment_Distribute_Show";

        String SHARE_REFERRAL_CODE = "Share_Referral_Code";
        String PARTNER_ORDER_FINISHED = "Partner_Order_Finished";

        String ADD_DRIVER_TO_BLACK_LIST = "Add_Driver_To_Black_List";
        String ADD_DRIVER_TO_FAVORITE_LIST = "Add_Driver_To_Favorite_List";

        String MENU_HISTORY_OPEN = "Menu_History_Open";
        String MENU_BALANCE_INFO_OPEN = "Menu_BalanceInfo_Open";
        String MENU_NEWS_OPEN = "Menu_News_Open";
        String MENU_FAVORITE_OPEN = "Menu_Favorite_Open";
        /**
         * The value spells VTM in upper case inside a camel-cased word.
         */
        String MENU_CITY_VTM_SELECTION_OPEN = "Menu_CityVTMSelection_Open";
        String MENU_LANGUAGE_SELECTION_OPEN = "Menu_LanguageSelection_Open";

        String MENU_MY_REFERRAL_CODE_OPEN = "Menu_My_Referral_Code_Open";
        String MENU_ABOUT_COMPANY_OPEN = "Menu_AboutCompany_Open";
        String MENU_TARIFFS_OPEN = "Menu_Tariffs_Open";
        String MENU_GUIDE_OPEN = "Menu_Guide_Open";
        String MENU_INPUT_REFERRAL_CODE_OPEN = "Menu_Input_Referral_Code_Open";
        String MY_REFERRAL_CODE_SHOW = "My_Referral_Code_Show";
        String DISCOUNT_SHOW = "Discount_Show";
    }

    /**
     * Public, unlike Names, so code outside this package can refer to these attribute keys.
     */
    public interface ConstraintsNames {
        String IS_TIME_NOW = "is_time_now";
        String ADDRESSES_COUNT = "addresses_count";
        String REQUIREMENTS_COUNT = "requirements_count";
        String IS_CREW_GROUP_SET = "is_crew_group_set";
        String IS_COMMENT_SET = "is_comment_set";
        String PROMO_CODE_USED = "promo_code_used";
        String PROMO_CODE_VALUE = "promo_code_value";
        String REFERRAL_CODE_USED = "referral_code_used";
        String REFERRAL_CODE_VALUE = "referral_code_value";

        String ORDER_STATE = "order_state";

        /**
         * The only attribute key in upper case; every other key is lower snake case.
         */
        String VTM = "VTM";
        String BANK_CARD_SUM = "bank_card_sum";
        String BONUS_SUM = "bonus_sum";
        String CASH_SUM = "cash_sum";
        String CASHLESS = "cashless";
        String CASHLESS_SUM = "cashless_sum";
        String CITY = "city";
        String CLIENT_USE_BONUS = "client_use_bonus";
        String CLIENT_USE_CARD = "client_use_card";
        String CREW_GROUP_NAME = "crew_group_name";
        String CREW_GROUP_CHANGED = "crew_group_changed";

        String OBTAINED_FROM = "obtained_from";
        String TYPE = "type";

        String STAR_COUNT = "star_count";
        String ENTRANCE_SET = "entrance_set";

        String PARTNER_TYPE = "partner_type";

        /**
         * Filled only by getFriendNumberUsed inside reportOrderCreated, as 0 or 1.
         */
        String FRIEND_NUMBER_USED = "friend_number_used";
        String ACTION = "action";

        String PAYMENT_METHOD_CHANGED = "payment_method_changed";
        String PAYMENT_METHOD_HAVE_ORDER = "payment_method_have_order";
    }

}
