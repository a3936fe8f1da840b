/*
 * Describes one marker to draw on the map: its position, the image views that render it, a layout
 * resource and a numeric marker type. It also holds crew data (type id, coordinate history,
 * current point) and bookkeeping fields: id, creation and update times, highlight and
 * animation-cancel flags. The constructors build address pins and a current-location marker with
 * fixed type codes; all other fields are set through setters. Equality depends only on the marker
 * type, so two markers with the same code are equal whatever their positions.
 */
package ru.zenrenix.taxophone.view.view.cancel;

import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBase;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.view.map.markers.PinIconFactory;

public class MapMarker {

    /**
     * The address constructors and a non-null Location each put one ImageView here. Otherwise the
     * list stays null until setViews is called.
     */
    private List<ImageView> views;

    private LatLng position;

    private Date createdAt;

    private Date updatedAt;

    private boolean highlighted;

    private int layoutRes;

    /**
     * The type is boxed so an unset type can be null. In equals, a null type matches nothing
     * except the same instance.
     */
    private Integer markerType;
    private int crewTypeId;

    /**
     * Stays -1 until setId is called.
     */
    private long id = -1;

    private Queue<KeyPoint> coordinateHistory;

    private KeyPoint currentPoint;

    private boolean animationCanceled;

    public MapMarker() {
    }

    public MapMarker(AddressBase address, int type) {
        int markerType;
        layoutRes = R.layout.layout_address_marker_view;
        // maps the pin kind to the marker type code
        switch (type) {
            case 1:
                markerType = -101;
                break;
            case 2:
                markerType = -103;
                break;
            case 3:
                markerType = 3;
                break;
            // Any type other than 1, 2 or 3, such as 0 or 7, gets -100. That is the same code the
            // boolean constructor gives when departure is true.
            default:
                markerType = -100;
        }
        setMarkerType(markerType);
        layoutRes = R.layout.layout_pin_marker_view;
        ImageView view = PinIconFactory.createPinImage(type);
        this.views = new ArrayList<>();
        views.add(view);
        this.position = new LatLng(address.getLatitude(), address.getLongitude());
    }

    public MapMarker(AddressBase address, boolean departure) {
        int markerType;
        layoutRes = R.layout.layout_address_marker_view;
        // true gives -100 and false gives -101. These match the int constructor's default case and
        // case 1.
        markerType
                = departure
                ? -100
                : -101;
        setMarkerType(markerType);
        layoutRes = R.layout.layout_pin_marker_view;
        ImageView view = PinIconFactory.createStaticPinImage(departure);
        this.views = new ArrayList<>();
        views.add(view);
        this.position = new LatLng(address.getLatitude(), address.getLongitude());
    }

    public MapMarker(Location location) {
        // A null location leaves every field at its default, including a null marker type and null
        // views.
        if (location == null) return;
        layoutRes = R.layout.layout_address_marker_view;
        this.position = new LatLng(location.getLatitude(), location.getLongitude());
        // -102 is used only by this constructor and differs from the address pin codes -100, -101,
        // -103 and 3.
        markerType = -102;

        ImageView view = new ImageView(TaxophoneApplication.getAppContext());
        view.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_current_location));
        this.views = new ArrayList<>();
        views.add(view);
    }

    public Integer getMarkerType() {
        return (markerType);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setViews(List<ImageView> views) {
        this.views = views;
    }

    public void setCoordinateHistory(Queue<KeyPoint> coordinateHistory) {
        this.coordinateHistory = coordinateHistory;
    }

    public void setCurrentPoint(KeyPoint currentPoint) {
        this.currentPoint = currentPoint;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public int getLayoutRes() {
        return (layoutRes);
    }

    /**
     * Searches the crew types of the currently synced selection for one whose id equals this
     * marker's crewTypeId, and returns that type's map icon. If ids repeat, the first match wins.
     * mockType is returned when there is no selection, when it has no crew types, or when nothing
     * matches; an unset crewTypeId of 0 matches only a crew type with id 0.
     */
    public int resolveMarkerType(int mockType) {
        CrewTypeGroup typeGroup = SelectionManager.getInstance().getCurrentSynced();
        if (typeGroup == null) return (mockType);
        List<CrewType> crewTypes = typeGroup.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) return (mockType);
        for (CrewType type : crewTypes) {
            if (type.getCrewTypeId() == getCrewTypeId()) {
                return (type.getCrewMapIcon());
            }
        }
        return (mockType);
    }

    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public List<ImageView> getViews() {
        return (views);
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public LatLng getPosition() {
        return (position);
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public Queue<KeyPoint> getCoordinateHistory() {
        // Never returns null. Without a stored history, each call returns a fresh empty
        // LinkedList, so anything added to that list is lost.
        return coordinateHistory == null ? new LinkedList<>() : coordinateHistory;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) return false;
        if (obj == this) return true;

        if (!(obj instanceof MapMarker)) return false;

        MapMarker other = (MapMarker) obj;
        // Only the marker types are compared; position, id and views are ignored. For example, two
        // departure pins at different addresses are equal because both carry -100.
        return getMarkerType() != null && other.getMarkerType() != null
                && getMarkerType().equals(other.getMarkerType());
    }

    public int getCrewTypeId() {
        return (crewTypeId);
    }

    public KeyPoint getCurrentPoint() {
        return currentPoint;
    }

    /**
     * Base markers can always be clustered; RouteMarker overrides this to return false.
     */
    public boolean isClusterable() {
        return true;
    }

    public long getId() {
        return id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setAnimationCanceled(boolean animationCanceled) {
        this.animationCanceled = animationCanceled;
    }

    public boolean isAnimationCanceled() {
        return animationCanceled;
    }
}
