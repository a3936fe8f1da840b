/*
 * Holds one process-wide set of a client's order parameters while that order is being edited.
 * getInstance lazily creates the shared object, the chained setters fill it and the getters read
 * it back. reset discards it, so the next getInstance starts from an empty context.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;

/**
 * Контекст, нужен для сохранения параметров заказа клиента на момент его редактирования.
 * Важно: Это НЕ черновик, ибо для него есть {@link DraftOrder}
 */
public class OrderContext {
    private static OrderContext instance;

    private DraftOrder draft; //Черновик заказа
    private CrewType tariffInfo;
    private List<Tariff> options;
    private String phone;
    private String comment;

    private boolean isPreorder; //Предварительный ли

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating a context.
     */
    public static OrderContext getInstance() {
        if (instance == null) {
            synchronized (OrderContext.class) {
                if (instance == null) {
                    instance = new OrderContext();
                }
            }
        }
        return instance;
    }

    /**
     * Each setter returns the static instance rather than this, so a chain started from
     * getInstance() keeps writing to the shared object.
     */
    public OrderContext setPhone(String phone) {
        this.phone = phone;
        return instance;
    }

    public OrderContext setOptions(List<Tariff> options) {
        this.options = options;
        return instance;
    }

    public OrderContext setTariffInfo(CrewType tariffInfo) {
        this.tariffInfo = tariffInfo;
        return instance;
    }

    public OrderContext setDraft(DraftOrder draft) {
        this.draft = draft;
        return instance;
    }

    public OrderContext setPreorder(boolean isPreorder) {
        this.isPreorder = isPreorder;
        return instance;
    }

    public DraftOrder getDraft() {
        return draft;
    }


    public OrderContext setComment(String comment) {
        this.comment = comment;
        return instance;
    }

    public CrewType getTariffInfo() {
        return tariffInfo;
    }

    public List<Tariff> getOptions() {
        return options;
    }

    public String getPhone() {
        return phone;
    }

    public String getCommentText() {
        return comment;
    }

    public boolean isPreorderSet() {
        return isPreorder;
    }

    /**
     * Only clears the static reference: the next getInstance() builds a context with every field
     * empty, while references already held keep their old values.
     */
    public void reset() {
        instance = null;
    }
}
