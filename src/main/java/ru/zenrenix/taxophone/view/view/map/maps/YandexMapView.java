/*
 * Shows a map built on Yandex MapKit: crew and pin placemarks sit on a marker layer, one route
 * polyline sits on a route layer, and a tinted polygon covering the whole globe sits on a glass
 * layer, while inherited state drives the camera. Marker lists flow from updateMarkers through
 * filterMarkers, which removes stale placemarks, and findMarkerFor, which reuses existing ones, to
 * addMarker. Each marker is then animated leg by leg from its coordinate history queue by
 * updateMarkerAnimation, whose animator end listener starts the next leg. The markers and
 * tapListeners maps, plus the inherited animators, disposables and camera flags, are shared by all
 * these paths. initMap must run first because it creates mapView, the tap listener map and the
 * layers, and onMapStop sets mapView back to null.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateSource;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolygonMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.roadevents.RoadEventManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.GeoUtils;
import ru.zenrenix.taxophone.view.view.CustomMapMarkerView;
import ru.zenrenix.taxophone.view.view.cancel.CrewsScreenMode;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MapMarker;
import ru.zenrenix.taxophone.view.view.cancel.RouteMarker;
import ru.zenrenix.taxophone.view.view.map.markers.MapMarkerFactory;

public class YandexMapView extends MapViewBase {

    /**
     * Chosen by getCurrentAnimation for camera moves: slowAnimation when there is no screen mode
     * or the mode is MAIN_SCREEN_CREWS, PRE_SCREEN_CREWS or ORDERS_HISTORY, and fastAnimation for
     * every other mode.
     */
    private static final Animation slowAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);
    private static final Animation fastAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);

    /**
     * Registry from each placemark to the marker data it shows. findMarkerFor, filterMarkers and
     * the animation chain all look data up here, and storeMarker recreates the map if it is null.
     * The initial capacity comes from the cached online crew count.
     */
    private HashMap<PlacemarkMapObject, MapMarker> markers = new HashMap<>(AvailableCrewCache.getInstance().getOnlineCount());
    /**
     * Keeps each listener attached to a placemark reachable, keyed by the listener itself.
     * findTapListener therefore has to search the values by marker type to find one for removal.
     * The map is created in setupListeners.
     */
    private HashMap<MapObjectTapListener, MapMarker> tapListeners;
    private MapView mapView;
    private MapObjectCollection markersLayer;
    private MapObjectCollection routeLayer;
    private MapObjectCollection glassLayer;
    /**
     * Kept in a field so onMapStop can remove the same listener instance it added.
     */
    private CameraListener cameraListener;
    /**
     * Last camera target set by zoomToFit or the private moveCameraTo; stopCameraAnimation jumps
     * back to it.
     */
    private Point cameraTarget;
    /**
     * Zoom that the stepwise fit works from. It is seeded by restoreCameraPosition, advanced by
     * updateZoomAnimation and read by zoomToPoints.
     */
    private float currentZoom;

    public YandexMapView(Context context) {
        super(context);
    }

    public YandexMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YandexMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Projects the four extreme points to screen pixels and compares their span with the padded
     * view size; resolveZoomDirection turns that into the fit direction. updateZoomAnimation
     * treats -1 as zoom in and 1 as zoom out. The result is 0 when mapView, any edge or any
     * projection is missing.
     */
    private int computeScreenDirection(LatLng northEdge, LatLng southEdge, LatLng eastEdge, LatLng westEdge) {
        if (mapView == null || northEdge == null || southEdge == null || eastEdge == null || westEdge == null) {
            return 0;
        }

        Point pNorth = new Point(northEdge.latitude, northEdge.longitude);
        Point pSouth = new Point(southEdge.latitude, southEdge.longitude);
        Point pEast = new Point(eastEdge.latitude, eastEdge.longitude);
        Point pWest = new Point(westEdge.latitude, westEdge.longitude);

        ScreenPoint spNorth = mapView.getMapWindow().worldToScreen(pNorth);
        ScreenPoint spSouth = mapView.getMapWindow().worldToScreen(pSouth);
        ScreenPoint spWest = mapView.getMapWindow().worldToScreen(pWest);
        ScreenPoint spEast = mapView.getMapWindow().worldToScreen(pEast);
        if (spNorth == null || spSouth == null || spWest == null || spEast == null) {
            return 0;
        }

        // высота и ширина с учетом отступов
        double height = Math.max(getHeight() - (bottomPadding + padding * 2), 0);
        // Example: a 1080x1920 view with padding 40 and bottomPadding 600 gives height 1920 - (600
        // + 80) = 1240 and width 1080 - 80 = 1000.
        double width = Math.max(getWidth() - padding * 2, 0);
        // мертвое пространство
        double barrierHeight = Math.max(getHeight() - (bottomPadding + padding + padding), 0);
        // With the same numbers, barrierHeight is 1920 - (600 + 40 + 40) = 1240 and barrierWidth
        // is 1080 - 40 = 1040.
        double barrierWidth = Math.max(getWidth() - padding, 0);
        // текущие размеры точек
        double columnHeight = Math.max(spSouth.getY() - spNorth.getY(), 0);
        double columnWidth = Math.max(spEast.getX() - spWest.getX(), 0);

        return resolveZoomDirection(barrierHeight, height, barrierWidth, width, columnHeight, columnWidth);
    }

    //region CALBACK
    private Animator.AnimatorListener createMoveListener(PlacemarkMapObject placemarkMapObject, KeyPoint track, KeyPoint next, long currentDuration, ValueAnimator moveAnimular, MapMarker markerData, Queue<KeyPoint> points) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                // Android calls onAnimationCancel before onAnimationEnd, so the flag is reset at
                // each start to keep a cancel from an earlier leg from affecting this one.
                markerData.setAnimationCanceled(false);

                if (markerData.getMarkerType() == 1) {
                    AppLogger.getInstance().logTaggedMessage(GoogleMapView.class, "MARKERS_ANIM",
                            "animation start");
                }

                // The idle-duration field is used here to hold the wall-clock start time, which
                // onAnimationEnd subtracts from.
                track.setIdleDuration(System.currentTimeMillis());
                track.setActualDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (markerData.isAnimationCanceled()) {
                    if (markerData.getMarkerType() == 1) {
                        AppLogger.getInstance().logTaggedMessage(GoogleMapView.class, "MARKERS_ANIM",
                                "animation canceled");
                    }

                    // Example: a 3000 ms leg canceled 1200 ms after start leaves 1800 ms.
                    // updateMarkerAnimation uses that actualDuration on the next run instead of
                    // the full duration.
                    long duration = System.currentTimeMillis() - track.getIdleDuration();
                    long remainDuration = Math.max(currentDuration - duration, 0);

                    // A remainder of 0 is stored as 0, which makes the next run fall back to the
                    // track's full duration. Keeping track as current point lets getPendingTrack
                    // resume from the partly moved position.
                    track.setActualDuration(remainDuration);
                    markerData.setCurrentPoint(track);
                } else {
                    if (markerData.getMarkerType() == 1) {
                        AppLogger.getInstance().logTaggedMessage(GoogleMapView.class, "MARKERS_ANIM",
                                "animation finished");
                    }

                    if (points.isEmpty()) {
                        markerData.setCurrentPoint(next);
                    } else {
                        // Clearing the current point makes getPendingTrack poll the queue head,
                        // which is the point just reached, as the start of the next leg.
                        markerData.setCurrentPoint(null);
                        updateMarkerAnimation(placemarkMapObject);
                    }
                }

                // Finished or canceled animators leave the shared animators list here;
                // updateMarkerAnimation added them.
                animators.remove(moveAnimular);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                markerData.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createMoveUpdateListener(final PlacemarkMapObject placemarkMapObject, final KeyPoint currentPoint, final MapMarker markerData) {
        // Binds the leg's start track so each frame can move that same KeyPoint object.
        return animation -> onMarkerAnimationUpdate(currentPoint, markerData, placemarkMapObject, animation);
    }

    private MapObjectTapListener createTapListener(final MapMarker data) {
        return (mapObject, point) -> onMarkerTapped(data, mapObject, point);
    }
    //endregion

    private PlacemarkMapObject addMarker(final MapMarker data, Point point) {
        // Renders the marker view to a bitmap for the placemark icon. Pin markers are anchored at
        // 75% of the icon height, and all others at the icon centre.
        CustomMapMarkerView markerView = createMarkerView(data);
        ImageProvider imageProvider = createMarkerIcon(markerView);
        PlacemarkMapObject newPlacemarkMapObject = markersLayer.addPlacemark(point, imageProvider);

        newPlacemarkMapObject.setIconStyle(!isPinMarker(data) ?
                new IconStyle().setAnchor(new PointF(0.5f, 0.5f)) :
                new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));

        // Markers of type -102 or with a null type get no tap listener. The rest are registered in
        // tapListeners before being attached.
        if (data.getMarkerType() != null && data.getMarkerType() != -102) {
            MapObjectTapListener tapListener = createTapListener(data);
            tapListeners.put(tapListener, data);
            newPlacemarkMapObject.addTapListener(tapListener);
        }
        storeMarker(newPlacemarkMapObject, data);
        return newPlacemarkMapObject;
    }

    private ImageProvider createMarkerIcon(CustomMapMarkerView markerView) {
        return ImageProvider.fromBitmap(DrawableUtils.toBitmap(markerView));
    }

    /**
     * Returns the start point of the next animation leg, or null to stop the chain. Null comes
     * from an invalid placemark, unknown data, a null or negative type (so only positive types
     * animate) or fewer than two queued points. A current point with a location wins over the
     * queue; otherwise the head is polled. Example: with queue [A,B,C] and no current point it
     * returns A and leaves [B,C].
     */
    private KeyPoint getPendingTrack(PlacemarkMapObject mapObject) {
        if (mapObject != null && mapObject.isValid()) {
            MapMarker data = markers.get(mapObject);
            if (data == null) {
                return null;
            }
            if (data.getMarkerType() == null || data.getMarkerType() < 0) {
                return null;
            }
            Queue<KeyPoint> queue = data.getCoordinateHistory();
            if (queue.size() <= 1) {
                return null;
            }
            KeyPoint track = data.getCurrentPoint();
            if (track == null || !track.hasLocation()) {
                track = queue.poll();
            }
            return track;
        }
        return null;
    }

    @Override
    public GeoPoint screenToGeo(double x, double y) {
        // The road-event offset dimension is subtracted first, so the converted point lies that
        // many pixels above the touch; negative results are clamped to row 0.
        y = y - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (mapView == null) {
            return null;
        }
        ScreenPoint screenPoint = new ScreenPoint((float) x, (float) Math.max(y, 0));
        Point point = mapView.getMapWindow().screenToWorld(screenPoint);
        return point != null ? new GeoPoint(point.getLatitude(), point.getLongitude()) : null;
    }

    @Override
    protected GeoPoint toPinCenter(GeoPoint center, double zoom, boolean up) {
        int pinPadding = getPinViewTopMarginPx();
        int x = getWidth() / 2;
        int y = pinPadding;
        ScreenPoint screenPoint = new ScreenPoint(x, y);
        Point point = mapView.getMapWindow().screenToWorld(screenPoint);
        if (point == null) {
            return center;
        }

        Point mapCenter = mapView.getMap().getCameraPosition().getTarget();
        double distance = Math.abs(point.getLatitude() - mapCenter.getLatitude());
        GeoPoint result = new GeoPoint();
        result.setLongitude(center.getLongitude());
        result.setLatitude(center.getLatitude() - (up ? -distance : distance));

        return result;
    }

    @Override
    protected void applyBottomOffset(GeoPoint point) {
        if (mapView != null) {
            int halfHeight = getHeight() / 2;
            int halfWidth = getWidth() / 2;
            int visibleHeight = getHeight() - bottomPadding;
            int y = halfHeight + (halfHeight - visibleHeight) + visibleHeight / 2;
            ScreenPoint screenPoint = new ScreenPoint(halfWidth, y);
            Point worldPoint = mapView.getMapWindow().screenToWorld(screenPoint);
            if (worldPoint != null) {
                Point mapCenter = mapView.getMap().getCameraPosition().getTarget();
                double distance = Math.abs(worldPoint.getLatitude() - mapCenter.getLatitude());
                point.setLatitude(point.getLatitude() - distance);
            }
        }
    }

    @Override
    protected void updateMarkers(List<MapMarker> data, boolean clear) {
        if (data == null || clear) {
            clearMarkers();
        }
        if (mapView == null || data == null) {
            return;
        }

        filterMarkers(data);

        // The stagger chain below follows list order, so sorting fixes which new marker starts
        // first.
        Collections.sort(data, MapMarkerFactory.markerComparator());

        PlacemarkMapObject placemark;
        Calendar nextDate = null;

        for (MapMarker item : data) {
            if (item != null && item.isClusterable()) {
                LatLng pos = item.getPosition();
                Point point = new Point(pos.latitude, pos.longitude);
                placemark = findMarkerFor(item);
                if (placemark == null) {
                    placemark = addMarker(item, point);

                    // здесь идет цепь пошагового создания точек
                    if (nextDate == null) {
                        // The first new marker starts at once. If its history is empty, nextDate
                        // stays null and the next new marker also starts at once.
                        scheduleMarkerUpdate(placemark, 0);
                        // первая точка
                        KeyPoint track = item.getCoordinateHistory().peek();
                        if (track != null) {
                            nextDate = track.getCalendar();
                        }
                    } else {
                        // Each later new marker waits for the time between its first history point
                        // and that of the previous new marker, counted from this call and clamped
                        // to 0. Example: 10:00:00.000 and then 10:00:02.500 give a 2500 ms delay,
                        // and a following 10:00:01.000 gives 0.
                        KeyPoint track = item.getCoordinateHistory().peek();
                        if (track != null) {
                            Calendar curDate = track.getCalendar();
                            long duration = curDate.getTimeInMillis() - nextDate.getTimeInMillis();
                            duration = Math.max(duration, 0);
                            scheduleMarkerUpdate(placemark, duration);
                            nextDate = curDate;
                        }
                    }
                } else {
                    syncMarkerState(placemark, item);
                    updateMarkerAnimation(placemark);
                }
            }
            if (item != null && !item.isClusterable()) {
                this.drawRoute((RouteMarker) item);
            }
        }
    }

    /**
     * Scans every stored placemark. A positive stored type must equal the incoming type. For a
     * negative stored type, pin markers compare by type and all others compare only positions,
     * whatever their types. Type 0 never matches. There is no break, so the last match in HashMap
     * order is returned, and non-clusterable input yields null.
     */
    private PlacemarkMapObject findMarkerFor(MapMarker markerData) {
        PlacemarkMapObject result = null;
        if (markerData != null && markerData.isClusterable()) {
            for (PlacemarkMapObject mapObject : markers.keySet()) {
                MapMarker storedData = markers.get(mapObject);
                if (storedData != null && storedData.getMarkerType() != null) {
                    Integer id = storedData.getMarkerType();
                    boolean matches;
                    if (id > 0) {
                        matches = markerData.getMarkerType() != null && markerData.getMarkerType().equals(id);
                    } else if (id < 0) {
                        // маркеры-пины сравниваются по идентификатору, остальные по координатам
                        if (isPinMarker(markerData)) {
                            matches = markerData.getMarkerType() != null && markerData.getMarkerType().equals(id);
                        } else {
                            matches = GeoUtils.sameLocation(markerData.getPosition(), storedData.getPosition());
                        }
                    } else {
                        matches = false;
                    }
                    if (matches) {
                        result = mapObject;
                    }
                }
            }
        }
        return result;
    }

    private void syncMarkerState(PlacemarkMapObject mapObject, MapMarker markerData) {
        // Compares queue references only. When they differ, the stored data switches to the
        // incoming queue, so the running animation chain reads the new points.
        MapMarker storedData = markers.get(mapObject);
        if (storedData != null && storedData.getCoordinateHistory() != markerData.getCoordinateHistory()) {
            storedData.setCoordinateHistory(markerData.getCoordinateHistory());
        }
    }

    private void scheduleMarkerUpdate(PlacemarkMapObject marker, long duration) {
        // The timer runs on the io scheduler and the callback is observed on the Android main
        // thread, where placemarks and animators are touched. Adding the subscription to the
        // shared disposables lets it be disposed with the rest, and errors are logged.
        disposables.add(
                io.reactivex.Completable.timer(duration, TimeUnit.MILLISECONDS).
                        subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                        observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                        subscribe(() -> updateMarkerAfterDelay(marker),
                                AppLogger.getInstance()::logException)
        );
    }

    /**
     * Matches the RxJava Action signature, which may throw, for the subscribe call above.
     */
    private void updateMarkerAfterDelay(PlacemarkMapObject marker) throws Exception {
        updateMarkerAnimation(marker);
    }

    /**
     * Runs a single leg from the pending track to the queue head. It does nothing when
     * getPendingTrack returns null, the data is gone, the queue is empty or the head has no
     * location.
     */
    private void updateMarkerAnimation(PlacemarkMapObject marker) {
        KeyPoint prevTrack = getPendingTrack(marker);
        if (prevTrack == null) {
            return;
        }
        MapMarker markerData = markers.get(marker);
        if (markerData == null) {
            return;
        }
        Queue<KeyPoint> points = markerData.getCoordinateHistory();
        if (points.isEmpty()) {
            return;
        }
        KeyPoint nextTrack = points.peek();
        if (nextTrack == null || !nextTrack.hasLocation()) {
            return;
        }

        float bearing = prevTrack.calculateDirectionTo(nextTrack);

        // A result of -1 from calculateDirectionTo means no direction was stored, so the bearing
        // is computed from the two coordinates instead.
        if (bearing == -1f) {
            bearing = new GeoUtils().bearing(prevTrack.toLatLng(), nextTrack.toLatLng());
        }

        // The icon is redrawn rotated to the heading. A fresh random id is passed with caching off
        // so that each rotation becomes its own image.
        marker.setIcon(ImageProvider.fromBitmap(
                DrawableUtils.rotate(CrewType.getIcon(markerData.resolveMarkerType(MapMarkerFactory.getDefaultMarkerType())), bearing),
                false, UUID.randomUUID().toString()));

        // A saved remainder from a canceled leg takes priority over the track's own duration.
        long duration = prevTrack.getActualDuration() != 0 ? prevTrack.getActualDuration() : prevTrack.getDuration();
        ValueAnimator moveAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), prevTrack.toLatLng(), nextTrack.toLatLng());

        // When both points are the same, the duplicate head is dropped and the marker stays still
        // for the leg's duration before the next leg is scheduled.
        if (prevTrack.isSamePoint(nextTrack)) {
            //update position
            points.poll();
            scheduleMarkerUpdate(marker, duration);

            if (markerData.getMarkerType() == 1) {
                AppLogger.getInstance().logTaggedMessage(GoogleMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "static1 %1$s in %2$d ms", prevTrack.toLatLng().toString(), duration));
            }
            return;
        }

        if (markerData.getMarkerType() == 1) {
            AppLogger.getInstance().logTaggedMessage(GoogleMapView.class,
                    "MARKERS_ANIM",
                    String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue",
                            prevTrack.toLatLng().toString(), nextTrack.toLatLng().toString(), duration, points.size())
            );
        }

        // The inherited interpolator shapes every leg; the listeners move the placemark each frame
        // and chain the next leg at the end.
        moveAnimator.setDuration(duration);
        moveAnimator.setInterpolator(interpolator);
        moveAnimator.addUpdateListener(createMoveUpdateListener(marker, prevTrack, markerData));
        moveAnimator.addListener(createMoveListener(marker, prevTrack, nextTrack, duration, moveAnimator, markerData, points));

        // Registered in the shared animators list before it starts; the end listener removes it.
        animators.add(moveAnimator);
        moveAnimator.start();
    }

    /**
     * A null placemark is ignored, and the map is recreated if it was released.
     */
    private void storeMarker(PlacemarkMapObject mapObject, MapMarker markerData) {
        if (mapObject == null) {
            return;
        }
        if (markers == null) {
            markers = new HashMap<>();
        }
        markers.put(mapObject, markerData);
    }

    /**
     * One step of the fit loop: it moves to center at newZoom, keeping the current azimuth and
     * tilt, and hands the finished flag to updateZoomAnimation. Does nothing until mapView exists.
     */
    public void zoomToFit(GeoPoint center, LatLng northEdge, LatLng southEdge, LatLng eastEdge, LatLng westEdge, float newZoom) {
        if (mapView != null) {
            float maxZoomLevel = mapView.getMap().getMaxZoom();
            float minZoomLevel = mapView.getMap().getMinZoom();
            cameraTarget = new Point(center.getLatitude(), center.getLongitude());
            CameraPosition position = new CameraPosition(cameraTarget,
                    newZoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
            mapView.getMap().move(position,
                    getCurrentAnimation(), finished -> {
                        updateZoomAnimation(newZoom, maxZoomLevel, minZoomLevel, northEdge, southEdge, eastEdge, westEdge, finished);
                    });
        }
    }

    /**
     * After each finished move with fit zoom enabled, it nudges the zoom 0.025 in the current
     * direction, for example 14 to 14.025 for direction -1. It then recomputes the direction and
     * moves again. The loop ends, clearing cameraAnimating, when the direction is 0, a zoom limit
     * is reached or lastCameraTarget is null. Unfinished moves change nothing.
     */
    private void updateZoomAnimation(float newZoom, float maxZoomLevel, float minZoomLevel, LatLng northEdge, LatLng southEdge, LatLng eastEdge, LatLng westEdge, boolean finished) {
        if (finished && isFitZoomEnabled()) {
            float zoom;
            if (zoomDirection == -1 && currentZoom < maxZoomLevel) {
                zoom = newZoom + 0.025f;
            } else if (zoomDirection == 1 && currentZoom > minZoomLevel) {
                zoom = newZoom - 0.025f;
            } else {
                cameraAnimating = false;
                return;
            }
            if ((zoomDirection == -1 && currentZoom == maxZoomLevel) ||
                    zoomDirection == 1 && currentZoom == minZoomLevel) {
                cameraAnimating = false;
                currentZoom = mapView.getMap().getCameraPosition().getZoom();
                return;
            }
            currentZoom = zoom;
            if (lastCameraTarget != null) {
                // Each step re-centres on lastCameraTarget lowered by the bottom offset rather
                // than on the previous step's centre.
                GeoPoint point = new ru.zenrenix.taxophone.view.view.cancel.GeoPoint(lastCameraTarget.latitude, lastCameraTarget.longitude);
                applyBottomOffset(point);
                zoomDirection = computeScreenDirection(northEdge, southEdge, eastEdge, westEdge);
                zoomToFit(point, northEdge, southEdge, eastEdge, westEdge, zoom);
            } else {
                cameraAnimating = false;
            }
        } else if (finished) {
            // With fit zoom disabled, the finished move only records the resulting zoom.
            cameraAnimating = false;
            currentZoom = mapView.getMap().getCameraPosition().getZoom();
        }
    }

    @Override
    protected void zoomToBounds(GeoPoint center, List<GeoPoint> unorderedPoints) {
        PolylineBuilder polylineBuilder = new PolylineBuilder();
        for (GeoPoint geoPoint : unorderedPoints) {
            polylineBuilder.append(new Point(geoPoint.getLatitude(), geoPoint.getLongitude()));
        }
        Polyline geometry = polylineBuilder.build();
        BoundingBox boundingBox = BoundingBoxHelper.getBounds(geometry);

        CameraPosition preCameraUpdate = mapView.getMap().cameraPosition(boundingBox);
        final CameraPosition cameraUpdate = new CameraPosition(preCameraUpdate.getTarget(), preCameraUpdate.getZoom() - 0.8f,
                preCameraUpdate.getAzimuth(),
                preCameraUpdate.getTilt());
        mapView.getMap().move(cameraUpdate, new Animation(Animation.Type.SMOOTH, 0.75f), null);
    }

    @Override
    public void moveCameraTo(GeoPoint point, boolean animate) {
        if (canMoveCamera && mapView != null && point != null && point.isValid()) {
            if (displayType == DisplayType.CREATE_ORDER) {
                animate &= allowAnimation;
            }
            canMoveCamera = false;

            Point target;
            if (usePinCenter) {
                // With usePinCenter the target is moved south by the pin gap, so point appears
                // under the pin instead of at the view centre.
                GeoPoint targetTarget = toPinCenter(point, mapView.getMap().getCameraPosition().getZoom(), false);
                target = new Point(targetTarget.getLatitude(), targetTarget.getLongitude());
            } else {
                target = new Point(point.getLatitude(), point.getLongitude());
            }
            CameraPosition cameraPosition = new CameraPosition(target,
                    mapView.getMap().getCameraPosition().getZoom(),
                    0, 0);
            if (animate) {
                mapView.getMap()
                        .move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), this::unlockCamera);
            } else {
                mapView.getMap().move(cameraPosition);
                canMoveCamera = true;
            }
        }
    }

    @Override
    protected void zoomToPoints(GeoPoint center, GeoPoint[] points) {
        LatLng northEdge = GeoUtils.extremePoint(points, GeoUtils.Direction.NORTH);
        LatLng southEdge = GeoUtils.extremePoint(points, GeoUtils.Direction.SOUTH);
        LatLng eastEdge = GeoUtils.extremePoint(points, GeoUtils.Direction.EAST);
        LatLng westEdge = GeoUtils.extremePoint(points, GeoUtils.Direction.WEST);

        if (center != null) {
            Point position = new Point(center.getLatitude(), center.getLongitude());
            CameraPosition cameraPosition = new CameraPosition(position,
                    currentZoom,
                    mapView.getMap().getCameraPosition().getAzimuth(),
                    mapView.getMap().getCameraPosition().getTilt());
            mapView.getMap().move(cameraPosition,
                    getCurrentAnimation(), finished -> applyDirectionUpdate(northEdge, southEdge, eastEdge, westEdge, center, finished));
        }
    }

    private void applyDirectionUpdate(LatLng northEdge, LatLng southEdge, LatLng eastEdge, LatLng westEdge, GeoPoint center, boolean finished) {
        // The direction is computed even for an unfinished move. Direction 0 means no zoom change
        // is wanted, so cameraAnimating is not set.
        zoomDirection = computeScreenDirection(northEdge, southEdge, eastEdge, westEdge);
        lastZoomDirection = zoomDirection;

        if (zoomDirection != 0) {
            cameraAnimating = true;
            zoomToFit(center, northEdge, southEdge, eastEdge, westEdge, currentZoom);
        }
    }

    public void drawRoute(RouteMarker route) {
        // Only one route is kept. The previous polyline is cleared only when a route was recorded,
        // and an empty point list then leaves routeMarker null.
        if (routeMarker != null) {
            routeLayer.clear();
            routeMarker = null;
        }

        GeoPoint[] points = route.getPoints();
        if (points == null || points.length <= 0) {
            return;
        }
        if (mapView == null) {
            return;
        }

        List<Point> routePoints = new ArrayList<>(points.length);
        for (GeoPoint point : points) {
            // Null points are skipped. The route marker is recorded even if all of them were null
            // and no polyline was added.
            if (point != null) {
                routePoints.add(new Point(point.getLatitude(), point.getLongitude()));
            }
        }

        if (!routePoints.isEmpty()) {
            PolylineMapObject routePolylineMapObject = routeLayer.addPolyline(new Polyline(routePoints));
            routePolylineMapObject.setStrokeColor(route.getRouteColor());
            routePolylineMapObject.setStrokeWidth(route.getYandexWidth());
        }

        routeMarker = route;
    }

    @Override
    protected void addMaskPolygon() {
        List<Point> outerRingPoints = new ArrayList<>();
        outerRingPoints.add(new Point(-89.3, 179.9999));
        outerRingPoints.add(new Point(89.3, 179.9999));
        outerRingPoints.add(new Point(89.3, -179.9999));
        outerRingPoints.add(new Point(-89.3, -179.9999));

        LinearRing outerRing = new LinearRing(outerRingPoints);

        ArrayList<LinearRing> innerRings = new ArrayList<>();

        Polygon polygon = new Polygon(outerRing, innerRings);
        PolygonMapObject polygonMapObject = glassLayer.addPolygon(polygon);
        polygonMapObject.setStrokeWidth(0.0f);
        polygonMapObject.setFillColor(ContextCompat.getColor(getContext(), R.color.yandex_map_semi_transparent_layer));
    }

    @Override
    public void centerOnPoint(GeoPoint point, boolean smoothZoom) {
        if (mapView != null) {
            float zoom;
            if (smoothZoom) {
                zoom = MapProvider.getInstance().getMapZoom();
            } else {
                zoom = mapView.getMap().getCameraPosition().getZoom();
            }
            if (zoom > 13) {
                cameraAnimating = true;
                moveCameraTo(point, zoom);
            }
        }
    }

    private void moveCameraTo(GeoPoint position, final float zoom) {
        // Storing the target lets stopCameraAnimation jump back to the same place.
        cameraTarget = new Point(position.getLatitude(), position.getLongitude());
        CameraPosition cameraPosition = new CameraPosition(cameraTarget,
                zoom,
                0, 0);

        if (mapView != null) {
            mapView.getMap().move(cameraPosition,
                    new Animation(Animation.Type.LINEAR, 2f), finished -> {
                        applyZoomStep(zoom, position, finished);
                    });
        }
    }

    private void applyZoomStep(float zoom, GeoPoint position, boolean finished) {
        // A move that did not finish ends the loop here without touching cameraAnimating.
        // Otherwise it continues while zoom is above 13 and shouldKeepZooming allows it.
        if (!finished) {
            return;
        }
        if (zoom > 13 && shouldKeepZooming()) {
            moveCameraTo(position, zoom - 0.025f);
        } else {
            cameraAnimating = false;
        }
    }

    private boolean onMarkerTapped(MapMarker data, MapObject mapObject, Point point) {
        // Publishes the tapped marker's data. Returning true marks the tap as handled.
        markerClickListener.onNext(data);
        return true;
    }

    @Override
    public void initMap() {
        // The API key must be set before MapKitFactory.initialize, which must come before the
        // MapView is inflated.
        MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
        MapKitFactory.initialize(getContext());

        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);
        mapView = findViewById(R.id.yandex_map_view);
        // Rotation and tilt gestures are off, matching the camera moves in this class that set
        // azimuth and tilt to 0.
        mapView.getMap().setRotateGesturesEnabled(false);
        mapView.getMap().setTiltGesturesEnabled(false);
        setupListeners();

        // Must follow setupListeners, which creates glassLayer through initLayers.
        addMaskPolygon();

        restoreCameraPosition();
        super.initMap();
    }

    @Override
    protected void restoreCameraPosition() {
        // Only runs once a default pin position is known. The provider zoom is also stored in
        // currentZoom so the fit loop starts from it.
        if (defaultPinPosition != null && mapView != null) {
            currentZoom = MapProvider.getInstance().getMapZoom();
            CameraPosition position = new CameraPosition(defaultPinPosition.toYandexPoint(),
                    MapProvider.getInstance().getMapZoom(), 0, 0);
            mapView.getMap().move(position);
        }
    }

    @Override
    protected void setupListeners() {
        // Created here, so addMarker, filterMarkers and clearMarkers must not run before this
        // method.
        tapListeners = new HashMap<>();
        cameraListener = (map, cameraPosition, cameraUpdateReason, finished)
                -> onCameraPositionChanged(map, cameraPosition, cameraUpdateReason, finished);
        mapView.getMap().addCameraListener(cameraListener);
        initLayers();
    }

    private void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateSource cameraUpdateReason, boolean finished) {
        // Only finished camera moves are reported, and only when canNotifyCameraIdle allows it.
        // Without usePinCenter the emitted GeoPoint carries just the timestamp, not the camera
        // coordinates.
        if (!finished) {
            return;
        }

        if (!canNotifyCameraIdle()) {
            return;
        }

        GeoPoint position = new GeoPoint();
        if (usePinCenter) {
            position.setLatitude(cameraPosition.getTarget().getLatitude());
            position.setLongitude(cameraPosition.getTarget().getLongitude());
            position = toPinCenter(position, cameraPosition.getZoom(), true);
        }

        lastCameraUpdate = System.currentTimeMillis();
        position.setTimestamp(lastCameraUpdate);
        cameraChangeSubject.onNext(position);
    }

    @Override
    protected boolean isPinEnabled() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void stopCameraAnimation() {
        // Jumps at once to the last stored target at zoom 13 without animation, replacing any
        // running move, and clears cameraAnimating. Without a stored target only the flag is
        // cleared.
        if (cameraTarget != null) {
            CameraPosition position = new CameraPosition(cameraTarget, 13f, 0, 0);
            mapView.getMap().move(position);
        }
        cameraAnimating = false;
    }

    @Override
    public void onMapStart() {
        // MapKitFactory is started before the view, and the view is stopped before the factory in
        // onMapStop.
        MapKitFactory.getInstance().onStart();
        mapView.onStart();
        super.onMapStart();
    }

    @Override
    public void onMapStop() {
        // After this mapView is null, so the guarded methods return early until initMap assigns it
        // again.
        mapView.getMap().removeCameraListener(cameraListener);
        mapView.onStop();
        MapKitFactory.getInstance().onStop();
        clearMarkers();
        mapView = null;
        glassLayer.clear();
    }

    @Override
    public void clearMarkers() {
        PlacemarkMapObject marker;
        for (PlacemarkMapObject value : markers.keySet()) {
            marker = value;
            markersLayer.remove(marker);
        }

        markersLayer.clear();
        tapListeners.clear();
        markers.clear();
        routeLayer.clear();
        routeMarker = null;
    }

    @Override
    protected GeoPoint getPinPosition() {
        return toPinCenter(new GeoPoint(mapView.getMap().getCameraPosition().getTarget().getLatitude(),
                        mapView.getMap().getCameraPosition().getTarget().getLongitude()),
                mapView.getMap().getCameraPosition().getZoom(), true);

    }

    private void moveMarker(PlacemarkMapObject marker, Point position) {
        // Placemarks that are no longer valid, such as ones removed from the layer while an
        // animation is still running, are skipped.
        if (marker != null && marker.isValid() && position != null) {
            marker.setGeometry(position);
        }
    }

    /**
     * Chooses which stored placemarks to drop, judging by marker type, screenMode and the incoming
     * list, and removes their tap listener entries as it goes. Removal waits until after the scan,
     * which iterates the markers key set. A positive type not in data is dropped. Negative types
     * follow the cases below, and any other type is kept.
     */
    private void filterMarkers(List<MapMarker> data) {
        List<PlacemarkMapObject> forDeleting = new ArrayList<>();
        PlacemarkMapObject placemarkMapObject;
        Iterator<PlacemarkMapObject> iterator = markers.keySet().iterator();
        while (iterator != null && iterator.hasNext()) {
            placemarkMapObject = iterator.next();
            //region CHECK
            if (placemarkMapObject == null) {
                continue;
            }

            MapMarker markerData = markers.get(placemarkMapObject);

            if (markerData == null || markerData.getMarkerType() == null) {
                continue;
            }
            //endregion

            if (markerData.getMarkerType() > 0 && !containsMarker(data, markerData)) {
                forDeleting.add(placemarkMapObject);

                MapObjectTapListener tapListener = findTapListener(markerData);
                if (tapListener == null) {
                    continue;
                }

                tapListeners.remove(tapListener);
                continue;
            }

            if (markerData.getMarkerType() < 0) {
                // The incoming marker with the same type, or null. The cases use it to check
                // whether the shown marker is still current.
                MapMarker domainMarkerState = findMarkerById(markerData.getMarkerType(), data);
                switch (markerData.getMarkerType()) {
                    // Kept only on MAIN_SCREEN_CREWS when isMarkerActual agrees; every other mode
                    // removes it.
                    case -103: {
                        if (screenMode == CrewsScreenMode.MAIN_SCREEN_CREWS) {
                            if (isMarkerActual(markerData, domainMarkerState)) {
                                continue;
                            }
                        }
                        forDeleting.add(placemarkMapObject);
                        MapObjectTapListener tapListener = findTapListener(markerData);
                        if (tapListener == null) {
                            continue;
                        }

                        tapListeners.remove(tapListener);
                        continue;
                    }
                    // As with -103, it survives only on MAIN_SCREEN_CREWS when actual. Every other
                    // branch, whatever the mode, removes it along with its tap listener entry.
                    case -101: {
                        if (screenMode == CrewsScreenMode.MAIN_SCREEN_CREWS) {
                            if (isMarkerActual(markerData, domainMarkerState)) {
                                continue;
                            }
                            forDeleting.add(placemarkMapObject);
                            MapObjectTapListener tapListener = findTapListener(markerData);
                            if (tapListener == null) {
                                continue;
                            }

                            tapListeners.remove(tapListener);
                        } else {
                            if (screenMode == CrewsScreenMode.PRE_SCREEN_CREWS) {
                                forDeleting.add(placemarkMapObject);
                                MapObjectTapListener tapListener = findTapListener(markerData);
                                if (tapListener == null) {
                                    continue;
                                }

                                tapListeners.remove(tapListener);
                                continue;
                            }

                            if (screenMode == CrewsScreenMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                    screenMode == CrewsScreenMode.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS ||
                                    screenMode == CrewsScreenMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS) {
                                forDeleting.add(placemarkMapObject);
                                MapObjectTapListener tapListener = findTapListener(markerData);
                                if (tapListener == null) {
                                    continue;
                                }

                                tapListeners.remove(tapListener);
                                continue;
                            }

                            forDeleting.add(placemarkMapObject);
                            MapObjectTapListener tapListener = findTapListener(markerData);
                            if (tapListener == null) {
                                continue;
                            }

                            tapListeners.remove(tapListener);
                        }
                        continue;

                    }

                    // Kept while it is in data at the same position. A moved marker is dropped, so
                    // findMarkerFor no longer finds it and updateMarkers adds it again at the new
                    // position.
                    case -102: {
                        if (containsMarker(data, markerData)) {
                            if (domainMarkerState != null && !GeoUtils.sameLocation(domainMarkerState.getPosition(), markerData.getPosition())) {
                                forDeleting.add(placemarkMapObject);
                                MapObjectTapListener tapListener = findTapListener(markerData);
                                if (tapListener == null) {
                                    continue;
                                }

                                tapListeners.remove(tapListener);
                            }
                        } else {
                            forDeleting.add(placemarkMapObject);
                            MapObjectTapListener tapListener = findTapListener(markerData);
                            if (tapListener == null) {
                                continue;
                            }

                            tapListeners.remove(tapListener);
                        }
                        continue;
                    }

                    case -105: {
                        // Dropped when road events are flagged as used, which also resets the
                        // flag, or when its created and updated times say it is no longer active.
                        if (RoadEventManager.getInstance().isRoadEventsUsed()
                                || !isRoadEventActive(markerData.getCreatedAt(), markerData.getUpdatedAt())) {
                            RoadEventManager.getInstance().setRoadEventsUsed(false);
                            forDeleting.add(placemarkMapObject);
                            continue;
                        }

                        continue;
                    }

                    // Dropped when no longer actual. On MAIN_SCREEN_CREWS it is also dropped
                    // unless both crew type ids are present and equal. On
                    // ORDERED_CREW_AND_ARRIVAL_ADDRESS or PRE_SCREEN_CREWS it is always dropped,
                    // and any other mode keeps it.
                    case -100: {
                        if (!(isMarkerActual(markerData, domainMarkerState))) {
                            forDeleting.add(placemarkMapObject);
                            MapObjectTapListener tapListener = findTapListener(markerData);
                            if (tapListener == null) {
                                continue;
                            }

                            tapListeners.remove(tapListener);
                            continue;
                        }

                        if (screenMode == CrewsScreenMode.MAIN_SCREEN_CREWS) {
                            Integer actualPickupRoadType = getCrewTypeId(domainMarkerState);
                            Integer pickupRoadType = getCrewTypeId(markerData);

                            boolean remove = true;
                            if (actualPickupRoadType != null && pickupRoadType != null
                                    && actualPickupRoadType.equals(pickupRoadType)) {
                                remove = false;
                            }

                            if (remove) {
                                forDeleting.add(placemarkMapObject);
                                MapObjectTapListener tapListener = findTapListener(markerData);
                                if (tapListener == null) {
                                    continue;
                                }
                                tapListeners.remove(tapListener);
                                continue;
                            }

                        } else if (screenMode == CrewsScreenMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS ||
                                screenMode == CrewsScreenMode.PRE_SCREEN_CREWS) {
                            forDeleting.add(placemarkMapObject);
                            MapObjectTapListener tapListener = findTapListener(markerData);
                            if (tapListener == null) {
                                continue;
                            }

                            tapListeners.remove(tapListener);
                            continue;
                        }
                        continue;
                    }
                }
            }
        }

        PlacemarkMapObject mapObject;
        Iterator<PlacemarkMapObject> forDeletingIterator = forDeleting.iterator();
        while (forDeletingIterator != null && forDeletingIterator.hasNext()) {
            mapObject = forDeletingIterator.next();
            // Only valid placemarks are taken out of both the map and the layer.
            if (mapObject != null && mapObject.isValid()) {
                markers.remove(mapObject);
                markersLayer.remove(mapObject);
            }
        }
    }

    /**
     * Matches by marker type alone. With several markers of one type, the listener found is
     * whichever the HashMap iteration reaches first; null input returns null.
     */
    private MapObjectTapListener findTapListener(MapMarker markerData) {
        if (markerData != null) {
            MapObjectTapListener tapListener;
            Iterator<MapObjectTapListener> tapListenerIterator = tapListeners.keySet().iterator();
            while (tapListenerIterator != null && tapListenerIterator.hasNext()) {
                tapListener = tapListenerIterator.next();
                if (tapListener == null) {
                    continue;
                }

                MapMarker compareMarkerData = tapListeners.get(tapListener);
                if (compareMarkerData == null) {
                    continue;
                }
                if (compareMarkerData.getMarkerType() == null) {
                    continue;
                }

                if (compareMarkerData.getMarkerType().equals(markerData.getMarkerType())) {
                    return tapListener;
                }
            }
        }
        return null;
    }

    private Animation getCurrentAnimation() {
        if (screenMode == null) {
            return slowAnimation;
        } else {
            switch (screenMode) {
                default:
                    break;
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case ORDERS_HISTORY:
                    return slowAnimation;
            }
        }
        return fastAnimation;
    }

    /**
     * Подготавливает слои для отрисовки маршрута и маркеров
     */
    private void initLayers() {
        // Glass and route sublayers are ground features, and markers are placemarks. Each name
        // here must match the map object layer added under it below.
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("glassLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("routeLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("markersLayer", SublayerFeatureType.PLACEMARKS);
        routeLayer = mapView.getMapWindow().getMap().addMapObjectLayer("routeLayer");
        markersLayer = mapView.getMapWindow().getMap().addMapObjectLayer("markersLayer");
        glassLayer = mapView.getMapWindow().getMap().addMapObjectLayer("glassLayer");
    }

    //region CALBACK
    private void onMarkerAnimationUpdate(KeyPoint currentTrack, MapMarker markerData, PlacemarkMapObject placemarkMapObject, ValueAnimator animation) {
        // Moves the leg's start KeyPoint itself to each animated position and marks it current, so
        // a canceled leg resumes from where the marker stands. Base listeners are then notified
        // before the placemark moves.
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng target = (LatLng) animation.getAnimatedValue();
            if (target != null) {
                if (currentTrack != null) {
                    currentTrack.setLocation(target);
                }
                if (markerData != null) {
                    markerData.setCurrentPoint(currentTrack);
                }
                onMarkerPositionChanged(target.latitude, target.longitude);
                moveMarker(placemarkMapObject, new Point(target.latitude, target.longitude));
            }
        }
    }

    private void unlockCamera(boolean finished) {
        // Releases the moveCameraTo lock whether or not the animation finished.
        canMoveCamera = true;
    }
    //endregion
}
