package ru.zenrenix.taxophone.provider.order_provider.models.order;

import android.location.Location;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBase;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;

/**
 * Черновик заказа
 */
public class DraftOrder implements OrderInfo {

    private String id; //Id чернового заказа

    private List<AddressBeforeCreating> stops = new ArrayList<>();
    private String comment;
    private TimeZoneInfo vehicle;
    private Crew crewInfo;

    private Date createdDate = new Date();

    private boolean isEdited;
    private boolean isNew = true;
    private boolean isReady;

    private String stateText = "new";

    private boolean hasDestination() {
        // getLastStop returns null for a single-element list, so a lone pickup never counts as a
        // destination.
        return getStopCount() >= 2 || (getLastStop() != null && !TextUtils.isEmpty(getLastStop().getLabel()));
    }

    /**
     * Получить последний адрес поездки
     *
     * @return - последний адрес
     */
    @Override
    public AddressBase getAddressTo() {
        return getLastStop();
    }

    /**
     * Получить первый адрес поездки
     *
     * @return - первый адрес
     */
    @Override
    public AddressBase getAddressFrom() {
        return getFirstStop();
    }

    /**
     * Перейти на новый адрес в поездке
     *
     * @param currentStopIndex - текущий индекс
     * @return - новый адрес
     */
    public AddressBeforeCreating getNextStop(int currentStopIndex) {
        int index = currentStopIndex + 1;

        // Returns null for the last stop, for an out-of-range index, and when there is at most one
        // address.
        return stops.size() > 1
                && index < stops.size() ? stops.get(index) : null;
    }

    /**
     * Установить адрес на указанную позицию
     *
     * @param stopNumber - номер остановки
     * @param address    - адрес
     */
    public void setStop(int stopNumber, AddressBeforeCreating address) {
        // Any index out of range, including a negative one, appends the address instead of
        // throwing.
        if (stopNumber >= 0 && stopNumber < stops.size()) {
            stops.set(stopNumber, address);
        } else {
            stops.add(address);
        }
    }

    /**
     * Установить Id заказа
     *
     * @param id - id заказа
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Установить дату создания чернового заказа
     *
     * @param currentDate - дата
     */
    public void setCreatedDate(Date currentDate) {
        // Converted to the order's time zone while OrderDataManager is active, otherwise to local
        // time; setDepartureDate stores its value unconverted.
        this.createdDate = OrderDataManager.getInstance().isActive() ?
                TimeZoneManager.getInstance().toOrderTimeZone(currentDate) : TimeZoneManager.getInstance().toLocalTime(currentDate);
    }

    /**
     * Установить время подачи, уже во времени службы
     *
     * @param departureDate - дата
     */
    public void setDepartureDate(Date departureDate) {
        this.createdDate = departureDate;
    }

    /**
     * Установить список адресов
     *
     * @param stops - список адресов
     */
    public void setStops(List<AddressBeforeCreating> stops) {
        this.stops = stops;
    }

    /**
     * Установить информацию о машине
     *
     * @param vehicleInfo - информация о машине
     */
    public void setVehicle(TimeZoneInfo vehicleInfo) {
        this.vehicle = vehicleInfo;
    }

    /**
     * Установить данные по экипажу назначенному на заказ
     *
     * @param crewInfo - данные по экипажу
     */
    public void setCrewInfo(Crew crewInfo) {
        this.crewInfo = crewInfo;
    }

