package ru.zenrenix.taxophone.provider.order_provider.models.order;

import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBase;

/**
 * Интерфейс для получения информации о заказах и черновиках в универсальной форме
 */
public interface OrderInfo {

    /**
     * Последний адрес поездки, независимо от того, созданный это заказ или черновик
     *
     * @return последний адрес
     */
    AddressBase getAddressTo();

    /**
     * Первый адрес поездки, независимо от того, созданный это заказ или черновик
     *
     * @return первый адрес
     */
    AddressBase getAddressFrom();

    /**
     * Уникальный ID заказа
     *
     * @return - Id заказа
     */
    long getId();

    /**
     * Дата исполнения заявки
     *
     * @return дата в текстовом представлении
     */
    String getDateText();

    /**
     * Время до прибытия экипажа к клиенту
     *
     * @return время представленное в текстовом виде
     */
    String getTimeToArrive();

    /**
     * Получение значения, обозначающего, предварительная ли это заявка или актуальная
     *
     * @return значение, обозначающее, предварительная ли это заявка или актуальная
     */
    boolean isPreorderInfo();

    /**
     * Текущее состояние заявки
     *
     * @return - identifier
     */
    String getStateKey();

    /**
     * Текущее состояние заявки в представлении
     *
     * @return - строка
     */
    String getStateText();


    /**
     * Получить {@link Crew}, назначенный на заказ
     *
     * @return Экипаж
     */
    Crew getCrewInfo();

    /**
     * Проверка на то, был ли при созданном заказе назначен экипаж
     *
     * @return true, если экипаж был назначен
     */
    boolean hasCrewInfo();

    /**
     * Получаем состояние заказа: созданный заказ или черновик
     *
     * @return - состояние
     */
    OrderState getOrderState();

    /**
     * Приоритет заявки
     *
     * @return - приоритет
     */
    int getOrderPriority();

    /**
     * Вид заказа: черновик или созданный заказ
     */
    enum OrderState {
        UNCREATED, //Draft
        CREATED //Order
    }

}
