package ru.zenrenix.taxophone.provider.order_provider.models.order.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.crewinfo.model.CrewUpdate;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Feedback;

/**
 * Заказ в ответах get_my_orders и get_order_state
 */
public class OrderEntity {

    @SerializedName("order_id")
    private long orderId;
    @SerializedName("source_time")
    private String arrivalTime;
    @SerializedName("create_time")
    private String createdTime;
    @SerializedName("is_prior")
    private boolean isPreorder;
    @SerializedName("is_really_accepted")
    private boolean isAccepted;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("client_name")
    private String clientName;
    @SerializedName("route_info")
    private RouteInfo routeInfo;
    @SerializedName("source")
    private String sourceAddress;
    @SerializedName("state")
    private String state;
    @SerializedName("driver_note")
    private String driverNote;
    @SerializedName("addresses")
    private List<OrderAddress> stops;
    @SerializedName("priority")
    private int priority;
    @SerializedName("crew_info")
    private CrewInfo crew;
    @SerializedName("prior_to_current_before_minutes")
    private int minutesBeforeArrival;
    @SerializedName("comment")
    private String note;
    @SerializedName("feedback")
    private Feedback tariff;
    @SerializedName("requirements")
    private List<Integer> requirementIds;
    @SerializedName("driver_name")
    private String driverName;
    @SerializedName("car_model")
    private String carModel;
    @SerializedName("bonus")
    private int bonus;
    @SerializedName("crew_track")
    private CrewUpdate crewRecord;
    @SerializedName("vtm_name")
    private String serviceName;

    public static class RouteInfo {
        @SerializedName("route_length")
        private long routeLength;
        @SerializedName("price")
        private double price;
        @SerializedName("route_time")
        private long routeTime;

        public long getRouteLength() {
            return routeLength;
        }

        public double getPrice() {
            return price;
        }

        public long getRouteTime() {
            return routeTime;
        }
    }

    public long getOrderId() {
        return orderId;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public boolean isPreorder() {
        return isPreorder;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public RouteInfo getRouteInfo() {
        return routeInfo == null ? new RouteInfo() : routeInfo;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public String getState() {
        return state;
    }

    public String getDriverNote() {
        return driverNote;
    }

    public List<OrderAddress> getStops() {
        return stops;
    }

    public int getPriority() {
        return priority;
    }

    public CrewInfo getCrew() {
        return crew;
    }

    public int getMinutesBeforeArrival() {
        return minutesBeforeArrival;
    }

    public String getNote() {
        return note;
    }

    public Feedback getTariff() {
        return tariff;
    }

    public List<Integer> getRequirementIds() {
        return requirementIds;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getCarModel() {
        return carModel;
    }

    public int getBonus() {
        return bonus;
    }

    public CrewUpdate getCrewRecord() {
        return crewRecord;
    }

    public String getServiceName() {
        return serviceName;
    }
}
