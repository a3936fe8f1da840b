/*
 * Holds one taxi crew's car, driver, position and arrival data. It can be filled by Gson from the
 * JSON names on its fields, from a live CrewUpdate, or from an order's CrewInfo. Both constructors
 * look up the client's current order in OrderManager to measure the crew's distance to the first
 * stop. The CrewUpdate path also falls back to the selected group in SelectionManager when the
 * update carries no group, and it trims the update's points to a short movement history. Static
 * helpers choose the map icon for the group that fits the current order or selection, and cache
 * rotated bitmaps per icon number. Equality and hashing use crewId alone.
 */
package ru.zenrenix.taxophone.provider.crewinfo.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.CrewInfo;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.util.Coordinates;
import ru.zenrenix.taxophone.util.Labeled;
import ru.zenrenix.taxophone.view.view.SelectCrewSwipeStackView;

public class Crew implements Serializable, Coordinates, Labeled, SelectCrewSwipeStackView.Identifiable {

    /**
     * Slots are indexed by map icon number minus one, so only icon numbers 1 to 11 have a slot.
     * Slot 0 also receives the fallback icon built for a null or default group.
     */
    private static final Drawable[] iconCache = new Drawable[11];
    private static final Drawable driverIcon = ru.zenrenix.taxophone.util.DrawableUtils.getTintedDrawable(R.drawable.ic_driver, R.color.accent);

    @Expose
    @SerializedName("crew_id")
    private int crewId;
    @Expose
    @SerializedName("car_mark")
    private String carMark;
    @Expose
    @SerializedName("car_model")
    private String carModel;
    @Expose
    @SerializedName("car_color")
    private String carColor;
    @Expose
    @SerializedName("car_number")
    private String carNumber;
    @Expose
    @SerializedName("lat")
    private double latitude;
    @Expose
    @SerializedName("lon")
    private double longitude;
    @SerializedName("direction")
    private int direction;
    @Expose
    @SerializedName("rating")
    private double rating;

    @Expose
    @SerializedName("distance")
    private double distance;
    @SerializedName("car_id")
    private long carId;
    @Expose
    @SerializedName("platform_crew_id")
    private String platformCrewId;

    @SerializedName("crew_group_id")
    private int crewGroupId;

    @Expose
    @SerializedName("driver_id")
    private int driverId;
    @Expose
    @SerializedName("driver_name")
    private String driverName;
    @Expose
    @SerializedName("driver_phone")
    private String driverPhone = "";

    @SerializedName("source_time_min")
    @Expose
    private int sourceTimeMin;

    /**
     * Transient, so it is not serialized and is null after deserialization; getCoordinateHistory
     * then hands out an empty queue.
     */
    private transient Queue<KeyPoint> coordinateHistory;

    private String etaText;
    private String addressText;
    private String favouriteKind = "usual";
    /**
     * Transient, so Java serialization drops it and a deserialized copy holds null rather than
     * on_order.
     */
    private transient String orderState = "on_order";

    public Crew() {

    }

    /**
     * Car and driver name fields stay null here because only the id, state, position, driver id,
     * group and history come from the update.
     */
    public Crew(CrewUpdate crewUpdate) {
        if (crewUpdate != null) {
            crewId = crewUpdate.getCrewId();
            orderState = crewUpdate.getState();

            List<KeyPoint> keyPoints = crewUpdate.getCoords();
            if (keyPoints != null && !keyPoints.isEmpty()) {
                // The last entry is taken as the current position. It is read before
                // buildCoordinateHistory, which reverses the list it gets.
                KeyPoint lastPoint = keyPoints.get(keyPoints.size() - 1);

                if (lastPoint != null) {
                    latitude = lastPoint.getLatitude();
                    longitude = lastPoint.getLongitude();
                    // Needs latitude and longitude assigned first, since calculateDistanceToSource
                    // reads them. With no points the distance stays 0, and getDistance retries
                    // later.
                    distance = calculateDistanceToSource();
                }
            }
            driverId = crewUpdate.getDriverId();

            assignCrewGroupId(crewUpdate);
            // The cache's last-update value is compared against millisecond gaps between points,
            // so it acts as a window in milliseconds.
            buildCoordinateHistory(crewUpdate, (int) AvailableCrewCache.getInstance().getLastUpdate());
        }
    }

