/*
 * Converts a payment response into a CardPayment by hand. The id comes from data.id, the payment
 * fields from data.attributes, and confirmation details from the top-level meta object, but only
 * when status is "waiting_confirm". Every key read here is expected in the response; a JSON null
 * value becomes a Java null, and any other value is taken as a string.
 */
package ru.zenrenix.taxophone.provider.payment.remote;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment.model.CardPayment;

class PaymentResponseDeserializer implements JsonDeserializer<CardPayment> {

    @Override
    public CardPayment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseTransaction(json, typeOfT, context);
    }

    /**
     * deserialize forwards here unchanged; each call fills a fresh CardPayment.
     */
    public CardPayment parseTransaction(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        CardPayment result = new CardPayment();

        JsonObject root = json.getAsJsonObject();

        JsonObject dataNode = root.getAsJsonObject("data");
        // Values are read with getAsString, so a numeric id of 17 becomes "17".
        result.setPaymentId(dataNode.get("id").isJsonNull() ? null : dataNode.get("id").getAsString());

        JsonObject attributesNode = dataNode.getAsJsonObject("attributes");
        result.setAmount(attributesNode.get("amount").isJsonNull() ? null : attributesNode.get("amount").getAsString());
        result.setCardId(attributesNode.get("card_id").isJsonNull() ? null : attributesNode.get("card_id").getAsString());
        // The commission value is read from the key "comission".
        result.setCommission(attributesNode.get("comission").isJsonNull() ? null : attributesNode.get("comission").getAsString());
        result.setCurrency(attributesNode.get("currency").isJsonNull() ? null : attributesNode.get("currency").getAsString());
        result.setDescription(attributesNode.get("description").isJsonNull() ? null : attributesNode.get("description").getAsString());
        result.setOrderId(attributesNode.get("order_id").isJsonNull() ? null : attributesNode.get("order_id").getAsString());
        // Status is kept in a local because it also decides below whether meta is read.
        String status = attributesNode.get("status").isJsonNull() ? null : attributesNode.get("status").getAsString();
        result.setStatus(status);
        // failed_reason becomes the error message, and created and finished are kept as raw
        // strings.
        result.setErrorMessage(attributesNode.get("failed_reason").isJsonNull() ? null : attributesNode.get("failed_reason").getAsString());
        result.setCreatedAt(attributesNode.get("created").isJsonNull() ? null : attributesNode.get("created").getAsString());
        result.setFinishedAt(attributesNode.get("finished").isJsonNull() ? null : attributesNode.get("finished").getAsString());

        // Confirmation details are only present while the payment awaits confirmation
        if (status != null && status.equals("waiting_confirm")) {
            // Reached only for "waiting_confirm", so the meta object must then exist and hold both
            // confirmation keys.
            JsonObject metaNode = root.getAsJsonObject("meta");
            result.setConfirmation(metaNode.get("confirmation").isJsonNull() ? null : metaNode.get("confirmation").getAsString());
            result.setConfirmationUrl(metaNode.get("confirmation_path").isJsonNull() ? null : metaNode.get("confirmation_path").getAsString());
        }

        return result;
    }

}
