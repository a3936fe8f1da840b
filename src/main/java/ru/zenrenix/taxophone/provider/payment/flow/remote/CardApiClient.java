/*
 * Wraps the payment backend's saved-card calls: listing cards, polling until a new card appears, a
 * two-step card authorization, and deletion. Every request and response uses a JSON envelope whose
 * "data" object carries "type", "attributes" and sometimes "id". A failed or empty HTTP response
 * becomes an IOException, and JSON shape errors are logged before being turned into one.
 * fetchAuthorization must run before confirmAuthorization, because it stores the authorization
 * "id" in the request through setRedirectUrl, and the confirm call reads that value back for both
 * the endpoint argument and the body.
 */
package ru.zenrenix.taxophone.provider.payment.flow.remote;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentClient;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.payment.model.CardPaymentRequest;
import ru.zenrenix.taxophone.provider.payment.model.PaymentModel;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;

public class CardApiClient {

    // Polls the card list every 10 seconds until more than oldCount cards arrive or the timeout is used up
    public static Pair<List<SavedCard>, Boolean> waitForCards(int oldCount, long timeout) throws IOException {
        // The list is fetched before the timeout check, so even a zero timeout makes one network
        // call. For example, a timeout of 25000 fetches at 25000, 15000, 5000 and -5000, which is
        // four calls.
        List<SavedCard> loadedCards = fetchCards();
        // Once the budget is used up, the flag is false without comparing the last list to
        // oldCount.
        if (timeout <= 0) {
            return Pair.create(loadedCards, false);
        }

        if (loadedCards.size() > oldCount) {
            return Pair.create(loadedCards, true);
        }

        try {
            Thread.sleep(10000);
        } catch (InterruptedException exception) {
            // After an interrupt the pair holds a null list, so callers must check for null before
            // reading it.
            return Pair.create(null, false);
        }

        return waitForCards(oldCount, timeout - 10000);
    }

