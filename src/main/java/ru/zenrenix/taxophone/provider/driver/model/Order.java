/*
 * Models one order as returned by the orders API: id, state string and crew info come from JSON,
 * while crew member points are set later through setCrewMembers. The state string drives
 * everything else: getStatusText maps it to a display string resource, and three fixed state lists
 * classify it as cancelled, completed or terminal. Identity rests only on the order id, for both
 * equals and hashCode.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

public class Order {
    @Expose
    @SerializedName("order_id")
    private long orderId;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("crew_info")
    private Crew crewInfo;
    /**
     * Carries no serialization annotations; it is filled only through setCrewMembers.
     */
    private List<GeoPoint> crewMembers;

    /**
     * Resolves the text through the application's resources, so the application instance must
     * exist. A null state returns null; new, in_queue and waiting_confirm share one string,
     * calc_completed, pay_type_defined and finished share another, aborted and driver_refused
     * share a third, and any unknown state falls back to the new string.
     */
    public static String getStatusText(String state) {
        Resources resource = TaxophoneApplication.getInstance().getResources();
        return state != null ? resource.getString(
                state.equals("new") ? R.string.special_transport_work_status_new :
                        state.equals("in_queue") ? R.string.special_transport_work_status_new :
                                state.equals("waiting_confirm") ? R.string.special_transport_work_status_new :
                                        state.equals("crew_assigned") ? R.string.special_transport_work_status_assigned :
                                                state.equals("crew_at_place") ? R.string.special_transport_work_status_at_place :
                                                        state.equals("client_inside") ? R.string.special_transport_work_status_client_inside :
                                                                state.equals("calc_completed") ? R.string.special_transport_work_status_client_finished :
                                                                        state.equals("pay_type_defined") ? R.string.special_transport_work_status_client_finished :
                                                                                state.equals("finished") ? R.string.special_transport_work_status_client_finished :
                                                                                        state.equals("aborted") ? R.string.special_transport_work_status_client_aborted :
                                                                                                state.equals("driver_refused") ? R.string.special_transport_work_status_client_aborted :
                                                                                                        R.string.special_transport_work_status_new
        ) : null;
    }

    /**
     * Terminal states are exactly the completed states plus the cancelled ones; a new read-only
     * list is built on each call.
     */
    private static List<String> getTerminalStates() {
        List<String> terminalStates = new ArrayList<String>() {{
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
            add("aborted");
            add("driver_refused");
        }};
        return Collections.unmodifiableList(terminalStates);
    }

    /**
     * Read-only list of the two states counted as cancelled; each is also terminal.
     */
    private static List<String> getCancelledStates() {
        List<String> cancelledStates = new ArrayList<String>() {{
            add("aborted");
            add("driver_refused");
        }};
        return Collections.unmodifiableList(cancelledStates);
    }

    /**
     * Read-only list of the three states counted as completed; each is also terminal.
     */
    private static List<String> getCompletedStates() {
        List<String> completedStates = new ArrayList<String>() {{
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
        }};
        return Collections.unmodifiableList(completedStates);
    }

    public long getId() {
        return orderId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCrewMembers(List<GeoPoint> crewMembers) {
        this.crewMembers = crewMembers;
    }

    public void setCrew(Crew crewInfo) {
        this.crewInfo = crewInfo;
    }

    public String getState() {
        return state;
    }

    public Crew getCrew() {
        return crewInfo;
    }

    /**
     * A null or empty state returns false here and in the two checks below.
     */
    public boolean isCancelled() {
        return !TextUtils.isEmpty(state) && getCancelledStates().contains(state);
    }

    public boolean isCompleted() {
        return !TextUtils.isEmpty(state) && getCompletedStates().contains(state);
    }

    public boolean isTerminal() {
        return !TextUtils.isEmpty(state) && getTerminalStates().contains(state);
    }

    /**
     * Returns null when no members were set, otherwise a new array copy, so changing the array
     * does not touch the stored list.
     */
    public GeoPoint[] getCrewMembers() {
        if (crewMembers == null) {
            return null;
        }

        return crewMembers.toArray(new GeoPoint[0]);
    }

    /**
     * Two orders are equal when their ids match, whatever their state or crew.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Order that = (Order) o;

        return orderId == that.orderId;
    }

    /**
     * Long.hashCode folds the high 32 bits into the low ones, while older platforms just truncate;
     * both agree for ids below 2^31, e.g. id 42 hashes to 42 either way, and either choice stays
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Long.hashCode(orderId);
        }

        return (int) orderId;
    }
}
