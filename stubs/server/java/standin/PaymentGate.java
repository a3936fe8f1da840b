// Payment gateway part of the stand-in server (JSON:API, under /payment/): a billing stand-in. Card authorisations
// and payments are declined (unpaid) unless a test calls StandInServer.setPaymentsApproved(true).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

import static standin.StandInServer.str;

class PaymentGate {

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private volatile boolean approved;
    private String lastConfirmCode;
    private final Map<String, JsonObject> cards = new LinkedHashMap<>();
    private final Map<String, JsonObject> authorizations = new LinkedHashMap<>();
    private final Map<String, JsonObject> payments = new LinkedHashMap<>();
    private long nextId = 500;

    PaymentGate(StandInServer server) {
        this.server = server;
    }

    void setApproved(boolean approved) {
        this.approved = approved;
    }

    synchronized String lastConfirmCode() {
        return lastConfirmCode;
    }

    synchronized void reset() {
        approved = false;
        lastConfirmCode = null;
        cards.clear();
        authorizations.clear();
        payments.clear();
    }

    synchronized Reply handle(String path, Call call) {
        if (call.header("X-payment-gate-client").isEmpty()) return error(401, "unknown payment gate client");
        String[] parts = path.split("/");
        String m = call.method;
        if (m.equals("POST") && path.equals("authorization")) return startAuthorization(call);
        if (m.equals("POST") && parts.length == 4 && parts[0].equals("authorization") && path.endsWith("/finish/code")) {
            return finishAuthorization(parts[1], call);
        }
        if (call.header("X-Access-Token").isEmpty()) return error(401, "access token required");
        if (m.equals("GET") && path.equals("cards")) return listCards(call);
        if (m.equals("DELETE") && parts.length == 2 && parts[0].equals("cards")) {
            return cards.remove(parts[1]) != null ? new Reply(204, null) : error(404, "card not found");
        }
        if (m.equals("POST") && parts.length >= 4 && parts[0].equals("cards") && parts[2].equals("payments") && parts[3].equals("order")) {
            return pay(parts[1], call, parts.length == 5 && parts[4].equals("check"));
        }
        if (m.equals("GET") && path.equals("payments/order")) return paymentByOrder(call.param("order_id"));
        if (m.equals("GET") && parts.length == 3 && path.startsWith("payments/order/")) return payment(parts[2]);
        if (m.equals("POST") && parts.length == 4 && path.startsWith("payments/order/") && parts[3].equals("confirm")) {
            return confirm(parts[2], call);
        }
        if (m.equals("GET") && path.equals("settings/agreement")) return agreement(call.param("taxi_id"));
        if (m.equals("POST") && path.equals("payment_aggregator")) return aggregator(call);
        if (m.equals("PATCH") && parts.length == 2 && parts[0].equals("payment_aggregator")) {
            JsonObject payment = payments.get(parts[1]);
            if (payment == null) return error(404, "payment not found");
            return approved ? new Reply(204, null) : error(402, "payment declined");
        }
        if (m.equals("DELETE") && parts.length == 2 && parts[0].equals("payments")) {
            return payments.remove(parts[1]) != null ? new Reply(204, null) : error(404, "payment not found");
        }
        return null;
    }

    private static Reply error(int status, String title) {
        JsonObject item = new JsonObject();
        item.addProperty("status", String.valueOf(status));
        item.addProperty("title", title);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new Reply(status, body);
    }

    private static JsonObject attributes(Call call) {
        JsonObject data = call.json().getAsJsonObject("data");
        return data != null && data.has("attributes") && data.get("attributes").isJsonObject()
                ? data.getAsJsonObject("attributes") : new JsonObject();
    }

    private static JsonObject document(JsonObject data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return number.length() >= 13 && number.length() <= 19 && sum % 10 == 0;
    }