    public static List<SavedCard> fetchCards() throws IOException {
        String paymentSystem = AppDataProvider.getInstance().getBuildFlavor();
        String programKey = VirtualServicesManager.getInstance().getSelectedProgramKey();
        String login = AuthManager.getInstance().getLogin();
        // Only digits are kept, so "+7 (900) 123-45-67" is sent as "79001234567".
        String cleanPhone = login.replaceAll("[^0-9]", "");

        Response<JsonObject> response = PaymentClient.getInstance().getCards(paymentSystem, programKey, cleanPhone);
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject responseData = response.body();

        try {
            // This IOException is not one of the caught types, so it propagates without being
            // logged.
            if (responseData == null) throw new IOException();

            // If "data" is not an array, getAsJsonArray throws IllegalStateException, which is
            // logged and ends in the IOException below.
            JsonArray cardsJson = responseData.get("data").getAsJsonArray();
            if (cardsJson.size() == 0) {
                return new ArrayList<>();
            }

            // Fields that are final, transient or static are skipped by the mapper, and SavedCard
            // elements go through CardDeserializer.
            Gson mapper = new GsonBuilder()
                    .registerTypeAdapter(SavedCard.class, new CardDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

            Type cardListType = new TypeToken<ArrayList<SavedCard>>() {
            }.getType();
            List<SavedCard> cards = mapper.fromJson(cardsJson, cardListType);
            // Each card is tagged with the raw login, not the digits-only phone sent to the
            // server.
            return tagCardsWithSource(cards, login);
        } catch (JsonParseException | IllegalStateException exception) {
            AppLogger.getInstance().logException(exception);
        }

        throw new IOException();
    }

    private static List<SavedCard> tagCardsWithSource(List<SavedCard> cards, String sourceCode) {
        for (SavedCard card : cards) {
            // The list is changed in place and the same instance is returned.
            card.setToken(sourceCode);
        }

        return cards;
    }

    private static CardPaymentRequest applyAuthorization(JsonObject authorizationInfo, CardPaymentRequest paymentRequest) throws JsonParseException, IllegalStateException {
        // The authorization "id" is stored in the request, and buildConfirmBody and
        // confirmAuthorization later read it back through getRedirectUrl.
        paymentRequest.setRedirectUrl(authorizationInfo.get("id").getAsString());

        JsonObject attributes = authorizationInfo.get("attributes").getAsJsonObject();
        String confirmationMethod = attributes.get("confirmation").getAsString();

        paymentRequest.setPaymentMethod(confirmationMethod);
        // Only the "web_form" confirmation sets a return value from "authorization_path". Any
        // other method leaves it unchanged.
        if (confirmationMethod.equals("web_form")) {
            paymentRequest.setReturnUrl(attributes.get("authorization_path").getAsString());
        }

        return paymentRequest;
    }

    private static SavedCard parseCardJson(JsonObject cardJson) {
        Gson mapper = new GsonBuilder()
                .registerTypeAdapter(SavedCard.class, new CardDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        return mapper.fromJson(cardJson, SavedCard.class);
    }

    public static SavedCard confirmAuthorization(CardPaymentRequest paymentRequest, String token) throws IOException {
        // The value saved by applyAuthorization is passed both as the call's first argument and as
        // the body's "id".
        Response<JsonObject> response = PaymentClient.getInstance().finishAuthorizeCard(paymentRequest.getRedirectUrl(), buildConfirmBody(paymentRequest, token));
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject responseBody = response.body();

        try {
            if (responseBody == null) throw new IOException();

            // A successful confirmation is expected to return the finished card as a single "data"
            // object.
            JsonObject cardJson = responseBody.get("data").getAsJsonObject();
            return parseCardJson(cardJson);
        } catch (JsonParseException | IllegalStateException exception) {
            AppLogger.getInstance().logException(exception);
        }

        throw new IOException();
    }

    // Returns either the authorization to confirm or the already registered card
    public static PaymentModel fetchAuthorization(CardPaymentRequest paymentRequest) throws IOException {
        Response<JsonObject> response = PaymentClient.getInstance().startAuthorizeCard(buildCardBody(paymentRequest));
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject responseBody = response.body();

        try {
            if (responseBody == null) throw new IOException();

            JsonObject authorization = responseBody.get("data").getAsJsonObject();
            // A "type" of "authorizations" means confirmation is still needed, so the same request
            // object is returned with the authorization fields filled in.
            if (authorization.get("type").getAsString().equals("authorizations")) {
                return applyAuthorization(authorization, paymentRequest);
            }

            // Any other type is read as a card that is already registered, so no confirmation step
            // follows.
            return parseCardJson(authorization);
        } catch (JsonParseException | IllegalStateException exception) {
            AppLogger.getInstance().logException(exception);
        }

        throw new IOException();
    }

    public static boolean deleteCard(String cardId) {
        String paymentSystem = AppDataProvider.getInstance().getBuildFlavor();
        Response<JsonObject> response = PaymentClient.getInstance().deleteCard(paymentSystem, cardId);

        // No exception is thrown here, so a null or failed response simply gives false.
        return response != null && response.isSuccessful();
    }

    private static JsonObject buildCardBody(CardPaymentRequest paymentRequest) throws IOException {
        Gson mapper = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        JsonElement serialized;
        try {
            // The request is written to a JSON string and parsed back into a tree, so it can be
            // placed under "attributes".
            serialized = new JsonParser().parse(mapper.toJson(paymentRequest));
        } catch (JsonParseException exception) {
            AppLogger.getInstance().logException(exception);
            throw new IOException();
        }

        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();

        // The result looks like {"data":{"type":"cards","attributes":{...request fields}}}.
        data.addProperty("type", "cards");
        data.add("attributes", serialized);

        body.add("data", data);

        return body;
    }

    private static JsonObject buildConfirmBody(CardPaymentRequest paymentRequest, String token) {
        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("confirm_code", token);

        data.addProperty("type", "authorizations");
        // The id must be the one received from fetchAuthorization, so this body is only valid
        // after that call.
        data.addProperty("id", paymentRequest.getRedirectUrl());
        data.add("attributes", attributes);

        body.add("data", data);

        return body;
    }

}
