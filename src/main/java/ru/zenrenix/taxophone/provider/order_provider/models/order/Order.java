package ru.zenrenix.taxophone.provider.order_provider.models.order;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.provider.cancelreasons.model.CancelReason;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crewinfo.model.CrewUpdate;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBase;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order.api.OrderEntity;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;

/**
 * Класс для внутреннего использования, собирает в себе поля созданного заказа
 */
public class Order implements Comparable, OrderInfo {


    private long orderId;
    private String state;
    private String createdTime;
    private String startTime;
    private int clientId;
    private String clientName;
    private boolean isPreorder;
    private boolean isAccepted;
    private long routeLength;
    private long tripTime;
    private double price;
    private int minutesBeforeArrival;
    private String driverNote;
    private Crew crew;
    private String arrivalTime;
    private int priority;
    private Feedback tariff;
    private String note;
    private List<OrderAddress> stops = new ArrayList<>();
    private String sourceAddress;
    private TimeZoneInfo vehicleInfo;
    private CancelReason paymentInfo;
    private List<Integer> requirementIds;
    private String driverName;
    private String carModel;
    private int bonus;
    private CrewUpdate crewRecord;
    private String serviceName;

    public Order() {

    }

    /**
     * Создание заказа из полученной сущности заказа
     *
     * @param orderEntity - полученный объект заказа такси
     */
    public Order(OrderEntity orderEntity) {
        this();
        orderId = orderEntity.getOrderId();
        arrivalTime = orderEntity.getArrivalTime();
        createdTime = orderEntity.getCreatedTime();
        startTime = orderEntity.getArrivalTime();
        isPreorder = orderEntity.isPreorder();
        isAccepted = orderEntity.isAccepted();
        clientId = orderEntity.getClientId();
        clientName = orderEntity.getClientName();
        routeLength = orderEntity.getRouteInfo().getRouteLength();
        price = orderEntity.getRouteInfo().getPrice();
        tripTime = orderEntity.getRouteInfo().getRouteTime() * 60;
        sourceAddress = orderEntity.getSourceAddress();
        state = orderEntity.getState();
        driverNote = orderEntity.getDriverNote();
        stops = orderEntity.getStops();
        priority = orderEntity.getPriority();
        crew = orderEntity.getCrew() == null ? null : new Crew(orderEntity.getCrew());
        minutesBeforeArrival = orderEntity.getMinutesBeforeArrival();
        note = orderEntity.getNote();
        tariff = orderEntity.getTariff();
        requirementIds = orderEntity.getRequirementIds();
        driverName = orderEntity.getDriverName();
        carModel = orderEntity.getCarModel();
        bonus = orderEntity.getBonus();
        crewRecord = orderEntity.getCrewRecord();
        serviceName = orderEntity.getServiceName();
    }

