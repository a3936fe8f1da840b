/*
 * Builds JSON request bodies for creating, updating and cancelling orders and for notifying or
 * connecting with the driver, then sends them through the TaxophoneApiClient singleton. For the
 * update, cancel, notify, connect and route calls it reads the reply's "code" field, where 0 means
 * success. Order creation fills a CreateOrderRequest in a fixed chain of steps from the session,
 * selection, order manager and payment singletons, then turns it into a Gson tree. A group of
 * boolean checks reads the current stop selection from OrderManager. The class keeps no instance
 * state; everything it reads lives in those singletons.
 */
package ru.zenrenix.taxophone.provider.order_provider.remote;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.cancelreasons.model.CancelReason;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderRequirements;
import ru.zenrenix.taxophone.provider.order_provider.models.order.create.CreateOrderRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.order.create.OrderCreateResponse;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResult;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.provider.session2.ProviderSession;
import ru.zenrenix.taxophone.provider.session2.ProviderState;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

/**
 * Has no fields, so any instance behaves the same as any other; each call reads fresh values from
 * the singletons.
 */
public class OrderRequests {

    /**
     * ensureMapPoint runs before the request object is built, and the fill steps run in this order
     * on the same request object. The request is written to a string and parsed back so that the
     * API client receives a JsonObject tree. If parsing fails the error is logged and null is
     * returned, and createOrder passes that null on as the request body.
     */
    private JsonObject buildOrderJson(DraftOrder order) {
        ensureMapPoint(order);

        CreateOrderRequest request = new CreateOrderRequest(order);
        request = fillAuthData(request);
        request = fillTariffInfo(order, request);
        request = fillCompanyCode(request);
        request = fillPaymentInfo(request);

        Gson g = new Gson();
        String json = g.toJson(request);

        JsonObject result = null;
        try {
            JsonParser parser = new JsonParser();
            result = (JsonObject) parser.parse(json);
        } catch (JsonParseException e) {
            AppLogger.getInstance().logException(e);
        }

        return result;
    }

    /**
     * The user token and refresh token go into the referral and promo fields. If the profile is
     * ready, partner id and internal code come from the profile session. If the cache is also
     * ready, its name and version replace them, because they are set afterwards. If neither is
     * ready, the partner fields keep whatever the constructor set.
     */
    private CreateOrderRequest fillAuthData(CreateOrderRequest request) {
        request.setReferralCode(SessionManager.getInstance().getUserToken());
        request.setPromoCode(SessionManager.getInstance().getRefreshToken());

        if (SessionManager.getInstance().isProfileReady()) {
            ProviderSession profileState = SessionManager.getInstance().getProfileState();
            request.setPartnerId(profileState.getSessionKey());
            request.setPartnerInternalCode(profileState.getSessionToken());
        }

        if (SessionManager.getInstance().isCacheReady()) {
            ProviderState cacheState = SessionManager.getInstance().getCacheState();
            request.setPartnerId(cacheState.getName());
            request.setPartnerInternalCode(cacheState.getVersion());
        }

        return request;
    }

    /**
     * A selected crew type supplies the crew group and the requirement ids from CrewRepository;
     * with no selection, both are left unset. For the crew id: a null crew gives 0, a crew whose
     * item id is 0 returns early without setting a crew id, and any other id is copied. For
     * example, item id 42 gives setCrewId(42).
     */
    private CreateOrderRequest fillTariffInfo(DraftOrder order, CreateOrderRequest request) {
        CrewType crewType = SelectionManager.getInstance().getSelected();
        if (crewType != null) {
            request.setCrewGroup(crewType.getCrewTypeId());
            request.setRequirements(CrewRepository.getInstance().getCrewIds(crewType));
        }

        int sequence;
        if (order.getCrew() == null) {
            sequence = 0;
        } else {
            if (order.getCrew().getItemId() == 0) {
                return request;
            } else {
                sequence = order.getCrew().getItemId();
            }
        }
        request.setCrewId(sequence);

        return request;
    }

