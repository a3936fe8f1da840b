/*
 * Builds MapMarker objects for crews, order addresses, route points and road events, picking each
 * crew's icon from the selected crew type group and the selected client's crew group filter. The
 * public factory methods fill in position, marker type and crew type id, then hand the chosen icon
 * id to addMarkerIcon. That method wraps a rotated bitmap, plus a highlight background for a
 * selected crew, in ImageViews attached to the marker. Icon lookups read the SelectionManager,
 * ClientRepository and OrderManager singletons at call time, so results follow their current
 * selection. markerComparator orders markers by the time of the coordinate history entry returned
 * by peek.
 */
package ru.zenrenix.taxophone.view.view.map.markers;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEventType;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MapMarker;
import ru.zenrenix.taxophone.view.view.cancel.RouteMarker;

public class MapMarkerFactory {
    /**
     * Icon id for markers with no better match: the crew map icon of the currently selected crew
     * type, or 1 when nothing is selected.
     */
    public static int getDefaultMarkerType() {
        CrewType crewType = SelectionManager.getInstance().getSelected();
        if (crewType != null) {
            return crewType.getCrewMapIcon();
        }

        return 1;
    }

    /**
     * Walks the current crew type group for the first type whose id equals the crew's group id. It
     * uses that type's map icon only if the client has no active group filter or the filter lists
     * that icon; otherwise defaultIcon is kept. Example: crew group 3 and a group holding type 3
     * with icon 5 give 5 with filter [2, 5], but defaultIcon with filter [2]. A null crew also
     * gives defaultIcon.
     */
    private static int getMarkerTypeForCrew(int defaultIcon, Crew crew) {
        List<Integer> crewGroupsFilter = null;
        ClientInfo client = ClientRepository.getInstance().getSelectedClient();
        if (client != null && client.isUseCrewGroupsFilter()) {
            crewGroupsFilter = client.getCrewGroupsFilter();
        }

        int mapIcon = defaultIcon;

        if (crew != null) {
            CrewTypeGroup selectedCrewTypeGroup = SelectionManager.getInstance().getCurrent();
            if (selectedCrewTypeGroup != null) {
                List<CrewType> availableTypes = selectedCrewTypeGroup.getCrewTypes();
                if (availableTypes != null && !availableTypes.isEmpty()) {
                    for (CrewType type : availableTypes) {
                        if (type != null && type.getCrewTypeId() == crew.getCrewGroupId()) {
                            int typeIcon = type.getCrewMapIcon();
                            if (crewGroupsFilter == null || crewGroupsFilter.contains(typeIcon)) {
                                mapIcon = typeIcon; // TODO а что делать, если фильтр не проходит или эта группа нигде не доступна? Пока возвращаем дефолтный транспорт
                            }
                            // Stops at the first type with a matching id, whether or not the
                            // filter accepted it, so later types with the same id are never tried.
                            break;
                        }
                    }
                }
            }
        }

        return mapIcon;
    }

    /**
     * Compares the times of the entries peeked from each marker's coordinate history. An empty
     * history counts as the current moment, so such a marker sorts after markers whose peeked
     * point lies in the past.
     */
    private static int compareMarkers(MapMarker one, MapMarker other) {
        KeyPoint keyPoint1 = (KeyPoint) one.getCoordinateHistory().peek();
        KeyPoint keyPoint2 = (KeyPoint) other.getCoordinateHistory().peek();

        Date date1 = keyPoint1 != null ? keyPoint1.getTime() : new Date();
        Date date2 = keyPoint2 != null ? keyPoint2.getTime() : new Date();

        return date1.compareTo(date2);
    }

