/*
 * Builds Google Pay API request JSON (version 2.0) with Gson for the readiness check and for the
 * payment sheet, and creates the PaymentsClient that sends them. Both requests share a card
 * payment method limited to VISA and MASTERCARD with CRYPTOGRAM_3DS. That method is tokenized
 * through a payment gateway whose name and merchant id come from the ClientConfig passed to
 * setGatewayConfig, so that setter must run before either build method. The payment request also
 * carries transaction info. Its price status comes from the current order's crew type or, if none
 * matches, from whether the order is finished.
 */
package ru.zenrenix.taxophone.provider.payment.googlepay;

import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.price.SessionManager;

public class GooglePayRequestBuilder {

    /**
     * Holds the gateway name and merchant id for the tokenization spec; it stays null until
     * setGatewayConfig is called.
     */
    private ClientConfig gatewayConfig;

    /**
     * The currency code is the session's getZone() value and the country code its getCarModel()
     * value, both upper-cased, and the country code is left out when empty. totalPrice is the raw
     * double as text, so 350.0 becomes "350.0", while totalPriceLabel uses the session's own price
     * formatting.
     */
    private JsonObject buildTransactionInfo(double orderPrice) {
        String currency = SessionManager.getInstance().getZone().toUpperCase();
        String countryCode = SessionManager.getInstance().getCarModel().toUpperCase();
        String totalPriceFormatted = SessionManager.getInstance().formatPrice(orderPrice);

        JsonObject transactionInfo = new JsonObject();
        transactionInfo.addProperty("totalPrice", String.valueOf(orderPrice));
        transactionInfo.addProperty("totalPriceStatus", getTotalPriceStatus());
        transactionInfo.addProperty("currencyCode", currency);
        transactionInfo.addProperty("totalPriceLabel", totalPriceFormatted);
        if (!TextUtils.isEmpty(countryCode)) {
            transactionInfo.addProperty("countryCode", countryCode);
        }
        return transactionInfo;
    }

    private JsonObject buildBaseRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        return request;
    }

    private JsonObject buildTokenizationSpec() {
        JsonObject tokenizationSpec = new JsonObject();
        tokenizationSpec.addProperty("type", "PAYMENT_GATEWAY");
        tokenizationSpec.add("parameters", buildGatewayParameters());
        return tokenizationSpec;
    }

    /**
     * Reads gatewayConfig without a check, so it must already be set.
     */
    private JsonObject buildGatewayParameters() {
        JsonObject params = new JsonObject();
        params.addProperty("gateway", gatewayConfig.getGateway());
        params.addProperty("gatewayMerchantId", gatewayConfig.getGatewayMerchantId());
        return params;
    }

    /**
     * Only these two networks are offered, and both requests use the same list.
     */
    private JsonArray buildAllowedCardNetworks() {
        JsonArray networks = new JsonArray();
        networks.add("VISA");
        networks.add("MASTERCARD");
        return networks;
    }

    private JsonArray buildAllowedAuthMethods() {
        JsonArray authMethods = new JsonArray();
        authMethods.add("CRYPTOGRAM_3DS");
        return authMethods;
    }

    /**
     * Builds fresh objects on each call, so the two requests get separate but identical card
     * method trees; billing address is not requested.
     */
    private JsonObject buildCardPaymentMethod() {
        JsonObject cardPaymentMethod = new JsonObject();
        cardPaymentMethod.addProperty("type", "CARD");

        JsonObject parameters = new JsonObject();
        parameters.add("allowedAuthMethods", buildAllowedAuthMethods());
        parameters.add("allowedCardNetworks", buildAllowedCardNetworks());
        parameters.addProperty("billingAddressRequired", false);

        cardPaymentMethod.add("parameters", parameters);
        cardPaymentMethod.add("tokenizationSpecification", buildTokenizationSpec());

        return cardPaymentMethod;
    }

    private JsonObject buildMerchantInfo() {
        JsonObject merchantInfo = new JsonObject();
        merchantInfo.addProperty("merchantName", "Sample Merchant");
        return merchantInfo;
    }

    // Uses the estimate flag of the crew type matching the order's crew group, if any
    private String getTotalPriceStatus() {
        // The crew's group id is compared with each crew type id in the currently synced group.
        // The first match decides between FINAL and ESTIMATED, and null entries are skipped. No
        // order, no crew, no synced group, an empty type list or no match all fall back to
        // getDefaultPriceStatus.
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return getDefaultPriceStatus();
        }
        Crew crew = order.getCrewInfo();
        if (crew == null) {
            return getDefaultPriceStatus();
        }
        int crewGroupId = crew.getCrewGroupId();
        CrewTypeGroup crewTypeGroupSelected = SelectionManager.getInstance().getCurrentSynced();
        if (crewTypeGroupSelected == null) {
            return getDefaultPriceStatus();
        }
        List<CrewType> crewTypes = crewTypeGroupSelected.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return getDefaultPriceStatus();
        }
        for (CrewType crewType : crewTypes) {
            if (crewType == null) {
                continue;
            }
            if (crewType.getCrewTypeId() == crewGroupId) {
                if (crewType.isEstimateIsFinal()) {
                    return "FINAL";
                } else {
                    return "ESTIMATED";
                }
            }
        }
        return getDefaultPriceStatus();
    }

    /**
     * Gives "ESTIMATED" while the order is not finished and "FINAL" once it is.
     */
    private String getDefaultPriceStatus() {
        boolean isOrderFinished = OrderManager.getInstance().isOrderFinished();
        if (!isOrderFinished) {
            return "ESTIMATED";
        } else {
            return "FINAL";
        }
    }

    /**
     * Carries only the version fields and the card method, with no transaction or merchant info.
     */
    public JsonObject buildIsReadyToPayRequest() {
        JsonObject isReadyToPayRequestJson = buildBaseRequest();
        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(buildCardPaymentMethod());
        isReadyToPayRequestJson.add("allowedPaymentMethods", allowedPaymentMethods);
        return isReadyToPayRequestJson;
    }

    /**
     * Adds price-bearing transaction info, the fixed merchant name and emailRequired false on top
     * of the same card method used by the readiness request.
     */
    public JsonObject buildPaymentDataRequest(double price) {
        JsonObject paymentDataRequestJson = buildBaseRequest();
        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(buildCardPaymentMethod());

        paymentDataRequestJson.add("allowedPaymentMethods", allowedPaymentMethods);
        paymentDataRequestJson.add("transactionInfo", buildTransactionInfo(price));
        paymentDataRequestJson.add("merchantInfo", buildMerchantInfo());
        paymentDataRequestJson.addProperty("emailRequired", false);
        return paymentDataRequestJson;
    }

    public void setGatewayConfig(ClientConfig gatewayConfig) {
        this.gatewayConfig = gatewayConfig;
    }

    /**
     * Uses the production environment and light theme, and the application context rather than an
     * activity.
     */
    public PaymentsClient createPaymentsClient() {
        return Wallet.getPaymentsClient(TaxophoneApplication.getContext(),
                new Wallet.WalletOptions.Builder()
                        .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                        .setTheme(WalletConstants.THEME_LIGHT)
                        .build());
    }

}