    /**
     * Обновить первый адрес
     *
     * @param firstAddress - новый адрес для первого адреса
     */
    public void updateFirstStop(AddressBeforeCreating firstAddress) {
        AddressBeforeCreating oldFirstStop = getFirstStop();
        if (firstAddress != null && firstAddress.getLabel() != null
                && oldFirstStop != null && oldFirstStop.getLabel() != null) {

            // When the same address is chosen again without an entrance, the previously entered
            // entrance is kept.
            if (firstAddress.getLabel().equals(oldFirstStop.getLabel())
                    && !TextUtils.isEmpty(oldFirstStop.getEntrance())
                    && TextUtils.isEmpty(firstAddress.getEntrance()))
                firstAddress.setEntrance(oldFirstStop.getEntrance());
        }

        if (stops.size() == 0) {
            stops.add(0, firstAddress);

            // With an empty list, the new first address marks the draft as edited only if it is
            // non-null, valid and non-empty.
            if (firstAddress == null || !firstAddress.isValid() || firstAddress.isEmpty()) {
                return;
            }
        } else {
            AddressBeforeCreating oldFirstAddress = stops.get(0);
            stops.set(0, firstAddress);

            // A null replacement is still stored at index 0; there is just nothing to compare, so
            // the edited flag is not touched.
            if (oldFirstAddress == null || firstAddress == null) {
                return;
            }

            AddressBeforeCreating newFirstAddress = stops.get(0);
            final int DIST_THRESHOLD = 20;
            float[] distanceResults = new float[3];
            // Location.distanceBetween writes the distance in metres to index 0 and the bearings
            // to indexes 1 and 2, so the array needs at least three slots.
            Location.distanceBetween(oldFirstAddress.getLatitude(), oldFirstAddress.getLongitude(),
                    newFirstAddress.getLatitude(), newFirstAddress.getLongitude(),
                    distanceResults);
            float distance = distanceResults[0];
            // The draft counts as edited only when both addresses are valid and the pickup moved
            // more than 20 metres; smaller shifts, such as re-geocoding the same point, leave the
            // edited flag unchanged.
            if (!oldFirstAddress.isValid() || !newFirstAddress.isValid() || !(distance > DIST_THRESHOLD)) {
                return;
            }
        }

        isEdited = true;
    }

    /**
     * Вставить адрес по указанному id
     *
     * @param address     - адрес
     * @param stopsNumber - позиция(без учета первого адреса, т.к. он по умолчанию первый)
     */
    public void setAddress(AddressBeforeCreating address, int stopsNumber) {
        // Index 0 is reserved for the pickup address, so stop numbers are shifted by one.
        int idx = stopsNumber + 1;
        if (idx == stops.size()) {
            stops.add(address);
        } else {
            // Pads with null placeholders so the index exists, e.g. with one stop and stopsNumber
            // 2, indexes 1 and 2 get null and the address goes to index 3.
            while (idx >= stops.size()) {
                stops.add(null);
            }

            stops.set(idx, address);
        }
    }

    /**
     * Готов ли черновик создаться в состояние полноценного заказа
     *
     * @param ready - готов ли
     */
    public void setReady(boolean ready) {
        this.isReady = ready;
    }

    /**
     * Готов ли черновик создаться в состояние полноценного заказа
     *
     * @return - готов ли
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * Id не созданного заказа, всегда равен 0
     *
     * @return - всегда 0
     */
    @Override
    public long getId() {
        // Drafts have no server id; use getSafeId for the draft's string id, which is empty when
        // unset.
        return 0;
    }

    /**
     * Удалить остановку(выкинуть адрес) по номеру
     *
     * @param position - номер остановки
     */
    public void removeStop(int position) {
        int idx = position + 1;
        // This only holds for position -1 on a one-element list; the pickup slot is nulled instead
        // of removed, so the list keeps its size of 1.
        if (idx == 0 && idx == stops.size() - 1) {
            stops.set(idx, null);
            return;
        }

        if (idx < stops.size()) {
            stops.remove(idx);
        }
    }

    /**
     * Установить комментарий
     *
     * @param comment - комментарий
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Конечный адрес
     *
     * @param lastAddress - адрес
     */
    public void setLastStop(AddressBeforeCreating lastAddress) {
        switch (stops.size()) {
            case 0:
                // An empty pickup placeholder keeps the destination from landing at index 0, so
                // the list always ends with two elements here.
                stops.add(new AddressBeforeCreating());
                break;
            case 1:
                break;
            default:
                stops.set(stops.size() - 1, lastAddress);
                return;
        }

        stops.add(lastAddress);
    }

