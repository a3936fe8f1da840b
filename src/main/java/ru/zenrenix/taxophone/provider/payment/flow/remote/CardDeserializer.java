/*
 * Gson deserializer that builds a SavedCard from a JSON object. The id is read from the top level,
 * and number, brand, authorized and payment_system are read from the nested "attributes" object.
 */
package ru.zenrenix.taxophone.provider.payment.flow.remote;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment.model.SavedCard;

class CardDeserializer implements JsonDeserializer<SavedCard> {

    public SavedCard deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject cardInfo = json.getAsJsonObject();
        SavedCard card = new SavedCard();

        card.setCardId(cardInfo.get("id").getAsString());

        JsonObject attributes = cardInfo.get("attributes").getAsJsonObject();
        // Masking characters are swapped, so "4111XXXXXXXX1111" becomes "4111********1111".
        card.setCardNumber(attributes.get("number").getAsString().replace('X', '*'));
        card.setBrand(attributes.get("brand").getAsString());
        card.setAuthorized(attributes.get("authorized").getAsBoolean());
        // Each field is read with a required accessor; a value of the wrong JSON kind makes Gson
        // throw instead of leaving the field unset.
        card.setPaymentSystem(attributes.get("payment_system").getAsString());

        return card;
    }
}
