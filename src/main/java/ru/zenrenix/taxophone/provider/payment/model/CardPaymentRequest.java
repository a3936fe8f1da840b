/*
 * Carries card details for a new payment. Owner, program key, e-mail and phone are read from app
 * singletons when the object is created, so those values are fixed at construction time. The
 * annotated fields carry the wire names used by Gson. The payment method string decides between
 * the web form path and the native path.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;

public class CardPaymentRequest implements PaymentModel {

    @SerializedName("owner_id")
    private String ownerId = AppDataProvider.getInstance().getBuildFlavor();

    @SerializedName("owner_type")
    private String ownerType = "client";

    @SerializedName("taxi_id")
    private String taxiId = VirtualServicesManager.getInstance().getSelectedProgramKey();

    @SerializedName("card_number")
    private String cardNumber;

    @SerializedName("card_holder")
    private String cardHolder;

    @SerializedName("card_expiry")
    private String cardExpiry;

    @SerializedName("card_cvv")
    private String cardCvv;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    private String redirectUrl;

    private String paymentMethod;

    private String returnUrl;

    public CardPaymentRequest(String number, String holder, String expiry, String cvv) {
        // Strips hyphens only, so "4111-1111-1111-1111" becomes "4111111111111111"; spaces are
        // kept.
        cardNumber = number.replaceAll("-", "");
        cardHolder = holder;
        cardExpiry = expiry;
        cardCvv = cvv;
        email = ClientRepository.getInstance().getSelectedClientName();
        // Keeps digits only, so "+7 (900) 000-00-00" becomes "79000000000".
        phone = AuthManager.getInstance().getLogin().replaceAll("[^0-9]", "");
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String url) {
        redirectUrl = url;
    }

    public void setPaymentMethod(String method) {
        paymentMethod = method;
    }

    /**
     * The constant is compared first, so a null method gives false instead of throwing.
     */
    public boolean isWebFormPayment() {
        return "web_form".equals(paymentMethod);
    }

    public void setReturnUrl(String url) {
        returnUrl = url;
    }

    /**
     * Exact complement of isWebFormPayment, so a null or unknown method counts as native.
     */
    public boolean isNativePayment() {
        return !"web_form".equals(paymentMethod);
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