    /** MM/YY (or MMYY, MM/YYYY) not before this month. */
    static boolean notExpired(String expiry) {
        String digits = expiry.replaceAll("[^0-9]", "");
        if (digits.length() != 4 && digits.length() != 6) return false;
        int month = Integer.parseInt(digits.substring(0, 2));
        int year = Integer.parseInt(digits.substring(2));
        if (year < 100) year += 2000;
        Calendar today = Calendar.getInstance();
        int current = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH) + 1;
        return month >= 1 && month <= 12 && year * 12 + month >= current;
    }

    private static String brand(String number) {
        if (number.startsWith("4")) return "visa";
        if (number.startsWith("220")) return "mir";
        if (number.startsWith("5") || number.startsWith("2")) return "mastercard";
        return "unknown";
    }

    private Reply startAuthorization(Call call) {
        JsonObject data = call.json().getAsJsonObject("data");
        JsonObject card = attributes(call);
        String number = str(card, "card_number").replaceAll("[^0-9]", "");
        if (data == null || !"cards".equals(str(data, "type")) || !luhn(number) || !notExpired(str(card, "card_expiry"))
                || !str(card, "card_cvv").matches("[0-9]{3,4}")) {
            return error(422, "invalid card data");
        }
        if (!approved) return error(402, "card authorization declined");
        String phone = str(card, "phone").replaceAll("[^0-9]", "");
        for (JsonObject known : cards.values()) {
            if (known.get("number_full").getAsString().equals(number) && str(known, "phone").equals(phone)
                    && str(known, "taxi_id").equals(str(card, "taxi_id"))) {
                return new Reply(200, document(cardJson(known)));
            }
        }
        String id = "auth-" + (++nextId);
        JsonObject authorization = card.deepCopy();
        lastConfirmCode = String.format("%04d", random.nextInt(10000));
        authorization.addProperty("confirm_code", lastConfirmCode);
        authorizations.put(id, authorization);
        StandInServer.log("card authorization " + id + ": bank code " + lastConfirmCode);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("confirmation", "code");
        attributes.addProperty("authorization_path", "http://localhost:" + server.getHttpPort() + "/payment/authorization/" + id);
        JsonObject out = new JsonObject();
        out.addProperty("type", "authorizations");
        out.addProperty("id", id);
        out.add("attributes", attributes);
        return new Reply(201, document(out));
    }

    private Reply finishAuthorization(String id, Call call) {
        JsonObject authorization = authorizations.get(id);
        if (authorization == null) return error(404, "authorization not found");
        if (!approved) return error(402, "card authorization declined");
        if (!str(authorization, "confirm_code").equals(str(attributes(call), "confirm_code"))) return error(422, "wrong confirmation code");
        authorizations.remove(id);
        String number = str(authorization, "card_number").replaceAll("[^0-9]", "");
        JsonObject card = new JsonObject();
        card.addProperty("id", "card-" + (++nextId));
        card.addProperty("number_full", number);
        card.addProperty("phone", str(authorization, "phone").replaceAll("[^0-9]", ""));
        card.addProperty("taxi_id", str(authorization, "taxi_id"));
        cards.put(card.get("id").getAsString(), card);
        return new Reply(201, document(cardJson(card)));
    }

    private static JsonObject cardJson(JsonObject card) {
        String number = card.get("number_full").getAsString();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("number", number.substring(0, 6) + "XXXXXX".substring(0, number.length() - 10) + number.substring(number.length() - 4));
        attributes.addProperty("brand", brand(number));
        attributes.addProperty("authorized", true);
        attributes.addProperty("payment_system", "card");
        JsonObject out = new JsonObject();
        out.addProperty("type", "cards");
        out.addProperty("id", str(card, "id"));
        out.add("attributes", attributes);
        return out;
    }

    private Reply listCards(Call call) {
        String phone = call.param("phone").replaceAll("[^0-9]", "");
        JsonArray list = new JsonArray();
        for (JsonObject card : cards.values()) {
            if (str(card, "phone").equals(phone) && str(card, "taxi_id").equals(call.param("taxi_id"))) list.add(cardJson(card));
        }
        JsonObject body = new JsonObject();
        body.add("data", list);
        return new Reply(200, body);
    }

    private JsonObject newPayment(String cardId, JsonObject attributes, boolean ok) {
        JsonObject payment = new JsonObject();
        payment.addProperty("id", "pay-" + (++nextId));
        payment.addProperty("type", "order_payments");
        JsonObject out = new JsonObject();
        out.addProperty("card_id", cardId);
        out.addProperty("amount", str(attributes, "amount"));
        out.addProperty("comission", "0");
        out.addProperty("currency", str(attributes, "currency"));
        out.addProperty("description", str(attributes, "description"));
        out.addProperty("order_id", str(attributes, "order_id"));
        out.addProperty("payment_systems", str(attributes, "payment_systems"));
        out.addProperty("status", ok ? "success" : "failed");
        if (ok) out.add("failed_reason", JsonNull.INSTANCE);
        else out.addProperty("failed_reason", "declined");
        out.addProperty("created", now());
        out.addProperty("finished", now());
        payment.add("attributes", out);
        return payment;
    }

    private static Reply paymentReply(int status, JsonObject payment) {
        JsonObject body = document(payment.deepCopy());
        JsonObject meta = new JsonObject();
        meta.add("confirmation", JsonNull.INSTANCE);
        meta.add("confirmation_path", JsonNull.INSTANCE);
        body.add("meta", meta);
        return new Reply(status, body);
    }

    private Reply pay(String cardId, Call call, boolean checkOnly) {
        if (!cards.containsKey(cardId)) return error(404, "card not found");
        JsonObject attributes = attributes(call);
        double amount;
        try {
            amount = Double.parseDouble(str(attributes, "amount"));
        } catch (NumberFormatException e) {
            return error(422, "invalid amount");
        }
        if (amount <= 0) return error(422, "invalid amount");
        JsonObject payment = newPayment(cardId, attributes, approved);
        if (!checkOnly) payments.put(payment.get("id").getAsString(), payment);
        StandInServer.log("payment of " + amount + " for order " + str(attributes, "order_id") + (approved ? ": success" : ": declined"));
        return paymentReply(201, payment);
    }

    synchronized boolean hasPayment(String orderId) {
        return paymentByOrder(orderId).status == 200;
    }

    private Reply paymentByOrder(String orderId) {
        JsonObject found = null;
        for (JsonObject payment : payments.values()) {
            if (str(payment.getAsJsonObject("attributes"), "order_id").equals(orderId)) found = payment;
        }
        return found == null ? error(404, "no payment for this order") : paymentReply(200, found);
    }

    private Reply payment(String id) {
        JsonObject payment = payments.get(id);
        return payment == null ? error(404, "payment not found") : paymentReply(200, payment);
    }

    private Reply confirm(String id, Call call) {
        JsonObject payment = payments.get(id);
        if (payment == null) return error(404, "payment not found");
        JsonObject attributes = payment.getAsJsonObject("attributes");
        if (!"waiting_confirm".equals(str(attributes, "status"))) return error(409, "payment needs no confirmation");
        return paymentReply(200, payment);
    }

    private Reply agreement(String taxiId) {
        for (JsonObject company : StandInServer.objects(server.data.getAsJsonArray("companies"))) {
            if (str(company, "tm_key").equals(taxiId)) {
                JsonObject meta = new JsonObject();
                meta.addProperty("text", "By adding a bank card you agree that " + str(company, "company_name")
                        + " charges it for your rides.");
                JsonObject body = new JsonObject();
                body.add("meta", meta);
                return new Reply(200, body);
            }
        }
        return error(404, "unknown taxi");
    }

    private Reply aggregator(Call call) {
        JsonObject attributes = attributes(call);
        if (str(attributes, "pay_token").isEmpty() || str(attributes, "amount").isEmpty()) return error(422, "invalid payment data");
        if (!approved) return error(402, "payment declined");
        JsonObject payment = newPayment(null, attributes, true);
        payments.put(payment.get("id").getAsString(), payment);
        return new Reply(201, document(payment));
    }
}