    /**
     * crewGroupId and carId are never set here and stay 0, so a crew built this way reports
     * isEmpty exactly when driverId is 0.
     */
    public Crew(CrewInfo crewInfo) {
        if (crewInfo != null) {
            crewId = (int) crewInfo.getCrewId();
            latitude = crewInfo.getLat();
            longitude = crewInfo.getLon();
            rating = crewInfo.getRating();
            favouriteKind = toFavouriteKind(crewInfo);
            distance = calculateDistanceToSource();
            carColor = crewInfo.getCarColor();
            carMark = crewInfo.getCarMark();
            carModel = crewInfo.getCarModel();
            carNumber = crewInfo.getCarNumber();
            driverName = crewInfo.getDriverName();
            driverPhone = crewInfo.getDriverPhone();
            platformCrewId = crewInfo.getPlatformCrewId();
            driverId = crewInfo.getDriverId();
        }
    }

    /**
     * Uses the driver-side current route item's crew group id and searches SelectionManager's
     * items linearly for a matching type. It returns null when there is no route item, no item
     * list or no match.
     */
    private static CrewType findCurrentGroup() {
        int crewTypeId;
        ru.zenrenix.taxophone.provider.driver.model.Order order = OrderDataManager.getInstance().getCurrentRouteItem();

        if (order != null) {
            crewTypeId = order.getCrew().crewGroupId;
        } else {
            return null;
        }

        List<CrewType> items = SelectionManager.getInstance().getItems(false);
        if (items != null) {
            for (CrewType groupItem : items) {
                if (groupItem != null && groupItem.getCrewTypeId() == crewTypeId) {
                    return groupItem;
                }
            }
        }

        return null;
    }