    /**
     * Новый ли заказ(то есть черновик)
     *
     * @param isNew - новый
     */
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Данные по экипажу, установленные в черновик
     *
     * @return - данные по экипажу
     */
    public Crew getCrew() {
        return crewInfo;
    }

    /**
     * Добавить адрес в конец списка
     *
     * @param address - адрес
     */
    public void addStop(AddressBeforeCreating address) {
        stops.add(address);
    }

    /**
     * Указать(определить) редактирован ли заказ
     *
     * @param isEdited - изменён ли
     */
    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
    }

    /**
     * Новый ли заказ (то есть черновик)
     *
     * @return - новый ли
     */
    public boolean isNewFlag() {
        return isNew;
    }

    /**
     * Текстовое представление даты создания черновика
     *
     * @return - дата
     */
    public String getCreatedDateText() {
        // Produces 14 digits from year to seconds with no separators. Locale.US keeps the digits
        // ASCII, and a new formatter is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat odateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        return odateFormat.format(createdDate);
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public List<AddressBeforeCreating> getStops() {
        return stops;
    }

    @Override
    public String getDateText() {
        return null;
    }

    @Override
    public String getTimeToArrive() {
        return null;
    }

    /**
     * Предварительный ли заказ
     *
     * @return - true, если черновик не новый
     */
    @Override
    public boolean isPreorderInfo() {
        return !isNew;
    }

    public AddressBeforeCreating getFirstStop() {
        return stops.size() > 0 ? stops.get(0) : null;
    }

    public AddressBeforeCreating getLastStop() {
        // Requires at least two elements, so the pickup is never reported as the last stop.
        return stops.size() > 1 ? stops.get(stops.size() - 1) : null;
    }

    /**
     * Оставить только первый адрес
     */
    public void resetStops() {
        if (stops != null && stops.size() > 1) {
            // subList returns a view backed by the previous list, not a separate copy.
            stops = stops.subList(0, 1);
        }
    }

    /**
     * Ключ статуса заказа
     *
     * @return ключ в виде identifier'а
     */
    @Override
    public String getStateKey() {
        return stateText;
    }

    /**
     * Получение в виде строки информации о статусе черновика
     *
     * @return статус в виде строки
     */
    @Override
    public String getStateText() {
        return TaxophoneApplication.getContext().getString(R.string.order_state_null_desc);
    }

    public int getStopCount() {
        // Returns 0 whenever commission is disabled. Otherwise it counts stops after the pickup
        // with a floor of 1, e.g. three addresses give 2 and one address gives 1.
        if (!OrderManager.getInstance().isCommissionEnabled()) return 0;

        int length = stops.size() - 1;
        if (length < 1) return 1;

        return length;
    }

    public int getStopTotal() {
        // Example with commission enabled and addresses [A, B, C]: the stop count 2 plus the
        // pickup gives 3; with only [A] the result is 1.
        int retVal = 0;
        if (hasDestination()) retVal = getStopCount();
        if (getFirstStop() != null) retVal++;

        return retVal;
    }

    public boolean isMultiStop() {
        return getStopCount() >= 2;
    }

    public String getSafeId() {
        return id == null ? "" : id;
    }

    public TimeZoneInfo getVehicleInfo() {
        return vehicle;
    }

    public String getComment() {
        return comment;
    }

    public boolean isEditedOrder() {
        return isEdited;
    }

    @Override
    public Crew getCrewInfo() {
        // The crew set through setCrewInfo is read with getCrew; this override always reports that
        // there is none.
        return null;
    }

    @Override
    public boolean hasCrewInfo() {
        return false;
    }

    @Override
    public OrderState getOrderState() {
        return OrderState.UNCREATED;
    }

    @Override
    public int getOrderPriority() {
        return SelectionManager.getInstance().getSelectedId();
    }
}
