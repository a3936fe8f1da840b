package ru.zenrenix.taxophone.provider.order_provider.models.order;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;

/**
 * Черновик заказа, отложенный до завершения текущих заказов
 */
public class DraftOrderStorage {

    private static DraftOrderStorage instance;

    private DraftOrder draftOrder;
    private CrewType crewType;
    private List<Tariff> crewOptions;
    private boolean isPreorder;
    private String paymentType;
    private String cardId;

    private DraftOrderStorage() {
    }

    public static DraftOrderStorage getInstance() {
        if (instance == null) {
            synchronized (DraftOrderStorage.class) {
                if (instance == null) {
                    instance = new DraftOrderStorage();
                }
            }
        }
        return instance;
    }

    public DraftOrder getDraftOrder() {
        return draftOrder;
    }

    public DraftOrderStorage setDraftOrder(DraftOrder draftOrder) {
        this.draftOrder = draftOrder;
        return this;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public DraftOrderStorage setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return this;
    }

    public List<Tariff> getCrewOptions() {
        return crewOptions;
    }

    public DraftOrderStorage setCrewOptions(List<Tariff> crewOptions) {
        this.crewOptions = crewOptions;
        return this;
    }

    public boolean isPreorder() {
        return isPreorder;
    }

    public DraftOrderStorage setPreorder(boolean isPreorder) {
        this.isPreorder = isPreorder;
        return this;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public DraftOrderStorage setPaymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public String getCardId() {
        return cardId;
    }

    public DraftOrderStorage setCardId(String cardId) {
        this.cardId = cardId;
        return this;
    }

    public void clear() {
        draftOrder = null;
        crewType = null;
        crewOptions = null;
        isPreorder = false;
        paymentType = null;
        cardId = null;
    }
}
