/*
 * Reports, through TaxophoneApiClient and under the user's auth token, how an order's amount is
 * split across bonus, cash, cashless and bank card. The body is built from the current order and
 * session state at the moment of the call. The call counts as done only when the HTTP reply is
 * successful and its JSON "code" is 0; every other outcome ends in an IOException.
 */
package ru.zenrenix.taxophone.provider.payment.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.price.SessionManager;

public class OrderSumsSender {

    public static void sendOrderSums(double bonusSum,
                                     double cashSum,
                                     double cashlessSum,
                                     double bankCardSum,
                                     boolean isFinalPayment) throws IOException {

        final String token = AuthManager.getInstance().getAuthToken();

        final Response<JsonObject> response = TaxophoneApiClient.getInstance().setOrderPaymentDetails(
                token,
                buildOrderSumsBody(bonusSum, cashSum, cashlessSum, bankCardSum, isFinalPayment));

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject object = response.body();
                if (object == null) {
                    // The catch below handles only parse and state errors, so this exception,
                    // though thrown inside the try, leaves the method directly.
                    throw new IOException();
                }

                JsonElement code = object.get("code");
                if (code.getAsInt() != 0) {
                    throw new IOException();
                }

                // The only successful exit from the method.
                return;
            } catch (JsonParseException | IllegalStateException e) {
                // Parse errors are logged and then fall through to the generic IOException below.
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    private static JsonObject buildOrderSumsBody(
            double bonusSum,
            double cashSum,
            double cashlessSum,
            double bankCardSum,
            boolean isFinalPayment) {

        JsonObject object = new JsonObject();

        Order order = OrderManager.getInstance().getOrder();
        // Sends 0 as the order id when no order is active.
        object.addProperty("order_id", order != null ? order.getId() : 0);
        object.addProperty("cashless", !SessionManager.getInstance().getState().isStale());
        object.addProperty("client_use_bonus", !SessionManager.getInstance().getState().isDirty());
        object.addProperty("client_use_bank_card", !SessionManager.getInstance().getState().isCompleted());

        // Before the final payment the card sum is reported as the cash sum
        if (SessionManager.getInstance().getState().isCardPayment() && !isFinalPayment) {
            // For example, bankCardSum 300 and cashSum 50 before the final payment give cash_sum
            // 300 and bank_card_sum 0, so the 50 is not sent at all.
            object.addProperty("cash_sum", bankCardSum);
            bankCardSum = 0.0;
        } else {
            object.addProperty("cash_sum", cashSum);
        }

        object.addProperty("bank_card_sum", bankCardSum);
        object.addProperty("cashless_sum", cashlessSum);
        object.addProperty("bonus_sum", bonusSum);
        object.addProperty("is_final", isFinalPayment);

        return object;
    }
}
