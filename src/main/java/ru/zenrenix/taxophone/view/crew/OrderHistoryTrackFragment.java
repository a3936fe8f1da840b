/*
 * Shows the currently cached order on a map in orders-history mode. Once the view exists, the
 * layout's container and touch layer are bound, and then a map is built and moved to the front of
 * that container. The public showTrack sets the marker mode, centres the camera on the order's
 * points and schedules a redraw. Touches from the touch layer are forwarded to the container, and
 * the map is started, paused and stopped along with the fragment. The map reference is cleared
 * when the view is destroyed, so showTrack, onPause and onResume check it for null.
 */
package ru.zenrenix.taxophone.view.crew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.cache.OrderCacheManager;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.util.GeoUtils;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;
import ru.zenrenix.taxophone.view.view.map.markers.OrdersHistoryMapConfigurator;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.CrewsScreenMode;

public class OrderHistoryTrackFragment extends ScreenFragment implements MapViewTouchableLayer.TouchListener {

    /**
     * Null until initMap gets a map from the configurator, and null again after onDestroyView.
     */
    private MapViewBase mapView;
    /**
     * Found in bindViews; it hosts the map view and receives forwarded map touches.
     */
    private FrameLayout mapContainer;

    /**
     * Removing and re-adding the view makes it the last child, so it is drawn above its siblings;
     * requestLayout makes the container lay out the new order.
     */
    private void moveViewToFront(ViewGroup parentViewGroup, View view) {
        parentViewGroup.removeView(view);
        parentViewGroup.addView(view);
        parentViewGroup.requestLayout();
    }

    /**
     * The configurator may return null, so padding and coordinate correction are applied only to a
     * real map. The map is brought forward only when both map and container exist. The padding
     * dimension is cast to int, which truncates it to whole pixels.
     */
    private void initMap() {
        mapView = new OrdersHistoryMapConfigurator().createMap(getContext(), null);

        if (mapView != null) {
            float standardMapPadding = TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.standard_map_padding);
            mapView.setBottomPadding((int) standardMapPadding);
            mapView.setShouldUseCoordinatesCorrection(true);
        }

        if (mapContainer != null && mapView != null) {
            moveViewToFront(mapContainer, mapView);
        }
    }

    private void bindViews(View activity) {
        mapContainer = activity.findViewById(R.id.map_view_container);

        // Sets this fragment as the listener and switches off long presses on the layer, while
        // ordinary map interaction stays enabled.
        MapViewTouchableLayer touchableFrameLayout = activity.findViewById(R.id.map_touchable_layer);
        touchableFrameLayout.setListener(this);
        touchableFrameLayout.setMapUserInteractionEnabled(true);
        touchableFrameLayout.setLongPressable(false);
    }

    // Centre of all known points of the current order, or the default map centre when there are none
    private GeoPoint computeMapFocusPoint() {
        OrderInfo currentOrder = OrderCacheManager.getInstance().getCurrentOrder();

        if (currentOrder == null) {
            return MapProvider.getInstance().getMapCenter();
        }

        OrderAddress changeAddress = currentOrder.getFirstAddress();
        List<OrderAddress> intermediateAddresses = currentOrder.getIntermediateAddresses();
        OrderAddress destinationAddress = currentOrder.getLastAddress();
        List<GeoPoint> optionViews = currentOrder.getOptionViews();
        // Copies the list so that the points added below do not change the order's own list.
        List<GeoPoint> points = new ArrayList<>(optionViews);

        // The first and last addresses count only when isValid() passes, but intermediate
        // addresses only need to be non-null.
        if (changeAddress != null && changeAddress.isValid()) {
            points.add(new GeoPoint(changeAddress.getLatitude(), changeAddress.getLongitude()));
        }
        if (!intermediateAddresses.isEmpty()) {
            for (OrderAddress intermediateAddress : intermediateAddresses) {
                if (intermediateAddress != null) {
                    points.add(new GeoPoint(intermediateAddress.getLatitude(), intermediateAddress.getLongitude()));
                }
            }
        }
        if (destinationAddress != null && destinationAddress.isValid()) {
            points.add(new GeoPoint(destinationAddress.getLatitude(), destinationAddress.getLongitude()));
        }

        if (points.isEmpty()) {
            return MapProvider.getInstance().getMapCenter();
        }

        GeoPoint[] geoPoints = new GeoPoint[points.size()];
        points.toArray(geoPoints);

        // For example, an order with only a valid first address and no other points yields one
        // point, which is returned without computing bounds.
        if (geoPoints.length == 1) {
            return geoPoints[0];
        }

        LatLng latLng = GeoUtils.boundsCenter(geoPoints);

        // Falls back to the default map centre when the bounds helper returns null.
        return latLng != null ? new GeoPoint(latLng.latitude, latLng.longitude) : MapProvider.getInstance().getMapCenter();
    }

    private void redrawMap() {
        mapView.refreshViews();
    }

    /**
     * Does nothing without a map or a cached order. The marker mode is set before positioning. The
     * focus point is computed twice: once for the initial position and once for the camera move,
     * with false as the second argument. The refresh is posted to the view's queue rather than run
     * inline.
     */
    public void showTrack() {
        if (mapView != null) {
            OrderInfo currentOrder = OrderCacheManager.getInstance().getCurrentOrder();
            if (currentOrder != null) {
                mapView.setMarkersDisplayingType(CrewsScreenMode.ORDERS_HISTORY);
                mapView.setMapInitialPosition(computeMapFocusPoint());
                mapView.moveCameraTo(computeMapFocusPoint(), false);
                mapView.post(this::redrawMap);
            }
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onTap(MotionEvent e) {
    }

    @Override
    public void onMapTouch(MotionEvent paramMotionEvent) {
        // Feeds map touches into the container so that the map inside it receives them.
        mapContainer.dispatchTouchEvent(paramMotionEvent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_track, container, false);
    }

    @Override
    public void onDestroyView() {
        // With the reference gone, later showTrack, onPause and onResume calls skip the map.
        mapView = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            // Pauses and then stops the map before the superclass pause runs.
            mapView.pauseMap();
            mapView.stopMap();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            // Starts the map only after the superclass resume.
            mapView.startMap();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must run first, because initMap places the map inside the mapContainer that
        // bindViews looks up.
        bindViews(view);
        initMap();
    }

}
