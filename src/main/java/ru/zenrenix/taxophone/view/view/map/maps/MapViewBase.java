package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.util.GeoUtils;
import ru.zenrenix.taxophone.view.view.CustomMapMarkerView;
import ru.zenrenix.taxophone.view.view.cancel.CrewsScreenMode;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MapMarker;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import ru.zenrenix.taxophone.view.view.cancel.RouteMarker;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.map.markers.MapMarkerFactory;

public abstract class MapViewBase extends FrameLayout {

    public enum DisplayType {
        CREATE_ORDER,
        FAVORITE_ADDRESS
    }

    public interface MapViewListener {
        default void onMapReady() {
        }

        default void onMapMoveStarted() {
        }

        default void onMapMoveFinished() {
        }

        default void onMapZoomChanged() {
        }

        default void onGeocodingStarted() {
        }

        default void onGeocodingFinished() {
        }

        default void onAddressNotFound() {
        }

        default void onMapMarkerClicked(MapMarker marker) {
        }
    }

    protected final CompositeDisposable disposables = new CompositeDisposable();
    protected final List<ValueAnimator> animators = new ArrayList<>();
    protected final PublishSubject<GeoPoint> cameraChangeSubject = PublishSubject.create();
    protected final PublishSubject<MapMarker> markerClickListener = PublishSubject.create();
    protected final TimeInterpolator interpolator = new LinearInterpolator();

    protected MapViewListener listener;
    protected DisplayType displayType = DisplayType.CREATE_ORDER;
    protected CrewsScreenMode screenMode;
    protected MapProvider.MapType mapType;
    protected RouteMarker routeMarker;
    protected GeoPoint defaultPinPosition;
    protected com.google.android.gms.maps.model.LatLng lastCameraTarget;

    protected int padding;
    protected int bottomPadding;
    protected int boundsPadding;

    protected boolean usePinCenter;
    protected boolean cameraAnimating;
    protected boolean canMoveCamera = true;
    protected boolean allowAnimation = true;
    protected boolean userInteracted;
    protected int zoomDirection;
    protected int lastZoomDirection;
    protected long lastCameraUpdate;

    private boolean mapInitialized;
    private boolean updatesSuspended;
    private boolean shouldUseGeocoding;
    private boolean canGeocodeFromMapPosition;
    private boolean canGeocodeFromCurrentPosition;
    private MarkerKind addressTypeToSelectByMoving = MarkerKind.NONE;
    private MarkerKind markerKind = MarkerKind.NONE;
    private SuggestedAddressesView.FavoriteAddressEditListener favoriteAddressEditListener;
    private Disposable geocodingDisposable;
    private Location currentLocation;

    public MapViewBase(Context context) {
        super(context);
        init();
    }

    public MapViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        padding = getResources().getDimensionPixelSize(R.dimen.map_padding);
        boundsPadding = getResources().getDimensionPixelSize(R.dimen.map_bounds_padding);