    /**
     * Rejects the request with an IOException before anything is serialized. It checks, in order:
     * a null object, an order id of exactly -1, and a null or empty requirements list. Other
     * negative ids such as -2 pass.
     */
    private void validateUpdateRequest(OrderRequirements orderForUpdatingRequest) throws IOException {
        if (orderForUpdatingRequest == null) {
            throw new IOException("Параметры запроса update_order не корректны: Объект orderForUpdatingRequest не может null");
        } else if (orderForUpdatingRequest.getOrderId() == -1) {
            throw new IOException("Параметры запроса update_order не корректны: orderId не может быть равным -1");
        } else if (orderForUpdatingRequest.getRequirements() == null || orderForUpdatingRequest.getRequirements().isEmpty()) {
            throw new IOException("Параметры запроса update_order не корректны: список требований к заказу не может быть пустым");
        }
    }

    /**
     * Returns true only when a non-null saved card's id equals cardId exactly. An empty cardId, or
     * an empty saved card list, gives false without any further check.
     */
    private boolean isPaymentTypeAllowed(String cardId) {
        if (TextUtils.isEmpty(cardId)) {
            return false;
        }
        List<SavedCard> savedCards = Collections.unmodifiableList(ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getOrders());

        if (savedCards == null || savedCards.isEmpty()) {
            return false;
        }

        for (SavedCard card : savedCards) {
            if (card != null && card.getCardId().equals(cardId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unchecked, so it passes the multi-catch in connectWithDriver untouched. This lets callers
     * tell a server refusal (non-zero code) apart from the IOException used for a missing token or
     * an unreadable reply.
     */
    public static class RequestFailedException extends RuntimeException {
        //serialVersionUID значение для исключения RequestFailedException
        static final long serialVersionUID = 1L;
    }

    /**
     * Always adds order_id. The cancel reason comes from order.getPaymentInfo(). A reason with a
     * positive id adds only order_cancel_reason_id; otherwise a non-empty comment adds only
     * client_comment, so both are never sent together. For example, reason id 3 adds
     * order_cancel_reason_id 3, while reason id 0 with a comment adds client_comment. A null
     * reason sends just the id.
     */
    private JsonObject buildCancelJson(Order order) {
        try {
            JsonObject result = new JsonObject();
            CancelReason reason = order.getPaymentInfo();
            result.addProperty("order_id", order.getId());
            if (reason != null) {
                if (reason.getReasonId() > 0) {
                    result.addProperty("order_cancel_reason_id", reason.getReasonId());
                } else {
                    if (!TextUtils.isEmpty(reason.getComment())) {
                        result.addProperty("client_comment", reason.getComment());
                    }
                }
            }
            return result;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Takes the pricing state from OrderManager and validates it first, so bad input throws
     * IOException instead of reaching the server. After that it does the same Gson round trip as
     * buildOrderJson, returning null if parsing fails.
     */
    private JsonObject buildUpdateJson() throws IOException {
        OrderRequirements orderRequirements = OrderManager.getInstance().getPricingState();
        validateUpdateRequest(orderRequirements);

        Gson g = new Gson();
        String json = g.toJson(orderRequirements);

        JsonObject result = null;
        try {
            JsonParser parser = new JsonParser();
            result = (JsonObject) parser.parse(json);
        } catch (JsonParseException e) {
            AppLogger.getInstance().logException(e);
        }

        return result;
    }

    /**
     * Returns true only when the reply's code is 0; any other code returns false straight away. If
     * the code cannot be read as an int, the error is logged and control falls through to the
     * failure log message and a false result, the same as a null response or body.
     */
    public Boolean updateOrder() throws JsonParseException, IllegalStateException, IOException {
        String authToken = AuthManager.getInstance().getAuthToken();
        JsonObject requestBody = buildUpdateJson();
        Response<JsonObject> response = TaxophoneApiClient.getInstance().updateOrder(authToken, requestBody);

        boolean updateStatus = false;

        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                updateStatus = code == 0;

                return updateStatus;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }
        AppLogger.getInstance().logMessage(OrderRequests.class, "Не удалось выполнить метод обновления заказа, response или response.body null");
        return updateStatus;
    }

    /**
     * Checks that the order id is positive and the token is non-empty before any network call, and
     * throws IllegalArgumentException otherwise. The program key from VirtualServicesManager is
     * sent with the request. Code 0 gives the parsed route, code 116 gives an empty list, and any
     * other code throws IOException, which the multi-catch does not intercept. A parse failure is
     * logged and then ends in the final IOException.
     */
    public List<GeoPoint> getOrderRoute(long orderId) throws IOException, IllegalArgumentException {
        String authToken = AuthManager.getInstance().getAuthToken();
        if (orderId <= 0) {
            throw new IllegalArgumentException("order id cannot be empty");
        }

        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("unauthorized access");
        }

        String selectedProgramKey = VirtualServicesManager.getInstance().getSelectedProgramKey();

        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchFactOrderRoute(orderId, authToken, selectedProgramKey);

        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                switch (code) {
                    case 0:
                        JsonObject data = body.get("data").getAsJsonObject();
                        JsonArray route = data.get("route").getAsJsonArray();
                        // The anonymous TypeToken subclass keeps the generic ArrayList<GeoPoint>
                        // type, which erasure would otherwise lose, so Gson builds GeoPoint
                        // elements.
                        Type listType = new TypeToken<ArrayList<GeoPoint>>() {
                        }.getType();
                        // Fields marked static, transient or final are skipped, so final fields of
                        // GeoPoint are not filled from the JSON.
                        return new GsonBuilder()
                                .excludeFieldsWithModifiers(
                                        Modifier.STATIC,
                                        Modifier.TRANSIENT,
                                        Modifier.FINAL
                                )
                                .create()
                                .fromJson(route, listType);
                    case 116:
                        return new ArrayList<>();
                    default:
                        throw new IOException("unsuccessful request");
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException("request body = null");
    }

    /**
     * Unlike the other calls, it does not inspect the reply code; the parsed OrderCreateResponse
     * is returned as it is, whatever its code. A null response or body, or a JSON syntax error,
     * leads to a new response with code -1, so callers get an object rather than null.
     */
    public OrderCreateResponse createOrder(String authToken, DraftOrder order) throws JsonParseException, IllegalStateException {
        JsonObject requestBody = buildOrderJson(order);
        Response<JsonObject> response = TaxophoneApiClient.getInstance().createOrder(authToken, requestBody);

        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            try {
                return new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.STATIC,
                                Modifier.TRANSIENT,
                                Modifier.FINAL
                        )
                        .create()
                        .fromJson(body, OrderCreateResponse.class);
            } catch (JsonSyntaxException e) {
                // Only prints the stack trace. Execution then continues to the log message and the
                // code -1 fallback below.
                e.printStackTrace();
            }
        }

        AppLogger.getInstance().logMessage(OrderRequests.class, "Не удалось выполнить метод создания заказа, response или response.body null");

        OrderCreateResponse emptyResponse = new OrderCreateResponse();
        emptyResponse.setCode(-1);

        return emptyResponse;
    }

    /**
     * Success is signalled by returning normally; a missing token, a null response or body, a
     * non-zero code or an unreadable code each throw IOException. The IOException thrown for a
     * non-zero code is not caught by the multi-catch and propagates directly. Log messages are
     * tagged with OrderStatusFetcher's class.
     */
    public void cancelOrder(Order order) throws IOException {
        String authToken = AuthManager.getInstance().getAuthToken();

        if (authToken == null || authToken.isEmpty()) {
            AppLogger.getInstance().logMessage(OrderStatusFetcher.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        JsonObject requestBody = buildCancelJson(order);

        Response<JsonObject> response = TaxophoneApiClient.getInstance().cancelOrder(authToken, requestBody);

        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                if (code != 0) {
                    throw new IOException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
                throw new IOException();
            }
        } else {
            AppLogger.getInstance().logMessage(OrderStatusFetcher.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            throw new IOException();
        }
    }

    /**
     * Builds a one-field body used by both notifyDriver and connectWithDriver.
     */
    private JsonObject buildOrderIdJson(long orderId) {
        try {
            JsonObject result = new JsonObject();
            result.addProperty("order_id", orderId);
            return result;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Follows the same pattern as cancelOrder, but sends only the order id to the endpoint that
     * marks the client as coming. Every failure path throws IOException.
     */
    public void notifyDriver(Order order) throws IOException {
        String authToken = AuthManager.getInstance().getAuthToken();

        if (authToken == null || authToken.isEmpty()) {
            AppLogger.getInstance().logMessage(OrderStatusFetcher.class, "Не удается выполнить запрос оповещения водителя, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        JsonObject requestBody = buildOrderIdJson(order.getId());

        Response<JsonObject> response = TaxophoneApiClient.getInstance().setClientIsComing(authToken, requestBody);

        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                if (code != 0) {
                    throw new IOException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
                throw new IOException();
            }
        } else {
            AppLogger.getInstance().logMessage(OrderStatusFetcher.class, "Не удается выполнить запрос оповещения водителя, response или response.body null");
            throw new IOException();
        }
    }

    /**
     * Returns false when no selection exists. Otherwise both the first and the last stop must be
     * non-null and report isValid().
     */
    public boolean hasValidEndpoints() {
        if (OrderManager.getInstance().getSelection() == null) {
            return false;
        }

        AddressBeforeCreating firstAddress = OrderManager.getInstance().getSelection().getFirstStop();
        AddressBeforeCreating lastAddress = OrderManager.getInstance().getSelection().getLastStop();

        return firstAddress != null && lastAddress != null && firstAddress.isValid() && lastAddress.isValid();
    }

    /**
     * Looks only at intermediate stops, indices 1 through size - 2, so a list of two or fewer
     * stops gives false. With four stops, indices 1 and 2 are checked. It returns true at the
     * first non-null stop whose address is empty; null entries are skipped.
     */
    public boolean hasFlaggedStop() {
        List<AddressBeforeCreating> stops = Collections.unmodifiableList(OrderManager.getInstance().getSelection().getStops());
        int lastStopIndex = stops.size() - 1;

        if (lastStopIndex <= 1) {
            return false;
        }

        for (int i = 1; i < lastStopIndex; i++) {
            AddressBeforeCreating stop = stops.get(i);
            if (stop != null && stop.isAddressEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same flow as notifyDriver, except that a non-zero server code throws RequestFailedException
     * instead of IOException. Because that exception is unchecked, the multi-catch below lets it
     * through unchanged.
     */
    public void connectWithDriver(Order order) throws IOException, RequestFailedException {
        String authToken = AuthManager.getInstance().getAuthToken();

        if (authToken == null || authToken.isEmpty()) {
            AppLogger.getInstance().logMessage(OrderStatusFetcher.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        JsonObject requestBody = buildOrderIdJson(order.getId());
        Response<JsonObject> response = TaxophoneApiClient.getInstance().connectClientAndDriver(authToken, requestBody);

        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                if (code != 0) {
                    throw new RequestFailedException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
                throw new IOException();
            }
        } else {
            AppLogger.getInstance().logMessage(OrderStatusFetcher.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
            throw new IOException();
        }
    }

    /**
     * Uses the same index range as hasFlaggedStop, but flags an intermediate stop that is not
     * valid rather than one with an empty address.
     */
    public boolean hasUnconfirmedStop() {
        List<AddressBeforeCreating> stops = Collections.unmodifiableList(OrderManager.getInstance().getSelection().getStops());
        int lastStopIndex = stops.size() - 1;

        if (lastStopIndex <= 1) {
            return false;
        }

        for (int i = 1; i < lastStopIndex; i++) {
            AddressBeforeCreating stop = stops.get(i);
            if (stop != null && !stop.isValid()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike hasUnconfirmedStop, checks every stop including the first and the last. Null entries
     * are skipped, and an empty list gives false.
     */
    public boolean hasUnconfirmedPoint() {
        List<AddressBeforeCreating> stops = Collections.unmodifiableList(OrderManager.getInstance().getSelection().getStops());
        int size = stops.size();

        for (int i = 0; i < size; i++) {
            AddressBeforeCreating stop = stops.get(i);
            if (stop != null && !stop.isValid()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The phone number is copied only when it is non-empty and AuthManager accepts it; otherwise
     * the request keeps its phone field as constructed.
     */
    private CreateOrderRequest fillCompanyCode(CreateOrderRequest r) {
        String phoneToDial = OrderManager.getInstance().getPhoneToDial();
        if (!TextUtils.isEmpty(phoneToDial)) {
            boolean isValidPhone = AuthManager.getInstance().isValidPhone(phoneToDial);
            if (isValidPhone) {
                r.setPhoneToDial(phoneToDial);
            }
        }
        return r;
    }

    /**
     * Returns true when any of five flags holds: the payment session is not blocked, the
     * route-visible flag, the route-editable flag, ordering for a friend is allowed, or inactive
     * tariffs exist. Inactive tariffs count only when a crew type is selected and CrewRepository
     * returns a non-empty list for it.
     */
    public boolean hasOrderOptions() {
        boolean hasPaymentInfo = ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().isNotBlocked();
        boolean isRouteHidden = OrderManager.getInstance().isRouteVisible();
        boolean isFullRouteHidden = OrderManager.getInstance().isRouteEditable();
        boolean orderForFriendAllowed = OrderManager.getInstance().isOrderForFriendAllowed();
        boolean hasInactiveCrew;
        CrewType crewType = SelectionManager.getInstance().getSelected();

        if (crewType == null) {
            hasInactiveCrew = false;
        } else {
            List<Tariff> itemList = CrewRepository.getInstance().getInactiveCrew(crewType);
            hasInactiveCrew = itemList != null && !itemList.isEmpty();
        }

        return hasPaymentInfo || isRouteHidden || isFullRouteHidden || orderForFriendAllowed || hasInactiveCrew;
    }

    /**
     * With no selection, or with a DefaultCrewType, the global OrderSettings value decides; any
     * other crew type uses its own estimate-is-final flag.
     */
    public boolean isStaticTariff() {
        CrewType crewType = SelectionManager.getInstance().getSelected();
        if (crewType == null || (crewType instanceof DefaultCrewType)) {
            return OrderSettings.isEstimateFinal();
        } else {
            return crewType.isEstimateIsFinal();
        }
    }

    /**
     * A null order is ignored. When the order has no stops, OrderManager's departure address is
     * set to an AddressBeforeCreating that wraps an Address with empty text and the "map" string.
     * The order object itself is not changed.
     */
    private void ensureMapPoint(DraftOrder order) {
        if (order == null) {
            return;
        }

        List<AddressBeforeCreating> stops = order.getStops();
        if (stops == null || stops.size() == 0) {
            Address emptyAddress = new Address("");

            AddressBeforeCreating selectedPoint = new AddressBeforeCreating(emptyAddress, "map");
            OrderManager.getInstance().setDepartureAddress(selectedPoint);
        }
    }

    /**
     * The cashless and bonus flags are copied from the payment state. The bank-card flag is true
     * when card payment has a non-empty card id found among the saved cards, or when GPay payment
     * is chosen by a verified user. An auto-payment entry is then added: of type "card" with the
     * state card id when sending is enabled and that id is non-empty, which does not require the
     * card to be saved; otherwise of type "gpay" with the transaction's card id when the state is
     * editable and the transaction has one. Otherwise none is set.
     */
    private CreateOrderRequest fillPaymentInfo(CreateOrderRequest request) {
        ru.zenrenix.taxophone.provider.price.SessionManager ss = ru.zenrenix.taxophone.provider.price.SessionManager.getInstance();
        request.setCashless(ss.getState().isCashlessPayment());
        request.setClientUseBonus(ss.getState().isWalletEnabled());

        boolean addCardPayment = false;
        boolean addGooglePayPayment = false;

        String creditCardId = ss.getState().getCardId();
        if (ss.getState().isCardPayment() && !TextUtils.isEmpty(creditCardId) && isPaymentTypeAllowed(creditCardId)) {
            addCardPayment = true;
        }
        if (ss.getState().isGPayPayment() && ss.isUserVerified()) {
            addGooglePayPayment = true;
        }
        if (addCardPayment || addGooglePayPayment) {
            request.setClientUseBankCard(true);
        } else {
            request.setClientUseBankCard(false);
        }

        if (ss.isSendingEnabled() && !TextUtils.isEmpty(creditCardId)) {
            String zone = ss.getZone();
            CreateOrderRequest.AutoPayment ap = new CreateOrderRequest.AutoPayment(creditCardId, zone, "card");
            request.setAutoPayment(ap);
        } else {
            if (ss.isEditable()) {
                PaymentResult result = ss.getState().getTransaction();
                if (result != null) {
                    if (!TextUtils.isEmpty(result.getCardId())) {
                        String zone = ss.getZone();
                        CreateOrderRequest.AutoPayment ap = new CreateOrderRequest.AutoPayment(result.getCardId(), zone, "gpay");
                        request.setAutoPayment(ap);
                    }
                }
            }
        }

        return request;
    }
}
