package ru.zenrenix.taxophone.provider.order_provider.models.order;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order.api.OrderEntity;

/**
 * Локальное хранилище заказов
 */
public class OrderStore {

    private Long currentOrderId; //Текущий ордер
    private LongSparseArray<Order> orders = new LongSparseArray<>(); //Закэшированные заказы

    private static OrderStore instance;

    private OrderStore() {
    }

    public static OrderStore getInstance() {
        if (instance == null) {
            synchronized (OrderStore.class) {
                if (instance == null) {
                    instance = new OrderStore();
                }
            }
        }
        return instance;
    }

    /**
     * Установить текущий заказ
     *
     * @param orderId - id заказа
     */
    public void setCurrentOrder(long orderId) {
        currentOrderId = orderId;

        //Если заказа с таким id ещё нет, добавить пустой заказ
        if (getCurrentOrder() == null) {
            Order emptyOrder = new Order();
            emptyOrder.setOrderId(orderId);
            putOrder(emptyOrder);
        }
    }

    /**
     * Установить список заказов
     *
     * @param fetchedOrders - список заказов
     */
    public void setOrders(List<? extends OrderEntity> fetchedOrders) {
        orders.clear();
        for (OrderEntity fetchedOrder : fetchedOrders) {
            Order order = new Order(fetchedOrder);
            orders.put(order.getId(), order);
        }
    }

    /**
     * Добавить заказ
     *
     * @param order - заказ
     */
    public void putOrder(Order order) {
        orders.put(order.getId(), order);
    }

    /**
     * Проверить, текущий ли это заказ
     *
     * @param orderInfo - информация о заказе
     * @return true - если заказ текущий
     */
    public boolean isCurrentOrder(OrderInfo orderInfo) {
        return orderInfo.getId() != 0 && currentOrderId != null && (orderInfo.getId() == currentOrderId);
    }

    /**
     * Получить текущий заказ
     *
     * @return заказ
     */
    public Order getCurrentOrder() {
        return currentOrderId == null ? null : orders.get(currentOrderId);
    }

    /**
     * Удалить заказ из кэша
     *
     * @param order - заказ
     */
    public void removeOrder(Order order) {
        if (order == null)
            return;

        long orderId = order.getId();

        //Если текущий заказ был удалён, обнулить id
        if (currentOrderId != null && (currentOrderId == orderId))
            currentOrderId = null;

        orders.remove(orderId);
    }

    /**
     * Применить изменение состояния заказа
     *
     * @param update - изменение
     * @return true - если заказ есть в кэше
     */
    public boolean applyUpdate(OrderUpdate update) {
        Order order = orders.get(update.getOrderId());
        if (order == null)
            return false;

        order.setState(update.getState());
        return true;
    }

    /**
     * Очистить кэш заказов
     */
    public void clear() {
        currentOrderId = null;
        orders.clear();
    }

    /**
     * Убрать текущий заказ
     */
    public void clearCurrentOrder() {
        currentOrderId = null;
    }

    /**
     * Получить все заказы
     *
     * @return список заказов
     */
    public List<Order> getAllOrders() {
        List<Order> retVal = new ArrayList<>();

        for (int i = 0; i < orders.size(); i++) {
            retVal.add(orders.valueAt(i));
        }
        return retVal;
    }

    /**
     * Получить принятые заказы
     *
     * @return список заказов
     */
    public List<Order> getActiveOrders() {
        List<Order> retVal = new ArrayList<>();

        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.valueAt(i);
            if (order != null && order.isAcceptedFlag()) retVal.add(order);
        }
        return retVal;
    }
}