        disposables.add(cameraChangeSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCameraPositionChanged, AppLogger.getInstance()::logException));
        disposables.add(markerClickListener
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMarkerClicked, AppLogger.getInstance()::logException));
    }

    public abstract GeoPoint screenToGeo(double x, double y);

    public abstract void moveCameraTo(GeoPoint point, boolean animated);

    public abstract void centerOnPoint(GeoPoint center, boolean resetZoom);

    public abstract void clearMarkers();

    protected abstract GeoPoint getPinPosition();

    protected abstract void updateMarkers(List<MapMarker> mapMarkers, boolean forced);

    protected abstract void zoomToBounds(GeoPoint position, List<GeoPoint> destinations);

    protected abstract void addMaskPolygon();

    protected void zoomToPoints(GeoPoint position, GeoPoint[] destinations) {
        List<GeoPoint> points = new ArrayList<>();
        for (GeoPoint point : destinations) {
            points.add(point);
        }
        zoomToBounds(position, points);
    }

    protected GeoPoint toPinCenter(GeoPoint point, double zoom, boolean isOnClick) {
        return point;
    }

    protected void applyBottomOffset(GeoPoint point) {
    }

    protected boolean isMapReady() {
        return mapInitialized;
    }

    protected boolean isPinEnabled() {
        return true;
    }

    protected void configureMap() {
        if (defaultPinPosition == null) {
            defaultPinPosition = MapProvider.getInstance().getMapCenter();
        }
    }

    protected void setupListeners() {
    }

    protected void applyZoomLimits() {
    }

    protected void restoreCameraPosition() {
        if (defaultPinPosition != null) {
            moveCameraTo(defaultPinPosition, false);
        }
    }

    protected void stopCameraAnimation() {
        cameraAnimating = false;
    }

    protected void onCenterChanged(GeoPoint point) {
    }

    public void initMap() {
        mapInitialized = true;
        if (listener != null) {
            listener.onMapReady();
        }
    }

    public void applySettings() {
        if (!mapInitialized) {
            initMap();
        }
    }

    public boolean isMapInitialized() {
        return mapInitialized;
    }

    public void setMapType(MapProvider.MapType mapType) {
        this.mapType = mapType;
    }

    public void setListener(MapViewListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setFavoriteAddressEditListener(SuggestedAddressesView.FavoriteAddressEditListener listener) {
        this.favoriteAddressEditListener = listener;
    }

    public void setMarkersDisplayingType(CrewsScreenMode screenMode) {
        this.screenMode = screenMode;
    }

    public void setShouldUseCoordinatesCorrection(boolean usePinCenter) {
        this.usePinCenter = usePinCenter && isPinEnabled();
    }

    public void setShouldUseGeocoding(boolean shouldUseGeocoding) {
        this.shouldUseGeocoding = shouldUseGeocoding;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        this.canGeocodeFromMapPosition = canGeocode;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
        this.canGeocodeFromCurrentPosition = canGeocode;
    }

    public void setNeedToAnimateAfterGeocoding(boolean animate) {
        this.allowAnimation = animate;
    }

    public void setAddressTypeToSelectByMoving(MarkerKind markerKind) {
        this.addressTypeToSelectByMoving = markerKind == null ? MarkerKind.NONE : markerKind;
    }

    public void setMarkerKind(MarkerKind markerKind) {
        this.markerKind = markerKind == null ? MarkerKind.NONE : markerKind;
    }

    public void setMapInitialPosition(GeoPoint position) {
        if (position == null || !position.isValid()) {
            return;
        }

        defaultPinPosition = position;
        if (isMapReady()) {
            moveCameraTo(position, false);
        }
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public void setBottomPadding(Integer bottomPadding) {
        setBottomPadding(bottomPadding == null ? 0 : bottomPadding.intValue());
    }

    public void setMapVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public void beginMapGesture() {
        userInteracted = true;
        if (cameraAnimating) {
            stopCameraAnimation();
        }
        if (listener != null) {
            listener.onMapMoveStarted();
        }
    }

    public void showPoint(GeoPoint point, boolean animated) {
        if (point == null) {
            return;
        }

        defaultPinPosition = point;
        userInteracted = false;
        moveCameraTo(point, animated);

        if (canGeocodeFromCurrentPosition) {
            geocode(point);
        }
    }

    public void showLocation(Location location) {
        if (location == null) {
            return;
        }

        currentLocation = location;
        refreshViews();
    }

    public GeoPoint getMapCenter() {
        return isMapReady() ? getPinPosition() : defaultPinPosition;
    }

    public void centerOnRoute() {
        GeoPoint[] points = OrderManager.getInstance().getRoutePoints();
        if (points == null || points.length == 0) {
            return;
        }

        lastCameraTarget = GeoUtils.boundsCenter(points);
        userInteracted = false;
        if (points.length == 1) {
            centerOnPoint(points[0], true);
        } else {
            zoomToPoints(new GeoPoint(lastCameraTarget.latitude, lastCameraTarget.longitude), points);
        }
    }

    public void refreshViews() {
        if (updatesSuspended || screenMode == null) {
            return;
        }

        List<MapMarker> markers = new ArrayList<>();
        switch (screenMode) {
            case MAIN_SCREEN_CREWS:
            case PRE_SCREEN_CREWS:
            case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
            case DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS:
                if (AvailableCrewCache.getInstance().getCrews() != null) {
                    markers.addAll(MapMarkerFactory.createCrewMarkers(AvailableCrewCache.getInstance().getCrews()));
                }
                break;
            default:
                break;
        }

        AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
        if (departure != null && departure.isValid() && markerKind != MarkerKind.DEPARTURE
                && addressTypeToSelectByMoving != MarkerKind.DEPARTURE) {
            markers.add(new MapMarker(departure, true));
        }

        AddressBeforeCreating arrival = OrderManager.getInstance().getArrivalAddress();
        if (arrival != null && arrival.isValid() && markerKind != MarkerKind.ARRIVAL
                && addressTypeToSelectByMoving != MarkerKind.ARRIVAL) {
            markers.add(new MapMarker(arrival, false));
        }

        GeoPoint[] routePoints = OrderManager.getInstance().getRoutePoints();
        if (routePoints != null && routePoints.length > 1) {
            markers.add(MapMarkerFactory.createMarkerGroup(routePoints));
        }

        if (currentLocation != null) {
            markers.add(new MapMarker(currentLocation));
        }

        update(markers);
    }

    public void update(List<MapMarker> markers) {
        if (!updatesSuspended) {
            updateMarkers(markers, false);
        }
    }

    public void update() {
        refreshViews();
    }

    public void clearMap() {
        clearMarkers();
        routeMarker = null;
    }

    public void suspendUpdates() {
        updatesSuspended = true;
        cancelAnimations();
    }

    public void saveMapState() {
        GeoPoint center = getMapCenter();
        if (center != null) {
            defaultPinPosition = center;
        }
    }

    public void pauseMap() {
        saveMapState();
        cancelAnimations();
        if (geocodingDisposable != null) {
            geocodingDisposable.dispose();
        }
    }

    public void startMap() {
        updatesSuspended = false;
        if (!mapInitialized) {
            initMap();
        }
        onMapStart();
    }

    public void stopMap() {
        onMapStop();
    }

    public void releaseMap() {
        cancelAnimations();
        clearMarkers();
        disposables.clear();
    }

    protected void onMapStart() {
        if (isMapReady()) {
            onActivityResume();
        }
    }

    protected void onMapStop() {
        cancelAnimations();
    }

    public void onActivityResume() {
        refreshViews();
    }

    public void onDestroyView() {
        releaseMap();
        mapInitialized = false;
    }

    protected void cancelAnimations() {
        for (ValueAnimator animator : new ArrayList<>(animators)) {
            animator.cancel();
        }
        animators.clear();
        stopCameraAnimation();
    }

    protected int getPinViewTopMarginPx() {
        return getResources().getDimensionPixelSize(R.dimen.pin_view_top_margin);
    }

    protected boolean canNotifyCameraIdle() {
        return isMapReady() && !cameraAnimating;
    }

    protected boolean shouldKeepZooming() {
        return cameraAnimating && !userInteracted;
    }

    protected boolean isFitZoomEnabled() {
        return shouldKeepZooming();
    }

    protected CustomMapMarkerView createMarkerView(MapMarker marker) {
        CustomMapMarkerView markerView = new CustomMapMarkerView(getContext());
        markerView.setRootViewLayoutResource(marker.getLayoutRes() != 0 ? marker.getLayoutRes() : R.layout.layout_address_marker_view);
        markerView.inflateLayout();
        if (marker.getViews() != null) {
            markerView.setImageViewDrawable(marker.getViews());
        }
        markerView.refreshViews();
        return markerView;
    }

    protected boolean isPinMarker(MapMarker marker) {
        Integer type = marker == null ? null : marker.getMarkerType();
        return type != null && (type == -100 || type == -101 || type == -103);
    }

    protected boolean containsMarker(List<MapMarker> markers, MapMarker marker) {
        return marker != null && findMarkerById(marker.getMarkerType(), markers) != null;
    }

    protected MapMarker findMarkerById(Integer type, List<MapMarker> markers) {
        if (type == null || markers == null) {
            return null;
        }

        for (MapMarker marker : markers) {
            if (marker != null && type.equals(marker.getMarkerType())) {
                return marker;
            }
        }
        return null;
    }

    protected boolean isMarkerActual(MapMarker marker, MapMarker freshMarker) {
        return marker != null && freshMarker != null
                && GeoUtils.sameLocation(marker.getPosition(), freshMarker.getPosition());
    }

    protected Integer getCrewTypeId(MapMarker marker) {
        return marker == null ? null : marker.getCrewTypeId();
    }

    protected boolean isRoadEventActive(Date start, Date end) {
        Date now = new Date();
        return (start == null || !now.before(start)) && (end == null || now.before(end));
    }

    protected void onMarkerPositionChanged(double latitude, double longitude) {
        if (screenMode == CrewsScreenMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS && !userInteracted && !cameraAnimating) {
            lastCameraTarget = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
        }
    }

    protected int resolveZoomDirection(double barrierHeight, double height, double barrierWidth, double width,
                                       double pointsHeight, double pointsWidth) {
        if (pointsHeight > barrierHeight || pointsWidth > barrierWidth) {
            return 1;
        }
        if (pointsHeight < height && pointsWidth < width) {
            return -1;
        }
        return 0;
    }

    private void onCameraPositionChanged(GeoPoint point) {
        onCenterChanged(point);
        if (listener != null) {
            listener.onMapMoveFinished();
        }

        if (shouldUseGeocoding && canGeocodeFromMapPosition && addressTypeToSelectByMoving != MarkerKind.NONE) {
            geocode(point);
        }
    }

    private void onMarkerClicked(MapMarker marker) {
        if (listener != null) {
            listener.onMapMarkerClicked(marker);
        }
    }

    private void geocode(GeoPoint point) {
        if (point == null || !shouldUseGeocoding) {
            return;
        }

        if (geocodingDisposable != null) {
            geocodingDisposable.dispose();
        }

        if (listener != null) {
            listener.onGeocodingStarted();
        }

        final MarkerKind kind = addressTypeToSelectByMoving;
        geocodingDisposable = DriverSession.getInstance()
                .searchNearbyAsync(new LocationPoint(point.getLatitude(), point.getLongitude()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(addresses -> onAddressesFound(addresses, kind), this::onGeocodingFailed);
        disposables.add(geocodingDisposable);
    }

    private void onAddressesFound(List<Address> addresses, MarkerKind kind) {
        if (addresses == null || addresses.isEmpty()) {
            if (listener != null) {
                listener.onAddressNotFound();
            }
            return;
        }

        AddressBeforeCreating address = new AddressBeforeCreating(addresses.get(0), "map");
        if (displayType == DisplayType.FAVORITE_ADDRESS || kind == MarkerKind.FAVORITE) {
            if (favoriteAddressEditListener != null) {
                favoriteAddressEditListener.onFavoriteAddressSelected(address);
            }
        } else if (kind == MarkerKind.ARRIVAL) {
            OrderManager.getInstance().setAddress(1, address);
        } else {
            OrderManager.getInstance().setDepartureAddress(address);
        }

        if (listener != null) {
            listener.onGeocodingFinished();
        }
    }

    private void onGeocodingFailed(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        if (listener != null) {
            listener.onAddressNotFound();
        }
    }
}