    /**
     * Returns 0 when there is no order or no first stop. It also returns 0 when any of the four
     * coordinates is exactly 0.0, which is read as unset; this is stricter than isValid, which
     * accepts one zero coordinate.
     */
    private double calculateDistanceToSource() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return 0;
        }

        OrderAddress firstAddress = order.getFirstStop();

        if (latitude != 0.0 &&
                longitude != 0.0 &&
                firstAddress != null &&
                firstAddress.getLatitude() != 0.0 &&
                firstAddress.getLongitude() != 0.0) {

            return ru.zenrenix.taxophone.util.Distances.distanceBetween(latitude, longitude, firstAddress.getLatitude(), firstAddress.getLongitude());
        } else {
            return 0;
        }
    }

    /**
     * A cached icon is returned only for a non-null group. A null group skips the lookup and
     * rebuilds slot 0 on every call. Null and DefaultCrewType groups both get icon 1 rotated by 90
     * degrees.
     */
    public static Drawable getGroupIcon(CrewType crewGroup) {
        if (crewGroup != null && iconCache[crewGroup.getCrewMapIcon() - 1] != null) {
            return iconCache[crewGroup.getCrewMapIcon() - 1];
        }

        Resources resources = TaxophoneApplication.getInstance().getResources();

        if (crewGroup != null && !(crewGroup instanceof DefaultCrewType)) {
            // CrewType.getDrawable must return a BitmapDrawable here, or the cast throws
            // ClassCastException.
            Bitmap icon = ((BitmapDrawable) CrewType.getDrawable(crewGroup.getCrewMapIcon())).getBitmap();
            Bitmap rotatedIcon = ru.zenrenix.taxophone.util.DrawableUtils.rotate(icon, 90f);
            iconCache[crewGroup.getCrewMapIcon() - 1] = new BitmapDrawable(resources, rotatedIcon);

            return iconCache[crewGroup.getCrewMapIcon() - 1];
        } else {
            Bitmap icon = ((BitmapDrawable) CrewType.getDrawable(1)).getBitmap();
            Bitmap rotatedIcon = ru.zenrenix.taxophone.util.DrawableUtils.rotate(icon, 90f);
            iconCache[0] = new BitmapDrawable(resources, rotatedIcon);
            return iconCache[0];
        }
    }

    /**
     * The switch accepts only the three known kinds. Null or any other text, for example an
     * unknown kind from the server, becomes usual.
     */
    private String toFavouriteKind(CrewInfo crewInfo) {
        if (crewInfo != null && crewInfo.getFavouriteKind() != null) {
            switch (crewInfo.getFavouriteKind()) {
                case "usual":
                    return "usual";
                case "black":
                    return "black";
                case "favourite":
                    return "favourite";
            }
        }

        return "usual";
    }

    /**
     * A group id of 0 in the update means none was sent, so the group currently selected in
     * SelectionManager is used instead.
     */
    private void assignCrewGroupId(CrewUpdate crewUpdate) {
        if (crewUpdate != null && crewUpdate.getCrewGroupId() != 0) {
            crewGroupId = crewUpdate.getCrewGroupId();
        } else {
            crewGroupId = SelectionManager.getInstance().getSelectedId();
        }
    }

    /**
     * Keeps the newest points until their summed time gaps first pass updateInterval, including
     * the point that crosses it, and then restores oldest-first order. Example with points at 0,
     * 1000, 2000 and 3000 ms and an interval of 1500: reversed, the first gap of 1000 keeps 3000;
     * the sum then reaches 2000, so 2000 is kept and the loop stops, giving [2000, 3000]. A null
     * list leaves the field untouched; an empty list sets an empty history.
     */
    private void buildCoordinateHistory(CrewUpdate crewUpdate, int updateInterval) {
        List<KeyPoint> keyPoints = crewUpdate.getCoords();
        LinkedList<KeyPoint> coordinateHistory = new LinkedList<>();

        if (keyPoints != null) {
            Collections.reverse(keyPoints);
            long sumTime = 0;

            for (int i = 0, size = keyPoints.size(); i < size; i++) {
                try {
                    KeyPoint currentKey = keyPoints.get(i);
                    // At the last index this get throws. The catch then adds that oldest point and
                    // ends the loop, so a history that never passes the interval still includes
                    // every point.
                    KeyPoint nextKey = keyPoints.get(i + 1);
                    sumTime += currentKey.getTime().getTime() - nextKey.getTime().getTime();
                    if (sumTime <= updateInterval) {
                        coordinateHistory.add(currentKey);
                    } else {
                        coordinateHistory.add(currentKey);
                        break;
                    }
                } catch (IndexOutOfBoundsException e) {
                    coordinateHistory.add(keyPoints.get(i));
                    break;
                }
            }

            if (!coordinateHistory.isEmpty()) {
                Collections.reverse(coordinateHistory);
                coordinateHistory = new LinkedList<>(coordinateHistory);
            }

            this.coordinateHistory = coordinateHistory;
        }
    }

    /**
     * With no active driver-side order, the crew type comes from the client order's priority used
     * as a type id, or from the current selection when there is no order. With an active one it
     * comes from findCurrentGroup. A null type falls back to icon 1 in getGroupIcon.
     */
    public static Drawable getCurrentIcon() {
        Order order = OrderManager.getInstance().getOrder();
        CrewType crewType;

        if (order != null) {
            if (!OrderDataManager.getInstance().isActive()) {
                int priority = order.getOrderPriority();
                crewType = SelectionManager.getInstance().findById(priority);
            } else {
                crewType = findCurrentGroup();
            }
        } else {
            if (!OrderDataManager.getInstance().isActive()) {
                crewType = SelectionManager.getInstance().getSelected();
            } else {
                crewType = findCurrentGroup();
            }
        }

        return getGroupIcon(crewType);
    }

    public static Drawable getDefaultIcon() {
        return driverIcon;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getDriverName() {
        return driverName;
    }

    public long getCarId() {
        return carId;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * All three ids must be 0. Gson or the CrewUpdate constructor normally set at least one of
     * them.
     */
    public boolean isEmpty() {
        return crewGroupId == 0 &&
                carId == 0 &&
                driverId == 0;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setEtaText(String etaText) {
        this.etaText = etaText;
    }

    public void setCoordinateHistory(Queue<KeyPoint> coordinateHistory) {
        this.coordinateHistory = coordinateHistory;
    }

    @Override
    public boolean isValid() {
        return getLatitude() != 0.0 || getLongitude() != 0.0;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setFavouriteKind(String favouriteKind) {
        this.favouriteKind = favouriteKind;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getEtaText() {
        return etaText;
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    /**
     * Two crews with the same id are equal even if their positions or cars differ. This matches
     * hashCode, so collections treat updates of one crew as the same element.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Crew &&
                crewId == ((Crew) obj).getItemId();
    }

    @Override
    public int hashCode() {
        return crewId;
    }

    @Override
    public int getItemId() {
        return crewId;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    /**
     * A stored distance of 0 or less is recomputed against the current order on every call, so the
     * result can change when the order or its first stop changes.
     */
    public double getDistance() {
        return distance > 0 ? distance : calculateDistanceToSource();
    }

    @Override
    public String getLabel() {
        // Null car fields are concatenated as the text null before capitalizing.
        String formatLabel = carColor + " " + carMark + " " + carModel;

        return ru.zenrenix.taxophone.util.Distances.capitalize(formatLabel);
    }

    public String getCarMarkAndModel() {
        String formatLabel = carMark + " " + carModel;

        return ru.zenrenix.taxophone.util.Distances.capitalize(formatLabel);
    }

    public String getRatingText() {
        return ru.zenrenix.taxophone.util.Distances.formatDecimal(rating);
    }

    public double getRating() {
        return rating;
    }

    public boolean isFavourite() {
        return "favourite".equals(favouriteKind);
    }

    /**
     * The rating is shown only when the crew cache is in auto-accept mode and a nonzero rating was
     * received.
     */
    public boolean isRatingVisible() {
        return AvailableCrewCache.getInstance().isAutoAccept() && rating != 0.0;
    }

    public String getFavouriteKind() {
        return favouriteKind;
    }

    public String getPlatformCrewId() {
        return platformCrewId == null ? "" : platformCrewId;
    }

    public String getOrderState() {
        return orderState;
    }

    /**
     * Example: sourceTimeMin 135 gives 2 here and 15 from getSourceTimeMinutes.
     */
    public int getSourceTimeHours() {
        return sourceTimeMin / 60;
    }

    public int getSourceTimeMinutes() {
        return sourceTimeMin % 60;
    }

    public int getArrivalTime() {
        return sourceTimeMin;
    }

    public void setArrivalTime(int sourceTimeMin) {
        this.sourceTimeMin = sourceTimeMin;
    }

    @Override
    public String toString() {
        return " Crew id: " + crewId +
                ",  crewGroupId: " + crewGroupId +
                ",  mark: " + carMark +
                ",  model: " + carModel +
                ",  color: " + carColor +
                ",  number: " + carNumber;
    }

    /**
     * Splits on single spaces and keeps at most the first three parts, so "A B C D" gives [A, B,
     * C]. Returns null for a null or empty name, and a double space yields an empty part.
     */
    public String[] splitDriverName() {
        if (TextUtils.isEmpty(driverName)) {
            return null;
        }

        String[] driverName = this.driverName.split(" ");
        if (driverName.length > 3) {
            String[] splitName = new String[3];
            System.arraycopy(driverName, 0, splitName, 0, 3);
            return splitName;
        } else {
            return driverName;
        }
    }

    public String getCarColorText() {
        if (!TextUtils.isEmpty(carColor)) {
            return ru.zenrenix.taxophone.util.Distances.capitalize(carColor);
        }

        return "";
    }

    public int getDriverId() {
        return driverId;
    }

    public String getAddressText() {
        return addressText;
    }

    /**
     * The fallback queue is not stored, so items added to it are lost while the field is null.
     */
    public Queue<KeyPoint> getCoordinateHistory() {
        return coordinateHistory != null ? coordinateHistory : new LinkedList<>();
    }
}