    /**
     * Статусы не завершенных заказов
     *
     * @return - массив текстовых представлений статус
     */
    public static List<String> getNewStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("crew_assigned");
            add("crew_at_place");
            add("waiting_confirm");
            add("driver_refused");
        }});
    }

    /**
     * Статусы заказов, начиная с прибытия экипажа
     *
     * @return массив текстового представления статусов
     */
    public static List<String> getCompletedStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
            add("aborted");
            add("driver_refused");
        }});
    }

    /**
     * Информация о причине отмены заказа
     *
     * @return - причина отмены
     */
    public CancelReason getPaymentInfo() {
        return paymentInfo;
    }

    /**
     * Время исполнения предварительного заказа
     *
     * @return - true если время исполнения вышло
     */
    public boolean isPreorderDue() {
        if (!isPreorder) {
            return false;
        }

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date fixTimeDate = TimeZoneManager.getInstance().toServerTime(dateFormat.parse(getStartTime()));

            Calendar fixTimeLessNotifyIntervalCalendar = Calendar.getInstance();
            fixTimeLessNotifyIntervalCalendar.setTime(fixTimeDate);
            fixTimeLessNotifyIntervalCalendar.add(Calendar.MINUTE, minutesBeforeArrival * -1);

            // дата и время сейчас
            Calendar nowCalendar = Calendar.getInstance();
            return nowCalendar.after(fixTimeLessNotifyIntervalCalendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Имя водителя, назначенного на заказ
     *
     * @return - имя
     */
    public int getClientId() {
        return clientId;
    }

    public long getTripTime() {
        return tripTime;
    }

    public String getDriverName() {
        return driverName;
    }

    /**
     * Бонус начисляемый за заказ
     *
     * @return - сумма бонуса
     */
    public int getBonus() {
        return bonus;
    }

    /**
     * Данные экипажа
     *
     * @return - данные экипажа
     */
    public CrewUpdate getCrewRecord() {
        return crewRecord;
    }

    /**
     * Информация о машине
     *
     * @return - информация
     */
    public TimeZoneInfo getVehicleInfo() {
        return vehicleInfo;
    }

    @Override
    public AddressBase getAddressTo() {
        return getLastStop();
    }

    @Override
    public AddressBase getAddressFrom() {
        return getFirstStop();
    }

    /**
     * Время прибытия назначенного экипажа
     *
     * @return - время
     */
    public String getArrivalTime() {
        return arrivalTime;
    }

    /**
     * Установка информации о машине
     *
     * @param vehicleInfo - информация о машине
     */
    public void setVehicleInfo(TimeZoneInfo vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    /**
     * Причина отмены заказа
     *
     * @param paymentInfo - информация о причине отмены
     */
    public void setCancelReason(CancelReason paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    /**
     * Данные по назначенному экипажу на заказ
     *
     * @param crewInfo - информация о экипаже
     */
    public void setCrew(Crew crewInfo) {
        this.crew = crewInfo;
    }

    public int compareOrder(Order another) {
        if (!isPreorder && another.isPreorder) {
            return -1;
        }
        if (isPreorder && !another.isPreorder) {
            return 1;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            if (!isPreorder && !another.isPreorder) {
                return dateFormat.parse(createdTime).compareTo(dateFormat.parse(another.getCreatedTime()));
            } else if (isPreorder && another.isPreorder) {
                return dateFormat.parse(startTime).compareTo(dateFormat.parse(another.getStartTime()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Установка Id заказа
     *
     * @param orderId - Id заказа
     */
    public void setState(String state) {
        this.state = state;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    /**
     * Id заказа
     *
     * @return - id
     */
    @Override
    public long getId() {
        return orderId;
    }

    /**
     * Список адресов заказа
     *
     * @return список адресов, начиная с начального
     */
    public List<OrderAddress> getStops() {
        return stops;
    }

    /**
     * Первый адрес заказа
     *
     * @return - адрес
     */
    public OrderAddress getFirstStop() {
        if (stops != null && stops.size() > 0)
            return stops.get(0);
        return null;
    }

    /**
     * Последний адрес заказа
     *
     * @return - адрес
     */
    public OrderAddress getLastStop() {
        return stops != null && stops.size() > 1 ? stops.get(stops.size() - 1) : null;
    }

    /**
     * Время создания заказа
     *
     * @return - время создания
     */
    public String getCreatedTime() {
        return createdTime;
    }

    /**
     * Время выполнения заказа
     *
     * @return - время
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * Представление даты заказа
     *
     * @return - date string
     */
    @Override
    public String getDateText() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date startTime;
        try {
            startTime = TimeZoneManager.getInstance().toServerTime(dateFormat.parse(this.startTime));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return DateFormat.getDateFormat(TaxophoneApplication.getContext()).format(startTime) + ", " + "\n" +
                DateFormat.getTimeFormat(TaxophoneApplication.getContext()).format(startTime);
    }


    /**
     * Сколько времени, примерно осталось до подачи машины
     *
     * @return - строка подсказки
     */
    @Override
    public String getTimeToArrive() {
        if (!TextUtils.isEmpty(arrivalTime)) {
            Date arrivalTime = DateUtils.parseTimestamp(this.arrivalTime);
            long diff = arrivalTime.getTime() - TimeZoneManager.getInstance().toLocalTime(new Date()).getTime();

            if (diff > 60000L) {
                long minutes = diff / 60000L;

                return TaxophoneApplication.getContext().getString(R.string.time_minutes_abbr, minutes);
            } else {
                return TaxophoneApplication.getContext().getString(R.string.available_crews_time_to_arrive_now);
            }
        }

        return null;
    }

    public String getElapsedTime() {
        long diff = TimeZoneManager.getInstance().toLocalTime(new Date()).getTime() - DateUtils.parseTimestamp(startTime).getTime();

        return TaxophoneApplication.getContext().getString(R.string.time_minutes_abbr, Math.max(diff / 60000L, 0L));
    }

    /**
     * Предварительный ли заказ
     *
     * @return - true если предварительный
     */
    @Override
    public boolean isPreorderInfo() {
        return isPreorder;
    }

    public boolean isAcceptedFlag() {
        return isAccepted;
    }

    /**
     * Длина маршрута заказа
     *
     * @return - расстояние
     */
    public long getRouteLength() {
        return routeLength;
    }

    /**
     * Сумма заказа
     *
     * @return - сумма
     */
    public double getPrice() {
        return price;
    }

    /**
     * Ключ статуса заказ
     *
     * @return - ключ статуса
     */
    @Override
    public String getStateKey() {
        return state;
    }

    /**
     * Текстовое представление текущего статуса заказа
     *
     * @return - представления статуса
     */
    @Override
    public String getStateText() {
        switch (state) {
            case "new": {
                return TaxophoneApplication.getContext().getString(R.string.order_state_new_desc);
            }
            case "in_queue": {
                return TaxophoneApplication.getContext().getString(R.string.order_in_queue);
            }
            case "crew_assigned": {
                return TaxophoneApplication.getContext().getString(R.string.available_crews_time_to_arrive_now);
            }
            case "crew_at_place": {
                return TaxophoneApplication.getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            }
            case "client_inside": {
                return TaxophoneApplication.getContext().getString(R.string.available_crews_status_on_the_way);
            }
            case "calc_completed": {
                return TaxophoneApplication.getContext().getString(R.string.order_state_pay_type_defined_desc);
            }
            case "pay_type_defined": {
                return TaxophoneApplication.getContext().getString(R.string.order_state_pay_type_defined_desc);
            }
            case "finished": {
                return TaxophoneApplication.getContext().getString(R.string.order_state_finished_desc);
            }
            case "aborted": {
                return TaxophoneApplication.getContext().getString(R.string.finish_order_cancelled_warning_msg);
            }
            case "waiting_confirm": {
                return TaxophoneApplication.getContext().getString(R.string.available_crews_status_checking_availability);
            }
            case "driver_refused": {
                return TaxophoneApplication.getContext().getString(R.string.order_state_driver_refused_desc);
            }
        }

        return TaxophoneApplication.getContext().getString(R.string.order_state_new_desc);
    }

    /**
     * Завершен ли расчет заказа
     *
     * @return - true если завершен
     */
    public boolean isCalcCompleted() {
        return "calc_completed".equals(state);
    }

    /**
     * Определён ли тип оплаты заказа
     *
     * @return - true если определён
     */
    public boolean isPayTypeDefined() {
        return "pay_type_defined".equals(state);
    }

    /**
     * Завершён ли заказ
     *
     * @return - true если завершен
     */
    public boolean isFinished() {
        return "finished".equals(state);
    }

    /**
     * Отменён ли заказ
     *
     * @return - true если да
     */
    public boolean isAborted() {
        return "aborted".equals(state);
    }

    /**
     * Рассчитан, оплачен или завершён ли заказ
     *
     * @return - true - если да
     */
    public boolean isPaidOrFinished() {
        return "calc_completed".equals(state) ||
                "pay_type_defined".equals(state) ||
                "finished".equals(state);
    }

    /**
     * Примечание водителя к заказу
     *
     * @return - текст примечания
     */
    public String getDriverNote() {
        return driverNote;
    }

    /**
     * Информация о назначенном экипаже (null, если экипаж не назначен)
     *
     * @return - данные по экипажу
     */
    @Override
    public Crew getCrewInfo() {
        return crew;
    }

    /**
     * Назначен ли экипаж
     *
     * @return - true если назначен
     * @see #getCrewInfo() для получения данных по экипажу
     */
    @Override
    public boolean hasCrewInfo() {
        return crew != null;
    }

    /**
     * Представление заказа
     *
     * @return - созданный
     */
    @Override
    public OrderState getOrderState() {
        return OrderState.CREATED;
    }

    /**
     * Приоритет заказа
     *
     * @return - приоритет
     */
    @Override
    public int getOrderPriority() {
        return priority;
    }

    /**
     * За сколько минут до времени предварительного заказа он считается наступившим
     *
     * @return в минутах
     */
    public int getMinutesBeforeArrival() {
        return minutesBeforeArrival;
    }

    @Override
    public int compareTo(Object another) {
        return compareOrder((Order) another);
    }
}
