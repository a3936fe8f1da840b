/*
 * Builds the body of an order-creation request, which Gson turns into JSON under the
 * SerializedName keys. The constructor fills the time, stops, selected client, selected program
 * key and preliminary cost from a DraftOrder and from shared singletons. It reads those singletons
 * once, so later changes to them do not reach an existing request. The crew, payment, partner,
 * promo and referral fields keep their Java defaults until the caller sets them, and this must
 * happen before the object is serialized.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order.create;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;

public class CreateOrderRequest {

    /**
     * Holds the string that TimeZoneManager.formatOrderDate returns for the draft. The format and
     * the meaning of the true flag are decided there.
     */
    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;

    /**
     * Starts as an empty list so the constructor can append converted stops without a null check.
     */
    @SerializedName("addresses")
    private List<OrderAddress> addresses = new ArrayList<>();

    @SerializedName("requirements")
    private List<Long> requirements;

    @SerializedName("comment")
    private String comment;

    @SerializedName("vtm_key")
    private String vtmKey;

    /**
     * Stays 0 unless setCrewGroup is called, and Gson writes primitives even when they are 0.
     */
    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("cashless")
    private boolean cashless;

    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("promo_code")
    private String promoCode;

    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("partner_id")
    private String partnerId;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;

    @SerializedName("partner_internal_code")
    private String partnerInternalCode;

    @SerializedName("auto_payment")
    private AutoPayment autoPayment;

    @SerializedName("referral_code")
    private String referralCode;

    @SerializedName("flight_number")
    private String flightNumber;

    @SerializedName("phone_to_dial")
    private String phoneToDial;

    /**
     * Stays 0.0 when OrderManager has no preliminary info, and also when no cost matches the
     * selected crew type, because the fallback Cost it receives carries 0.0.
     */
    @SerializedName("preliminary_cost")
    private double preliminaryCost;

    /**
     * Holds the id of the client selected in ClientRepository at construction time, or 0 when no
     * client is selected.
     */
    @SerializedName("client_id")
    private int clientId;

    /**
     * Copies everything from the draft in one pass. The setters below cover only the fields the
     * draft does not supply.
     */
    public CreateOrderRequest(DraftOrder draftOrder) {
        sourceTime = formatSourceTime(draftOrder);
        sourceTimeIsNow = draftOrder.isNewFlag();

        comment = draftOrder.getSafeId();

        // Keeps the draft's stop order and skips null entries. For example, stops [A, null, B]
        // produce two OrderAddress objects, A and B.
        for (AddressBeforeCreating address: draftOrder.getStops()) {
            if (address == null) {
                continue;
            }

            OrderAddress orderAddress = new OrderAddress(address);
            addresses.add(orderAddress);
        }

        vtmKey = VirtualServicesManager.getInstance().getSelectedProgramKey();
        flightNumber = draftOrder.getComment();

        ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
        clientId = (clientInfo != null)? clientInfo.getId() : 0;

        OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        // getSelectedCost never returns null, since getCostForCrewType falls back to a new Cost,
        // so only the outer info needs a null check.
        if (orderPreliminaryInfo != null) {
            OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getSelectedCost();
            preliminaryCost = cost.getCost();
        }
    }

    /**
     * Hands formatting off to TimeZoneManager so the order time is rendered the way that manager
     * formats every order date.
     */
    private String formatSourceTime(DraftOrder draftOrder) {

        return TimeZoneManager.getInstance().formatOrderDate(draftOrder, true);
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setReferralCode(String referralCode) { this.referralCode = referralCode; }

    /**
     * Stores the caller's list reference as given, so later changes to that list appear in the
     * serialized body.
     */
    public void setRequirements(List<Long> requirements) {
        this.requirements = requirements;
    }

    public void setAutoPayment(AutoPayment autoPayment) {
        this.autoPayment = autoPayment;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setPartnerInternalCode(String partnerInternalCode) {
        this.partnerInternalCode = partnerInternalCode;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    /**
     * Card, currency and payment-system strings, set once in the constructor and serialized under
     * the auto_payment key. The class has no setters.
     */
    public static class AutoPayment {

        @SerializedName("card_id")
        private String cardId;

        @SerializedName("currency")
        private String currency;

        @SerializedName("pay_system")
        private String paySystem;

        public AutoPayment(String cardId, String currency, String paySystem) {
            this.cardId = cardId;
            this.currency = currency;
            this.paySystem = paySystem;
        }

    }

}