    /**
     * Every marker view gets wrap-content size centered in its frame; the boolean argument does
     * not change the result.
     */
    private static FrameLayout.LayoutParams createMarkerLayoutParams(boolean isSelectedCrewMarker) {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * Builds one crew marker per crew, with no coordinate history and no selection highlight;
     * unlike createMarkers, the list must not be null. The icon starts from getMarkerTypeForCrew
     * with default 1 and then goes through the marker's resolveMarkerType.
     */
    public static ArrayList<MapMarker> createCrewMarkers(List<Crew> crewsSelection) {
        ArrayList<MapMarker> markers = new ArrayList<>();
        for (Crew crew : crewsSelection) {
            MapMarker marker = new MapMarker();
            marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
            marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            // The marker type holds the crew's item id; the icon id is passed separately to
            // addMarkerIcon.
            marker.setMarkerType(crew.getItemId());
            marker.setCrewTypeId(crew.getCrewGroupId());

            addMarkerIcon(marker, marker.resolveMarkerType(getMarkerTypeForCrew(1, crew)), false, DrawableUtils.getDefaultRotation());

            markers.add(marker);
        }

        return markers;
    }

    /**
     * Combines crew markers, each carrying the crew's coordinate history, with markers for order
     * addresses. Either list may be null and is then skipped. Crew markers come first in the
     * result, in input order, followed by order markers.
     */
    public static ArrayList<MapMarker> createMarkers(List<Crew> crewsSelection, List<OrderMarkerData> orderMarkers) {
        ArrayList<MapMarker> markers = new ArrayList<>();
        if (crewsSelection != null) {
            for (Crew crew : crewsSelection) {
                MapMarker marker = new MapMarker();
                marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
                marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
                marker.setCoordinateHistory(crew.getCoordinateHistory());
                marker.setMarkerType(crew.getItemId());
                marker.setCrewTypeId(crew.getCrewGroupId());

                addMarkerIcon(marker, marker.resolveMarkerType(getMarkerTypeForCrew(1, crew)), false, DrawableUtils.getDefaultRotation());

                markers.add(marker);
            }
        }

        if (orderMarkers != null) {
            MapMarker marker;
            for (OrderMarkerData data : orderMarkers) {
                // Null entries, entries without an address and addresses whose isValid check fails
                // produce no marker, so the result can be shorter than the input.
                if (data == null || data.order == null || !data.order.isValid()) {
                    continue;
                }

                // Order markers are built by the MapMarker constructor from the address and the
                // stored position value; no icon is added here.
                marker = new MapMarker(data.order, data.position);

                markers.add(marker);
            }
        }

        return markers;
    }

    /**
     * Works like createCrewMarkers, but the crew whose item id equals crewFilter's gets the
     * selection highlight. With a null crewFilter no crew is highlighted.
     */
    public static ArrayList<MapMarker> createSelectableCrewMarkers(List<Crew> crewsSelection, Crew crewFilter) {
        ArrayList<MapMarker> markers = new ArrayList<>();
        // Iterating a copy means changes made to the caller's list during the loop do not disturb
        // it.
        CopyOnWriteArrayList<Crew> crews = new CopyOnWriteArrayList<>(crewsSelection);

        for (Crew crew : crews) {
            MapMarker marker = new MapMarker();
            marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
            marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            marker.setMarkerType(crew.getItemId());
            marker.setCrewTypeId(crew.getCrewGroupId());

            boolean isSelected = crewFilter != null && crew.getItemId() == crewFilter.getItemId();

            addMarkerIcon(marker, marker.resolveMarkerType(getMarkerTypeForCrew(1, crew)), isSelected, DrawableUtils.getDefaultRotation());

            markers.add(marker);
        }

        return markers;
    }

    /**
     * Builds a marker for a single crew, returning null for a null crew. Its icon comes from
     * getOrderMarkerType, which follows the current order's priority rather than the crew's own
     * group. Coordinate history is attached after the icon.
     */
    public static MapMarker createCrewMarker(Crew targetCrew) {
        if(targetCrew == null) {
            return null;
        }

        MapMarker marker = new MapMarker();
        marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
        marker.setPosition(new LatLng(targetCrew.getLatitude(), targetCrew.getLongitude()));
        marker.setMarkerType(targetCrew.getItemId());
        marker.setCrewTypeId(targetCrew.getCrewGroupId());

        addMarkerIcon(marker, getOrderMarkerType(), false, DrawableUtils.getDefaultRotation());

        marker.setCoordinateHistory(targetCrew.getCoordinateHistory());

        return marker;
    }

    /**
     * All route points become one RouteMarker rather than one marker per point.
     */
    public static MapMarker createMarkerGroup(GeoPoint[] staticPointsForMap) {
        return new RouteMarker(staticPointsForMap);
    }

    /**
     * Collects the views in a fresh list, so any views previously set on the marker are replaced.
     * When selected, the highlight background is first in the list and the car icon second. The
     * car bitmap comes from CrewType.getIcon and is rotated by the given angle.
     */
    private static void addMarkerIcon(MapMarker marker, int mapIcon, boolean isSelected, float rotation) {
        Bitmap bitmap;
        List<ImageView> icons = new ArrayList<>();

        if (isSelected) {
            ImageView selectionIcon = new ImageView(TaxophoneApplication.getAppContext());
            selectionIcon.setLayoutParams(createMarkerLayoutParams(true));
            selectionIcon.setAdjustViewBounds(true);
            selectionIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_selected_crew_background));
            icons.add(selectionIcon);
        }

