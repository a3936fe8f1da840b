/*
 * A stored card as the server describes it, deserialized by Gson. Every string defaults to empty,
 * so brand checks see null only if a setter or an explicit JSON null puts it there.
 * getMaskedNumber turns the stored number into a short display form.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.log.AppLogger;

public class SavedCard implements PaymentModel {

    @SerializedName("id")
    private String cardId = "";

    @SerializedName("authorized")
    private boolean authorized;

    @SerializedName("number")
    private String cardNumber = "";

    @SerializedName("brand")
    private String brand = "";

    @SerializedName("payment_system")
    private String paymentSystem = "";

    private String token = "";

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cid) {
        cardId = cid;
    }

    public void setAuthorized(boolean auth) {
        authorized = auth;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String number) {
        cardNumber = number;
    }

    public void setBrand(String cardBrand) {
        brand = cardBrand;
    }

    public boolean isVisa() {
        return brand.equals("visa");
    }

    public void setPaymentSystem(String system) {
        paymentSystem = system;
    }

    public boolean isMastercard() {
        return brand.equals("mastercard") || brand.equals("master_card");
    }

    /**
     * Takes the last four characters, trims them and keeps them only if exactly four digits
     * remain, so "4111 1111 1111 1234" gives "****1234". An empty number gives null. A number
     * shorter than four characters makes substring throw; the exception is logged and null is
     * returned. A tail such as "12 3" fails the pattern and also gives null.
     */
    public String getMaskedNumber() {

        if (TextUtils.isEmpty(cardNumber))
            return null;

        try {
            String candidate = cardNumber.substring(cardNumber.length() - 4).trim();

            if (Pattern.compile("^\\d{4}$", Pattern.CASE_INSENSITIVE).matcher(candidate).matches()) {
                return "****" + candidate;
            }

        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    public void setToken(String paymentToken) {
        token = paymentToken;
    }
}