        bitmap = CrewType.getIcon(mapIcon);
        ImageView carIcon = new ImageView(TaxophoneApplication.getAppContext());
        carIcon.setLayoutParams(createMarkerLayoutParams(false));
        carIcon.setAdjustViewBounds(true);
        carIcon.setScaleType(ImageView.ScaleType.CENTER);
        carIcon.setImageBitmap(DrawableUtils.rotate(bitmap, rotation));
        icons.add(carIcon);

        marker.setViews(icons);
    }

    /**
     * Gives the marker a single unrotated ImageView with the icon loaded for the road event type's
     * code, replacing earlier views. It does nothing for a null marker or event.
     */
    private static void addRoadEventIcon(MapMarker marker, RoadEvent roadEvent) {
        if (roadEvent == null || marker== null) {
            return;
        }

        List<ImageView> icons = new ArrayList<>();

        Bitmap bitmap = RoadEventType.loadIcon(roadEvent.getType().getCode());
        ImageView carIcon = new ImageView(TaxophoneApplication.getAppContext());
        carIcon.setLayoutParams(createMarkerLayoutParams(false));
        carIcon.setScaleType(ImageView.ScaleType.CENTER);
        carIcon.setAdjustViewBounds(true);
        carIcon.setImageBitmap(bitmap);
        icons.add(carIcon);

        marker.setViews(icons);
    }

    /**
     * Creates one marker per non-null road event, carrying its id, its start and finish times as
     * creation and update times, and its icon. A null or empty list yields an empty list.
     */
    public static ArrayList<MapMarker> createRoadEventMarkers(List<RoadEvent> data) {
        ArrayList<MapMarker> markers = new ArrayList<>();

        if (data != null && !data.isEmpty()) {
            for (RoadEvent roadEvent : data) {
                if (roadEvent == null) {
                    continue;
                }

                MapMarker marker = new MapMarker();
                marker.setId(roadEvent.getId());
                marker.setCreatedAt(roadEvent.getStartTime());
                marker.setUpdatedAt(roadEvent.getFinishTime());
                marker.setLayoutRes(R.layout.layout_available_crew_marker_view);

                GeoPoint location = roadEvent.getLocation();
                // Position is set only for a location that exists and passes isValid; otherwise
                // the marker keeps whatever position a new MapMarker starts with.
                if (location != null && location.isValid()) {
                    marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }

                // fixed code shared by all road event markers
                marker.setMarkerType(-105);

                addRoadEventIcon(marker, roadEvent);

                markers.add(marker);
            }
        }

        return markers;
    }

    /**
     * Lambda delegating to compareMarkers, for sorting marker lists by history time.
     */
    public static Comparator<MapMarker> markerComparator() {
        return (one, other) -> MapMarkerFactory.compareMarkers(one, other);
    }

    /**
     * Returns null for a null crew. The icon default here is 8, and the icon id goes straight to
     * addMarkerIcon without resolveMarkerType.
     */
    public static MapMarker createCrewMarkerWithBalance(Crew crew) {
        if(crew == null) {
            return null;
        }

        MapMarker marker = new MapMarker();
        marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
        marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        // An item id of 0 is treated as missing, and the car id, narrowed to int, is used instead.
        marker.setMarkerType(crew.getItemId() != 0 ? crew.getItemId() : (int) crew.getCarId());
        marker.setCrewTypeId(crew.getCrewGroupId());

        // A direction of -1 means no heading is known, so the default rotation is used; any other
        // value rotates the icon by that direction.
        addMarkerIcon(marker, getMarkerTypeForCrew(8, crew),false,crew.getDirection() != -1 ? crew.getDirection() : DrawableUtils.getDefaultRotation());

        marker.setCoordinateHistory(crew.getCoordinateHistory());

        return marker;
    }

    /**
     * Finds the map icon of the crew type whose id equals the current order's priority in the
     * synced crew type group. It falls back to getDefaultMarkerType when there is no order, no
     * group, no type list or no matching type. Example: priority 4 with types of ids 2 and 4 gives
     * the icon of type 4.
     */
    private static int getOrderMarkerType() {
        Order targetOrder = OrderManager.getInstance().getOrder();
        if(targetOrder == null) {
            return getDefaultMarkerType();
        }

        CrewTypeGroup selectedCrewTypeGroup = SelectionManager.getInstance().getCurrentSynced();
        if(selectedCrewTypeGroup == null) {
            return getDefaultMarkerType();
        }

        List<CrewType> availableCrewTypes = selectedCrewTypeGroup.getCrewTypes();
        if(availableCrewTypes == null) {
            return getDefaultMarkerType();
        }

        for(CrewType crewType: availableCrewTypes) {
            if(crewType.getCrewTypeId() == targetOrder.getOrderPriority()) {
                return crewType.getCrewMapIcon();
            }
        }

        return getDefaultMarkerType();
    }
}
