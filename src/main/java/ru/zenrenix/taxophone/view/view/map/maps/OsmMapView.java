/*
 * Shows an osmdroid MapView inside the base map widget and keeps a map from each osmdroid Marker
 * overlay to the MapMarker model it draws. Each model's queue of KeyPoints drives a chain of
 * ValueAnimators that move and rotate its overlay one segment at a time. updateMarkers removes
 * stale overlays, then creates or updates the rest, and draws non-clusterable models as a route
 * polyline. Fitting the camera to a set of points steps the zoom by 0.125 on a Handler until the
 * inherited resolveZoomDirection reports no change. initMap must run first, because it assigns
 * mapView and adds the four mask polygons at overlay indices 0–3; the route polyline is then
 * inserted at index 4.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.roadevents.RoadEventManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.GeoUtils;
import ru.zenrenix.taxophone.util.geo.MetricUtils;
import ru.zenrenix.taxophone.view.view.cancel.CrewsScreenMode;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MapMarker;
import ru.zenrenix.taxophone.view.view.cancel.RouteMarker;
import ru.zenrenix.taxophone.view.view.map.markers.MapMarkerFactory;

@Deprecated
public class OsmMapView extends MapViewBase {
    protected MapView mapView;
    /**
     * The polyline currently on the map. setRouteOverlay replaces it, and clearMarkers and
     * releaseMap remove it from the overlays.
     */
    private Polyline routeOverlay;
    /**
     * Geographic center of the latest route or point set. zoomToPoints and setRouteOverlay write
     * it; the zoom-fit loop, recenterOnRoute and zoomStatusText read it and expect it to be
     * non-null.
     */
    private LatLng routeCenter;
    private org.osmdroid.events.MapListener mapListener;
    /**
     * When true, zoomToPoints returns before any zooming, and a running animateZoomToFit loop
     * stops on its next tick.
     */
    private boolean userInteracted;
    /**
     * Working zoom value shared by the zoom-fit loop, the slow centering loop and
     * updateCenterAndZoom. Each loop reloads it from the map before it changes it.
     */
    private double currentZoom;
    /**
     * Overlay-to-model lookup, sized from the count of online crews. Entries are added only in
     * updateMarkers and removed only in removeStaleMarkers, together with the overlay itself.
     */
    private HashMap<Marker, MapMarker> overlayMarkers =
            new HashMap<>(AvailableCrewCache.getInstance().getOnlineCount());

    public OsmMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets process-wide osmdroid configuration, so every osmdroid MapView is affected, not
        // only this one.
        initOsmConfig();
    }

    public OsmMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOsmConfig();
    }

    /**
     * Static helpers used only to build log lines. markerCount holds the result of the last
     * joinMarkerIds call, so read it right after that call.
     */
    private static class OverlayIdFormatter {
        private static int markerCount = 0;

        /**
         * Each caller appends "," after every id, so dropping the last character removes the
         * trailing comma. For example, "12,-100," becomes "12,-100". An empty or null input gives
         * "".
         */
        private static String trimTrailingComma(String idList) {
            if (TextUtils.isEmpty(idList)) {
                return "";
            }

            return idList.substring(0, idList.length() - 1);
        }

        /**
         * Lists every Marker overlay id in overlay order. Markers with no id are listed as "NO ID"
         * and are not counted, so markerCount can be lower than the number of entries in the
         * string.
         */
        private static String joinMarkerIds(MapView mapView) {
            markerCount = 0;

            if (mapView == null) {
                return "";
            }

            StringBuilder s = new StringBuilder();

            for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
                if (!(overlay instanceof Marker)) {
                    continue;
                }

                Marker overlayItem = (Marker) overlay;

                String currentId;
                if (TextUtils.isEmpty(overlayItem.getId())) {
                    currentId = "NO ID";
                } else {
                    markerCount++;
                    currentId = overlayItem.getId();
                }

                s.append(currentId).append(",");
            }

            return trimTrailingComma(s.toString());
        }
    }

    /**
     * Moves the camera to routeCenter only when the camera is not already there. usePinCenter is
     * switched off for the call so that moveCameraTo targets the raw route center instead of a
     * pin-offset point, and it is restored afterwards.
     */
    private void recenterOnRoute() {
        GeoPoint currentCenter = new GeoPoint();
        GeoPoint newCenter = new GeoPoint(routeCenter.latitude, routeCenter.longitude);

        currentCenter.setLatitude(mapView.getMapCenter().getLatitude());
        currentCenter.setLongitude(mapView.getMapCenter().getLongitude());

        if (!currentCenter.isSameLocation(newCenter)) {
            boolean savedAnimate = usePinCenter;
            usePinCenter = false;
            moveCameraTo(newCenter, true);
            usePinCenter = savedAnimate;
        }
    }

    /**
     * Turns a vertical pixel offset into degrees of latitude. The ground resolution in meters per
     * pixel at the point's latitude and the current zoom is multiplied by the offset and truncated
     * to whole meters. For example, 200 px at 2.5 m/px gives 500 m, which MetricUtils then
     * converts to degrees. A null point or a zero offset gives 0.
     */
    private double pixelsToMeters(GeoPoint centerCoord, int offset) {
        if (centerCoord == null || offset == 0) {
            return 0;
        }

        double displaySize = TileSystem.GroundResolution(centerCoord.getLatitude(), mapView.getZoomLevelDouble());
        int offsetInMeters = (int) (offset * displaySize);

        return MetricUtils.metersToDegrees(offsetInMeters, centerCoord.getLatitude());
    }

    /**
     * Builds the listener for one segment animation. It uses the start KeyPoint as scratch
     * storage: the idle-duration field holds the wall-clock start time, and the actual-duration
     * field holds any remaining time after an early end.
     */
    private Animator.AnimatorListener createMoveListener(final Marker marker,
                                                         final KeyPoint keyPoint,
                                                         final KeyPoint keyPointStop,
                                                         final long duration,
                                                         final ValueAnimator valueAnimator,
                                                         final MapMarker mapMarker,
                                                         final Queue<KeyPoint> keyPoints) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
                // Progress is logged only for markers whose type is 1.
                if (mapMarker.getMarkerType().intValue() == 1) {
                    AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS_ANIM",
                            "animation start");
                }

                // Records the wall-clock start so that onAnimationEnd can tell a full run from an
                // interrupted one.
                keyPoint.setIdleDuration(System.currentTimeMillis());
                keyPoint.setActualDuration(0);
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                // Android calls onAnimationEnd after a cancel as well, so the elapsed time is
                // compared with the planned duration to tell the two cases apart.
                long elapsedTime = System.currentTimeMillis() - keyPoint.getIdleDuration();

                if (elapsedTime < duration) {
                    if (mapMarker.getMarkerType().intValue() == 1) {
                        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS_ANIM",
                                "animation canceled");
                    }

                    // Interrupted case. For example, with a duration of 3000 ms and an end after
                    // 1200 ms, 1800 ms is stored. Frame updates have already written the last
                    // position into keyPoint, so keeping it as the current point lets the next
                    // animateMarker resume from that position for the remaining time.
                    keyPoint.setActualDuration(Math.max(duration - elapsedTime, 0));
                    mapMarker.setCurrentPoint(keyPoint);
                } else {
                    if (mapMarker.getMarkerType().intValue() == 1) {
                        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS_ANIM",
                                "animation finished");
                    }

                    // Finished case. While more KeyPoints are queued, the current point is cleared
                    // so that pollNextTarget takes the next queued point, and the next segment
                    // starts at once. When the queue is empty, the marker rests at the stop point.
                    if (!keyPoints.isEmpty()) {
                        mapMarker.setCurrentPoint((KeyPoint) null);
                        animateMarker(marker);
                    } else {
                        mapMarker.setCurrentPoint(keyPointStop);
                    }
                }

                // Unregisters the animator that animateMarker added to the shared animators list.
                animators.remove(valueAnimator);
            }

            @Override
            public void onAnimationCancel(final Animator animator) {
            }

            @Override
            public void onAnimationRepeat(final Animator animator) {
            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createUpdateListener(final Marker marker,
                                                                      final KeyPoint keyPoint,
                                                                      final MapMarker mapMarker) {
        // Each frame is handled by onAnimationFrame, which receives the same KeyPoint and model as
        // the move listener.
        return (valueAnimator -> onAnimationFrame(keyPoint, mapMarker, marker, valueAnimator));
    }

    /**
     * A zoomDirection of -1 is the direction in which animateZoomToFit raises the zoom, and 1 the
     * direction in which it lowers it. In both cases routeCenter is read, so it must be set; its
     * only caller runs when routeCenter is non-null.
     */
    private String zoomStatusText(double zoom) {
        if (zoomDirection == -1) {
            return String.format(Locale.ENGLISH,
                    "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f",
                    zoom,
                    routeCenter.latitude,
                    routeCenter.longitude);
        } else if (zoomDirection == 1) {
            return String.format(Locale.ENGLISH,
                    "zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f",
                    zoom,
                    routeCenter.latitude,
                    routeCenter.longitude);
        }

        return "zoom ok";
    }

    /**
     * Copies the rectangle corners into osmdroid GeoPoints and makes a fill-only polygon, with no
     * outline and no info window, in the semi-transparent map colour.
     */
    private Polygon createBoxOverlay(org.osmdroid.util.BoundingBox boundingBox) {
        List geoPoints = Polygon.pointsAsRect(boundingBox);
        List<org.osmdroid.util.GeoPoint> osmGeoPoints = new ArrayList<>();

        for (org.osmdroid.api.IGeoPoint item : (List<org.osmdroid.api.IGeoPoint>) geoPoints) {
            osmGeoPoints.add(new org.osmdroid.util.GeoPoint(item.getLatitude(), item.getLongitude()));
        }

        Polygon polygon = new Polygon(mapView);

        polygon.setPoints(osmGeoPoints);
        polygon.getOutlinePaint().setStrokeWidth(0);
        polygon.getFillPaint().setColor(ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer));
        polygon.setInfoWindow((org.osmdroid.views.overlay.infowindow.InfoWindow) null);

        return polygon;
    }

    /**
     * Picks the start point of the next animation segment, or returns null when there is nothing
     * to animate. Markers with a negative type are first snapped to their model position. With at
     * most one queued KeyPoint there is no segment: positive-type markers are snapped to the model
     * position and null is returned. An interrupted segment is resumed through the current point.
     * Otherwise the head of the queue is removed and used, so the point that animateMarker peeks
     * next becomes the stop point.
     */
    private KeyPoint pollNextTarget(@Nullable Marker overlayItem) {
        if (overlayItem == null) {
            return null;
        }

        MapMarker mapMarker = overlayMarkers.get(overlayItem);
        if (mapMarker != null && mapMarker.getMarkerType() != null) {
            KeyPoint kp;
            if (mapMarker.getMarkerType().intValue() < 0) {
                moveMarkerTo(overlayItem, mapMarker.getPosition());
            }

            Queue<KeyPoint> keyPoints = mapMarker.getCoordinateHistory();
            if (keyPoints.size() <= 1) {
                if (mapMarker.getMarkerType().intValue() > 0) {
                    moveMarkerTo(overlayItem, mapMarker.getPosition());

                    if (mapMarker.getMarkerType().intValue() == 1) {
                        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS_ANIM",
                                String.format("static0 %s", mapMarker.getPosition().toString()));
                    }
                }

                return null;
            }

            kp = mapMarker.getCurrentPoint();
            if (kp != null && kp.hasLocation()) {
                return kp;
            }

            return keyPoints.poll();
        }
        return null;
    }

    /**
     * Ends the zoom-fit loop. The running Runnable is passed as the token, so callbacks and
     * messages posted with that token are removed, and cameraAnimating is cleared. Only in the
     * orders-history mode, and only when center is requested and routeCenter is set, is the camera
     * then moved onto the route.
     */
    private void finishZoomAnimation(Handler handler, Runnable activeAnimationRunnable, boolean center) {
        handler.removeCallbacksAndMessages(activeAnimationRunnable);
        cameraAnimating = false;

        if (center) {
            if (routeCenter != null && screenMode == CrewsScreenMode.ORDERS_HISTORY) {
                recenterOnRoute();
            }
        }

        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MAP_ZOOM", "zoom ok");
    }

    /**
     * Finds Marker overlays that the incoming list no longer supports, then removes each one from
     * both the overlay list and overlayMarkers. Positive ids are kept only if a model with that
     * type is in the list, and id 0 is always kept. Every negative id goes through the switch,
     * where break means delete and continue means keep; unknown negative ids are kept. The scan
     * stops at the first Marker without an id. Ids that do not parse as integers are kept.
     */
    private void removeStaleMarkers(List<MapMarker> updateMarkers) {
        List<Marker> forDelete = new ArrayList<>();
        StringBuilder removedIds = new StringBuilder();

        // A null list deletes nothing, and only the summary log line is written.
        if (updateMarkers != null) {
            for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
                if (!(overlay instanceof Marker)) {
                    continue;
                }

                Marker overlayItem = (Marker) overlay;
                if (TextUtils.isEmpty(overlayItem.getId())) {
                    break;
                }

                try {
                    int id = Integer.parseInt(overlayItem.getId());

                    if (id <= 0 || containsMarkerId(updateMarkers, id)) {
                        if (id >= 0) {
                            continue;
                        }

                        MapMarker mapMarker = overlayMarkers.get(overlayItem);
                        MapMarker updateMarker = findMarkerById(id, updateMarkers);
                        boolean isCorrectPickUp;

                        switch (id) {
                            // Deleted when the road-events flag was set, and that flag is cleared
                            // here so it triggers only once. Also deleted when the stored model
                            // exists and its creation and update times no longer count as active.
                            // Otherwise kept.
                            case -105:
                                if (RoadEventManager.getInstance().isRoadEventsUsed()) {
                                    RoadEventManager.getInstance().setRoadEventsUsed(false);
                                    break;
                                }

                                if (mapMarker != null
                                        && !isRoadEventActive(mapMarker.getCreatedAt(), mapMarker.getUpdatedAt())) {
                                    break;
                                }

                                continue;
                            // Kept only on the main crews screen while isMarkerActual accepts the
                            // stored model against its update; in every other case it is deleted.
                            case -103:
                                if (screenMode == CrewsScreenMode.MAIN_SCREEN_CREWS
                                        && isMarkerActual(mapMarker, updateMarker)) {
                                    continue;
                                }

                                break;
                            // On the main crews screen it is kept while it is still actual. In any
                            // other screen mode, every path reaches a break, so the marker is
                            // deleted.
                            case -101:
                                if (screenMode == CrewsScreenMode.MAIN_SCREEN_CREWS) {
                                    if (isMarkerActual(mapMarker, updateMarker)) {
                                        continue;
                                    }
                                } else {
                                    if (screenMode == CrewsScreenMode.PRE_SCREEN_CREWS ||
                                            screenMode == CrewsScreenMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                            screenMode == CrewsScreenMode.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS) {
                                        break;
                                    }

                                    if (!(screenMode == CrewsScreenMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
                                    }
                                }

                                break;
                            // Deleted when it is no longer actual. On the main crews screen it is
                            // kept only if both models have the same non-null crew type id.
                            // Elsewhere it is deleted only in the arrival-address and pre-screen
                            // crew modes, and kept in all other modes.
                            case -100:
                                if (!isMarkerActual(mapMarker, updateMarker)) {
                                    break;
                                }

                                if (screenMode == CrewsScreenMode.MAIN_SCREEN_CREWS) {
                                    Integer updateCategory = getCrewTypeId(updateMarker);
                                    Integer currentCategory = getCrewTypeId(mapMarker);
                                    if (updateCategory != null && currentCategory != null
                                            && updateCategory.equals(currentCategory)) {
                                        continue;
                                    }
                                } else if (screenMode != CrewsScreenMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS &&
                                        screenMode != CrewsScreenMode.PRE_SCREEN_CREWS) {
                                    continue;
                                }
                                break;
                            // Kept only when the stored model is in the update list and, if both
                            // models exist, they share a location; a moved entry is deleted and
                            // added again later.
                            case -102:
                                isCorrectPickUp = false;
                                if (containsMarker(updateMarkers, mapMarker)) {
                                    isCorrectPickUp = true;
                                    if (mapMarker != null && updateMarker != null &&
                                            !GeoUtils.sameLocation(updateMarker.getPosition(), mapMarker.getPosition())) {
                                        isCorrectPickUp = false;
                                    }
                                }

                                if (isCorrectPickUp) {
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }
                    }

                    forDelete.add(overlayItem);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // Deletion happens after the scan, so the overlay list is not changed while it is being
        // iterated.
        for (Marker overlayItem : forDelete) {
            mapView.getOverlays().remove(overlayItem);
            overlayMarkers.remove(overlayItem);

            removedIds.append(overlayItem.getId()).append(",");
        }

        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS",
                String.format(Locale.US, "Markers removed (%1$d): %2$s",
                        forDelete.size(),
                        OverlayIdFormatter.trimTrailingComma(removedIds.toString())));
    }

    /**
     * Waits for delay ms on the io scheduler, then starts the marker's animation on the main
     * thread. Errors are logged. The subscription is kept in disposables so that it can be
     * disposed with the view's other work.
     */
    private void postMarkerUpdate(final Marker marker, final long delay) {
        io.reactivex.disposables.Disposable postAnimation =
                io.reactivex.Completable.timer(delay, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(() -> runMarkerAnimation(marker), AppLogger.getInstance()::logException);

        disposables.add(postAnimation);
    }

    /**
     * Ignores a null overlay or a null point, then converts the Google LatLng into an osmdroid
     * GeoPoint.
     */
    private void moveMarkerTo(@Nullable Marker overlayItem, @Nullable LatLng geoPoint) {
        if (overlayItem == null) {
            return;
        }

        if (geoPoint == null) {
            return;
        }

        setMarkerGeoPoint(overlayItem,
                new org.osmdroid.util.GeoPoint(geoPoint.latitude, geoPoint.longitude));
    }

    private void setMarkerGeoPoint(@Nullable Marker overlayItem,
                                   @Nullable org.osmdroid.util.GeoPoint geoPoint) {
        if (overlayItem == null) {
            return;
        }

        if (geoPoint == null) {
            return;
        }

        overlayItem.setPosition(geoPoint);
        // The map is invalidated so that the new marker position is drawn.
        mapView.invalidate();
    }

    /**
     * When an existing overlay is matched to a new model instance, the overlay keeps its original
     * model, which may hold the current point of a running animation, and only the new coordinate
     * queue is copied into it. In that case markerModel must be non-null.
     */
    private void transferQueue(@Nullable Marker overlayItem, @Nullable MapMarker markerModel) {
        MapMarker targetMarker = overlayMarkers.get(overlayItem);
        if (targetMarker != null && targetMarker != markerModel) {
            targetMarker.setCoordinateHistory(markerModel.getCoordinateHistory());
        }
    }

    /**
     * Per-frame step. The interpolated LatLng is written into the segment's start KeyPoint and
     * into the model's position, so an interruption resumes from exactly this spot. Subclasses and
     * the base class are then told the position through onMarkerPositionChanged, and the overlay
     * is moved. Frames whose value is not a LatLng are ignored.
     */
    private void onAnimationFrame(final KeyPoint keyPoint,
                                  final MapMarker mapMarker,
                                  final Marker marker,
                                  final ValueAnimator valueAnimator) {
        if (!(valueAnimator.getAnimatedValue() instanceof LatLng)) {
            return;
        }

        LatLng position = (LatLng) valueAnimator.getAnimatedValue();
        if (position == null) {
            return;
        }

        if (keyPoint != null) {
            keyPoint.setLocation(position);
        }

        if (mapMarker != null) {
            mapMarker.setCurrentPoint(keyPoint);
            if (keyPoint != null && keyPoint.toLatLng() != null) {
                mapMarker.setPosition(keyPoint.toLatLng());
            }
        }

        onMarkerPositionChanged(position.latitude, position.longitude);
        setMarkerGeoPoint(marker, new org.osmdroid.util.GeoPoint(position.latitude, position.longitude));
    }

    /**
     * Compares each model's boxed Integer type with the int id through equals, skipping null
     * models and models with no type. A null list gives false.
     */
    private boolean containsMarkerId(List<MapMarker> markers, int id) {
        if (markers != null) {
            for (MapMarker marker : markers) {
                if (marker == null || marker.getMarkerType() == null) {
                    continue;
                }

                if (marker.getMarkerType().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only forwards the tapped model to markerClickListener; returning false does not report the
     * click as consumed to osmdroid.
     */
    private boolean onMarkerTapped(final MapMarker mapMarker, Marker marker, MapView mapView) {
        markerClickListener.onNext(mapMarker);
        return false;
    }

    /**
     * Projects the four extreme points to screen pixels and compares the span they cover with the
     * space left after padding. The inherited resolveZoomDirection turns this into the value
     * stored in zoomDirection, where 0 ends fitting. If any point is null, it returns 0.
     */
    private int zoomLevelForBounds(LatLng northPoint,
                                   LatLng southPoint,
                                   LatLng eastPoint,
                                   LatLng westPoint) {
        if (northPoint == null || southPoint == null || eastPoint == null || westPoint == null) {
            return 0;
        }

        org.osmdroid.util.GeoPoint osmFrom = new org.osmdroid.util.GeoPoint(northPoint.latitude, northPoint.longitude);
        org.osmdroid.util.GeoPoint osmTo = new org.osmdroid.util.GeoPoint(southPoint.latitude, southPoint.longitude);
        org.osmdroid.util.GeoPoint osmTo1 = new org.osmdroid.util.GeoPoint(eastPoint.latitude, eastPoint.longitude);
        org.osmdroid.util.GeoPoint osmTo2 = new org.osmdroid.util.GeoPoint(westPoint.latitude, westPoint.longitude);

        Point fromPoint = new Point();
        Point toPoint = new Point();
        Point toPoint1 = new Point();
        Point toPoint2 = new Point();

        org.osmdroid.views.Projection projection = mapView.getProjection();
        projection.toPixels(osmFrom, fromPoint);
        projection.toPixels(osmTo, toPoint);
        // The west point goes into toPoint1 and the east point into toPoint2, so pointsWidth below
        // is the east x minus the west x, clamped at 0.
        projection.toPixels(osmTo2, toPoint1);
        projection.toPixels(osmTo1, toPoint2);

        // Worked example with a height of 1920, a width of 1080, padding 40 and bottomPadding 300.
        // mapWidth = 1920 − 380 = 1540, mapHeight = 1080 − 80 = 1000, mapVisibleHeight = 1920 −
        // 440 = 1480 and mapVisibleWidth = 1040. All four values are clamped at 0.
        double mapWidth = Math.max(getHeight() - (bottomPadding + padding * 2), 0);
        double mapHeight = Math.max(getWidth() - (padding * 2), 0);

        int minPaddingVertical = 100;

        double mapVisibleHeight = Math.max(getHeight() - (bottomPadding + padding + minPaddingVertical), 0);
        double mapVisibleWidth = Math.max(getWidth() - padding, 0);

        double pointsHeight = Math.max(toPoint.y - fromPoint.y, 0);
        double pointsWidth = Math.max(toPoint2.x - toPoint1.x, 0);

        return resolveZoomDirection(mapVisibleHeight, mapWidth, mapVisibleWidth, mapHeight, pointsHeight, pointsWidth);
    }

    /**
     * Starts one animation segment, from the point chosen by pollNextTarget to the next queued
     * point, which is only peeked and is polled as the start of the following segment. Before the
     * segment runs, the icon is rebuilt and rotated toward the stop point. The chain continues
     * through the move listener's onAnimationEnd, which calls this method again while points
     * remain.
     */
    private void animateMarker(@Nullable final Marker overlayItem) {
        KeyPoint startKeyPoint = pollNextTarget(overlayItem);
        if (startKeyPoint == null) {
            return;
        }

        MapMarker mapMarker = overlayMarkers.get(overlayItem);
        if (mapMarker == null) {
            return;
        }

        Queue<KeyPoint> keyPoints = mapMarker.getCoordinateHistory();
        if (keyPoints.isEmpty()) {
            return;
        }

        KeyPoint stopKeyPoint = keyPoints.peek();
        if (stopKeyPoint != null) {
            // A stop point without a location ends the chain here, and the queue is left as it is.
            if (!stopKeyPoint.hasLocation()) {
                return;
            }

            float rotateTo = startKeyPoint.calculateDirectionTo(stopKeyPoint);
            // -1 from calculateDirectionTo means that no direction was computed, so the bearing is
            // calculated from the two coordinates instead.
            if (rotateTo == -1) {
                rotateTo = new GeoUtils().bearing(startKeyPoint.toLatLng(), stopKeyPoint.toLatLng());
            }

            Bitmap iconRes = CrewType.getIcon(mapMarker.resolveMarkerType(MapMarkerFactory.getDefaultMarkerType()));
            Bitmap bitmap = DrawableUtils.rotate(iconRes, rotateTo);

            overlayItem.setIcon(new BitmapDrawable(getResources(), bitmap));

            // A zero-length segment is not animated. The marker is snapped, the stop point is
            // dropped, and no further segment is scheduled from here.
            if (startKeyPoint.isSamePoint(stopKeyPoint)) {
                moveMarkerTo(overlayItem, mapMarker.getPosition());

                keyPoints.poll();
                return;
            }

            // A non-zero actual duration is the time left over from an interrupted run, so a
            // resumed segment lasts only that long. Otherwise the point's full duration is used.
            long duration = startKeyPoint.getActualDuration() != 0 ?
                    startKeyPoint.getActualDuration() :
                    startKeyPoint.getDuration();

            ValueAnimator valueAnimator = ValueAnimator.ofObject(
                    new GeoUtils.LatLngEvaluator(),
                    startKeyPoint.toLatLng(),
                    stopKeyPoint.toLatLng());

            boolean isStaticSource = startKeyPoint.isSamePoint(stopKeyPoint);
            if (isStaticSource) {
                LatLng staticLatLng = startKeyPoint.toLatLng();
                moveMarkerTo(overlayItem, staticLatLng);

                if (mapMarker.getMarkerType().intValue() == 1) {
                    AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS_ANIM",
                            String.format(Locale.US,
                                    "static1 %1$s in %2$d ms",
                                    staticLatLng.toString(),
                                    duration));
                }

                keyPoints.poll();
                postMarkerUpdate(overlayItem, duration);

                return;
            }

            if (mapMarker.getMarkerType().intValue() == 1) {
                AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue",
                                startKeyPoint.toLatLng().toString(),
                                stopKeyPoint.toLatLng().toString(),
                                duration,
                                keyPoints.size()));
            }

            // The animator is registered in animators before it starts; onAnimationEnd removes it.
            valueAnimator.setDuration(duration);
            valueAnimator.setInterpolator(interpolator);
            valueAnimator.addUpdateListener(createUpdateListener(overlayItem, startKeyPoint, mapMarker));
            valueAnimator.addListener(createMoveListener(overlayItem, startKeyPoint, stopKeyPoint,
                    duration, valueAnimator, mapMarker, keyPoints));

            animators.add(valueAnimator);
            valueAnimator.start();
        }
    }

    /**
     * Slowly zooms out while centering. Every 2 seconds the stored zoom is applied, the camera
     * animates to the point, and the zoom is lowered by 0.025 while it stays above 13 and
     * shouldKeepZooming allows it. For example, starting at 14.0 takes about 40 ticks, which is
     * roughly 80 seconds.
     */
    private void animateCenterTo(final GeoPoint geoPoint) {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                org.osmdroid.util.GeoPoint newCenter =
                        new org.osmdroid.util.GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude());

                mapView.getController().setZoom(currentZoom);
                mapView.getController().animateTo(newCenter);

                double diffMaxBound = 13.00;

                if (currentZoom > diffMaxBound && shouldKeepZooming()) {
                    currentZoom -= 0.025f;
                    handler.postDelayed(this, 2000);
                } else {
                    // Passing null clears every pending callback on this handler and ends the
                    // loop; cameraAnimating is reset with it.
                    handler.removeCallbacksAndMessages(null);
                    cameraAnimating = false;
                }
            }
        });
    }

    /**
     * Declared to throw Exception so that it fits the RxJava Action used in postMarkerUpdate.
     */
    private void runMarkerAnimation(@Nullable Marker overlayItem) throws Exception {
        animateMarker(overlayItem);
    }

    /**
     * The overlay id is the model's marker type as a string. removeStaleMarkers and
     * findMarkerOverlay parse it back as an int, so a model with no type makes a marker that those
     * scans cannot match. Pin markers are anchored lower, at 0.75 of the icon height, and all
     * other markers are anchored at the icon center.
     */
    private Marker createMarker(final MapMarker markerModel) {
        if (markerModel == null) {
            return null;
        }

        Marker marker = new Marker(mapView);
        marker.setInfoWindow((MarkerInfoWindow) null);
        marker.setFlat(true);

        if (markerModel.getMarkerType() != null) {
            marker.setId(markerModel.getMarkerType().toString());
            marker.setOnMarkerClickListener((overlay, mapView) -> onMarkerTapped(markerModel, overlay, mapView));
        }

        Drawable markerIcon = createMarkerIcon(markerModel);
        marker.setIcon(markerIcon);

        if (!isPinMarker(markerModel)) {
            marker.setAnchor(0.5f, 0.5f);
        } else {
            marker.setAnchor(0.5f, 0.75f);
        }

        return marker;
    }

    /**
     * Renders the view from createMarkerView into a bitmap and wraps it as the overlay icon.
     */
    private Drawable createMarkerIcon(@NonNull final MapMarker markerModel) {
        Resources resources = getResources();
        Bitmap drawable = DrawableUtils.toBitmap(createMarkerView(markerModel));

        return new BitmapDrawable(resources, drawable);
    }

    /**
     * Returns the first Marker overlay, in overlay order, that matches the model. For a positive
     * id, the model's type must equal the id. For a negative id, pin models must also match by
     * type, and other models match by the location of the stored model, the same way for -102 as
     * for any other negative id. Id 0 never matches, and ids that are not integers are logged and
     * skipped.
     */
    @Nullable
    private Marker findMarkerOverlay(MapMarker markerModel) {
        if (markerModel == null) {
            return null;
        }

        for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
            if (!(overlay instanceof Marker)) {
                continue;
            }

            Marker overlayItem = (Marker) overlay;
            if (TextUtils.isEmpty(overlayItem.getId())) {
                continue;
            }

            try {
                int id = Integer.parseInt(overlayItem.getId());
                MapMarker mapMarker = overlayMarkers.get(overlayItem);

                if (id > 0) {
                    if (markerModel.getMarkerType() != null && markerModel.getMarkerType().equals(id)) {
                        return overlayItem;
                    }

                    continue;
                }

                if (id < 0) {
                    if (isPinMarker(markerModel)) {
                        if (markerModel.getMarkerType() != null && markerModel.getMarkerType().equals(id)) {
                            return overlayItem;
                        }

                        continue;
                    }

                    if (id == -102) {
                        if (mapMarker != null && GeoUtils.sameLocation(markerModel.getPosition(), mapMarker.getPosition())) {
                            return overlayItem;
                        }

                        continue;
                    }

                    LatLng markerLatLng = markerModel.getPosition();
                    if (mapMarker != null && GeoUtils.sameLocation(markerLatLng, mapMarker.getPosition())) {
                        return overlayItem;
                    }
                }
            } catch (NumberFormatException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        return null;
    }

    /**
     * The map provider's limits apply only when it reports that zoom is limited; otherwise the
     * range is 4 to 21.
     */
    private double getMaxZoomLevel() {
        if (MapProvider.getInstance().isZoomLimited()) {
            return MapProvider.getInstance().getMaxZoom();
        }
        return 21.0;
    }

    private double getMinZoomLevel() {
        if (MapProvider.getInstance().isZoomLimited()) {
            return MapProvider.getInstance().getMinZoom();
        }
        return 4.0;
    }

    /**
     * The user agent and both default animation speeds, 500 ms, are global osmdroid settings.
     */
    private void initOsmConfig() {
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.example.mapclient");
        org.osmdroid.config.Configuration.getInstance().setAnimationSpeedDefault(500);
        org.osmdroid.config.Configuration.getInstance().setAnimationSpeedShort(500);
    }

    /**
     * Applies the loop's currentZoom around routeCenter without animation. The center is first
     * moved south by applyBottomOffset, so the route sits in the middle of the area above the
     * bottom padding. routeCenter must be non-null.
     */
    private void updateCenterAndZoom() {
        GeoPoint geoPoint = new GeoPoint(routeCenter.latitude, routeCenter.longitude);

        applyBottomOffset(geoPoint);

        org.osmdroid.util.GeoPoint newCenter =
                new org.osmdroid.util.GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude());

        mapView.getController().setCenter(newCenter);
        mapView.getController().setZoom(currentZoom);

        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MAP_ZOOM", zoomStatusText(currentZoom));
    }

    @Override
    public GeoPoint screenToGeo(double screenX, double screenY) {
        // The tap point is shifted up by the road-event offset before projection, and the result
        // is clamped at the top edge. A null result means that the map is not created yet.
        double markerOffsetPx = (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        screenY -= markerOffsetPx;

        if (mapView != null) {
            org.osmdroid.api.IGeoPoint latLng = mapView.getProjection()
                    .fromPixels((int) (screenX), (int) Math.max(screenY, 0));
            return new GeoPoint(latLng.getLatitude(), latLng.getLongitude());
        }

        return null;
    }

    /**
     * Converts between the camera center and the geographic point under the pin, whose top margin
     * is given by getPinViewTopMarginPx. For example, with a height of 1600 and a margin of 500
     * the offset is 300 px, which at 1.2 m/px is 360 m. With pointToFollow set to true, those
     * degrees are added to the latitude, which turns a map center into the pin's position; with
     * false they are subtracted, which turns a target into the camera center that puts the pin
     * over it.
     */
    @Override
    protected GeoPoint toPinCenter(GeoPoint center, double zoom, boolean pointToFollow) {
        double displaySize = TileSystem.GroundResolution(center.getLatitude(), zoom);
        int xPx = getPinViewTopMarginPx();

        int offsetInPixels = getHeight() / 2 - xPx;
        int offsetInMeters = (int) (offsetInPixels * displaySize);
        double pixelsToMeters = MetricUtils.metersToDegrees(offsetInMeters, center.getLatitude());

        GeoPoint geoPoint = new GeoPoint();
        geoPoint.setLongitude(center.getLongitude());
        geoPoint.setLatitude(center.getLatitude() - (pointToFollow ? -pixelsToMeters : pixelsToMeters));

        return geoPoint;
    }

    /**
     * Zoom-fit loop that reposts itself every 2 ms. Each tick reads the map zoom and moves it
     * 0.125 in the current direction, within the limits. When routeCenter is set, it applies the
     * zoom and center, then stops at a limit or when the recomputed direction is 0. Without a
     * route center it stops without recentering. For example, at zoom 12 with direction -1 the
     * next tick applies 12.125.
     */
    public void animateZoomToFit(LatLng northPoint, LatLng southPoint, LatLng eastPoint, LatLng westPoint) {
        cameraAnimating = true;
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                // Checked first, so that a disabled fit or a user gesture ends the loop before the
                // camera is moved again.
                if (!isFitZoomEnabled() || userInteracted) {
                    finishZoomAnimation(handler, this, true);
                    return;
                }

                currentZoom = mapView.getZoomLevelDouble();
                double maxZoom = getMaxZoomLevel();
                double minZoom = getMinZoomLevel();

                if (zoomDirection == -1 && currentZoom < maxZoom) {
                    currentZoom += 0.125f;
                } else if (zoomDirection == 1 && currentZoom > minZoom) {
                    currentZoom -= 0.125f;
                }

                if (routeCenter != null) {
                    updateCenterAndZoom();

                    if (currentZoom >= maxZoom || currentZoom <= minZoom) {
                        finishZoomAnimation(handler, this, true);
                    } else {
                        zoomDirection = zoomLevelForBounds(northPoint, southPoint, eastPoint, westPoint);
                        if (zoomDirection == 0) {
                            finishZoomAnimation(handler, this, true);
                        } else {
                            handler.postDelayed(this, 2);
                        }
                    }

                    return;
                }

                finishZoomAnimation(handler, this, false);
            }
        });
    }

    /**
     * Applies a batch of models. A null list or a full update clears first. Stale overlays are
     * then removed, and the list is sorted in place with the factory comparator, which changes the
     * caller's list. Clusterable models are matched to existing overlays or get new ones; every
     * other non-null model is cast to RouteMarker and drawn as the route.
     */
    @Override
    protected void updateMarkers(List<MapMarker> mapMarkers, boolean fullUpdate) {
        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS", "--------------");

        if (mapMarkers == null || fullUpdate) {
            clearMarkers();
        }

        if (mapView == null || mapMarkers == null) {
            return;
        }

        final StringBuilder addedIds = new StringBuilder();
        final StringBuilder updatedIds = new StringBuilder();
        int addedCount = 0;
        int updateCount = 0;

        removeStaleMarkers(mapMarkers);

        Collections.sort(mapMarkers, MapMarkerFactory.markerComparator());

        Calendar prevCal = null;
        for (MapMarker markerModel : mapMarkers) {
            if (markerModel == null) {
                continue;
            }

            if (markerModel.isClusterable()) {
                Marker overlayItem = findMarkerOverlay(markerModel);

                if (overlayItem == null) {
                    overlayItem = createMarker(markerModel);
                    if (overlayItem != null) {
                        mapView.getOverlays().add(overlayItem);
                        overlayMarkers.put(overlayItem, markerModel);

                        // Start times for new markers are staggered. The first new marker starts
                        // at once, and each later one waits for the difference between its first
                        // KeyPoint calendar and the previous one's. For example, times 1500 ms
                        // apart give a delay of 1500 ms, and a negative difference is clamped to
                        // 0. If the first new marker has an empty queue, prevCal stays null and
                        // the next new marker also starts at once.
                        if (prevCal == null) {
                            postMarkerUpdate(overlayItem, 0);

                            KeyPoint keyPoint = markerModel.getCoordinateHistory().peek();
                            if (keyPoint != null) {
                                prevCal = keyPoint.getCalendar();
                            }
                        } else {
                            // If a later new marker has no queued KeyPoint, no animation is posted
                            // for it, and prevCal keeps its earlier value.
                            KeyPoint keyPoint = markerModel.getCoordinateHistory().peek();

                            if (keyPoint != null) {
                                Calendar nextCal = keyPoint.getCalendar();
                                long diff = nextCal.getTimeInMillis() - prevCal.getTimeInMillis();
                                long delay = Math.max(diff, 0);

                                postMarkerUpdate(overlayItem, delay);

                                prevCal = nextCal;
                            }
                        }

                        addedIds.append(overlayItem.getId()).append(",");
                        addedCount++;
                    }

                    continue;
                }

                // For an existing overlay, the new queue is copied into its stored model and the
                // next segment is started right away.
                transferQueue(overlayItem, markerModel);
                animateMarker(overlayItem);

                updatedIds.append(overlayItem.getId()).append(",");
                updateCount++;

            } else if (markerModel != null) {
                setRouteOverlay((RouteMarker) markerModel);
            }
        }

        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS",
                String.format(Locale.US, "Markers added (%1$d): %2$s",
                        addedCount,
                        OverlayIdFormatter.trimTrailingComma(addedIds.toString())));

        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS",
                String.format(Locale.US, "Markers updated (%1$d): %2$s",
                        updateCount,
                        OverlayIdFormatter.trimTrailingComma(updatedIds.toString())));

        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS",
                String.format(Locale.US, "Overlay list size %1$d elements", mapView.getOverlays().size()));

        // joinMarkerIds resets and fills markerCount, so it must run before markerCount is read in
        // the next log line.
        String ids = OverlayIdFormatter.joinMarkerIds(mapView);

        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS",
                String.format(Locale.US, "Markers in overlay list (%1$d): %2$s",
                        OverlayIdFormatter.markerCount, ids));
    }

    /**
     * Selects the standard OpenStreetMap tile source before the tile cache is set up.
     */
    protected void configureMapView(MapView mapView) {
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        configureTiles();
    }

    /**
     * Moves the point south by the number of degrees that matches getCorrectedRouteCenter pixels.
     * Using that point as the camera center places the original point half the bottom padding
     * above the screen center.
     */
    @Override
    protected void applyBottomOffset(GeoPoint geoPoint) {
        double offset = pixelsToMeters(geoPoint, getCorrectedRouteCenter());
        offset = geoPoint.getLatitude() - offset;

        geoPoint.setLatitude(offset);
    }

    /**
     * The view is centered on the given point, not on the box center, and the zoom is set from the
     * latitude and longitude spans of all the points.
     */
    @Override
    protected void zoomToBounds(GeoPoint center, List<GeoPoint> pointList) {
        ArrayList geoPoints = new ArrayList<>();

        for (GeoPoint geoPoint : pointList) {
            geoPoints.add(new org.osmdroid.util.GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude()));
        }

        org.osmdroid.util.BoundingBox boundingBox = org.osmdroid.util.BoundingBox.fromGeoPoints(geoPoints);

        mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(center.getLatitude(), center.getLongitude()));
        mapView.getController().zoomToSpan(boundingBox.getLatitudeSpan(), boundingBox.getLongitudeSpan());
    }

    /**
     * A point with a latitude or longitude of exactly 0 is ignored. With usePinCenter set, the
     * target is shifted so that the pin, rather than the screen center, lands on the point.
     */
    @Override
    public void moveCameraTo(GeoPoint geoPoint, boolean animate) {
        if (geoPoint == null) {
            return;
        }

        if (geoPoint.getLongitude() == 0 || geoPoint.getLatitude() == 0) {
            return;
        }

        org.osmdroid.util.GeoPoint target;
        if (usePinCenter) {
            GeoPoint offsetedGeoPoint = toPinCenter(geoPoint,
                    mapView.getZoomLevelDouble(), false);
            target = new org.osmdroid.util.GeoPoint(offsetedGeoPoint.getLatitude(), offsetedGeoPoint.getLongitude());
        } else {
            target = new org.osmdroid.util.GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
        }
        mapView.getController().animateTo(target);
    }

    /**
     * routeCenter is updated even when the method then returns early. The four extreme points are
     * found and the starting zoom direction is calculated; the fit loop is started only if that
     * direction is non-zero, and the direction is also kept in lastZoomDirection.
     */
    @Override
    protected void zoomToPoints(GeoPoint centerPoint, GeoPoint[] geoPoints) {
        routeCenter = GeoUtils.boundsCenter(geoPoints);

        if (centerPoint == null || userInteracted) {
            return;
        }

        LatLng northPoint = GeoUtils.extremePoint(geoPoints, GeoUtils.Direction.NORTH);
        LatLng southPoint = GeoUtils.extremePoint(geoPoints, GeoUtils.Direction.SOUTH);
        LatLng eastPoint = GeoUtils.extremePoint(geoPoints, GeoUtils.Direction.EAST);
        LatLng westPoint = GeoUtils.extremePoint(geoPoints, GeoUtils.Direction.WEST);

        if (northPoint == null || southPoint == null || eastPoint == null || westPoint == null) {
            return;
        }

        zoomDirection = zoomLevelForBounds(northPoint, southPoint, eastPoint, westPoint);
        lastZoomDirection = zoomDirection;

        if (zoomDirection != 0) {
            animateZoomToFit(northPoint, southPoint, eastPoint, westPoint);
        } else {
            AppLogger.getInstance().logTaggedMessage(
                    OsmMapView.class, "MAP_ZOOM", "zoom ok");
        }
    }

    /**
     * Replaces the route polyline. The old line is removed only when a route model has already
     * been recorded. Null points are skipped. The new line is inserted at index 4, directly after
     * the four mask polygons, and this needs at least four overlays already present. routeCenter
     * and routeMarker are updated only when the route has points and the map exists.
     */
    public void setRouteOverlay(RouteMarker markerModel) {
        if (routeOverlay != null && routeMarker != null) {
            mapView.getOverlays().remove(routeOverlay);
            mapView.invalidate();
        }

        GeoPoint[] geoPoints = markerModel.getPoints();
        if (geoPoints != null && geoPoints.length > 0 && mapView != null) {
            List<org.osmdroid.util.GeoPoint> osmGeoPoints = new ArrayList<>(geoPoints.length);

            for (GeoPoint geoPoint : geoPoints) {
                if (geoPoint != null) {
                    osmGeoPoints.add(new org.osmdroid.util.GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude()));
                }
            }

            routeOverlay = new Polyline();
            routeOverlay.setPoints(osmGeoPoints);
            routeOverlay.getOutlinePaint().setStrokeWidth(markerModel.getStandardWidth());
            routeOverlay.getOutlinePaint().setColor(markerModel.getRouteColor());
            routeOverlay.setInfoWindow((org.osmdroid.views.overlay.infowindow.InfoWindow) null);

            mapView.getOverlays().add(4, routeOverlay);
            mapView.invalidate();

            routeCenter = GeoUtils.boundsCenter(geoPoints);
            routeMarker = markerModel;
        }
    }

    /**
     * Adds four semi-transparent boxes at overlay indices 0–3, so they are drawn below every later
     * overlay. Their edges lie at latitudes 85, 0 and -85 and at longitudes -180, 0 and 180.
     */
    @Override
    protected void addMaskPolygon() {
        mapView.getOverlays().add(0, createBoxOverlay(new org.osmdroid.util.BoundingBox(85, 0, 0, 180)));
        mapView.getOverlays().add(1, createBoxOverlay(new org.osmdroid.util.BoundingBox(0, 0, -85, 180)));
        mapView.getOverlays().add(2, createBoxOverlay(new org.osmdroid.util.BoundingBox(85, -180, 0, 0)));
        mapView.getOverlays().add(3, createBoxOverlay(new org.osmdroid.util.BoundingBox(0, -180, -85, 0)));
        mapView.invalidate();
    }

    /**
     * Acts only when the map is zoomed in past 13. In that case it marks the camera as animating
     * and starts the slow centering loop; otherwise nothing happens.
     */
    @Override
    public void centerOnPoint(GeoPoint geoPoint, boolean animate) {
        currentZoom = mapView.getZoomLevelDouble();
        double diffMaxBound = 13.00;

        if (currentZoom > diffMaxBound) {
            cameraAnimating = true;
            animateCenterTo(geoPoint);
        }
    }

    /**
     * The order matters: mapView must be found before it is configured, the masks must take
     * indices 0–3 before any route is added, and the base initialization runs last.
     */
    @Override
    public void initMap() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);
        mapView = findViewById(R.id.osm_map_view);
        mapView.setMultiTouchControls(true);
        mapView.getZoomController().setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER);
        configureMapView(mapView);
        addMaskPolygon();
        applyZoomLimits();
        setupListeners();

        super.initMap();
    }

    /**
     * Applies the zoom range before setting the provider's saved zoom, so that value is kept
     * within the range.
     */
    @Override
    protected void applyZoomLimits() {
        if (mapView != null) {
            mapView.setMinZoomLevel(getMinZoomLevel());
            mapView.setMaxZoomLevel(getMaxZoomLevel());
            mapView.getController().setZoom(MapProvider.getInstance().getMapZoom());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * On every scroll, the map center is turned into the position under the pin and published only
     * when canNotifyCameraIdle allows it. Both callbacks return false, so the event is not
     * consumed.
     */
    @Override
    protected void setupListeners() {
        mapListener = new org.osmdroid.events.MapListener() {
            @Override
            public boolean onScroll(org.osmdroid.events.ScrollEvent event) {
                GeoPoint geoPoint = new GeoPoint();
                geoPoint.setLatitude(mapView.getMapCenter().getLatitude());
                geoPoint.setLongitude(mapView.getMapCenter().getLongitude());

                if (usePinCenter) {
                    geoPoint = toPinCenter(geoPoint,
                            mapView.getZoomLevelDouble(), true);
                }

                if (canNotifyCameraIdle()) {
                    cameraChangeSubject.onNext(geoPoint);
                }

                return false;
            }

            @Override
            public boolean onZoom(org.osmdroid.events.ZoomEvent event) {
                return false;
            }
        };

        mapView.addMapListener(mapListener);
    }

    @Override
    protected boolean isPinEnabled() {
        return true;
    }

    /**
     * Stops the controller animation in place and clears the flag that the zoom loops also reset.
     */
    @Override
    public void stopCameraAnimation() {
        mapView.getController().stopAnimation(false);
        cameraAnimating = false;
    }

    /**
     * The number of pixels between the screen center and the middle of the area above the bottom
     * padding. For example, with a height of 1920 and bottomPadding 400, the result is 960 − 760 =
     * 200.
     */
    protected int getCorrectedRouteCenter() {
        return getHeight() / 2 - (getHeight() - bottomPadding) / 2;
    }

    /**
     * The geographic point under the pin for the current camera center and zoom.
     */
    @Override
    protected GeoPoint getPinPosition() {
        org.osmdroid.api.IGeoPoint center = mapView.getMapCenter();
        return toPinCenter(new GeoPoint(center.getLatitude(), center.getLongitude()),
                mapView.getZoomLevelDouble(), true);
    }

    /**
     * Markers are cleared before the listener and the tile cache are released; the route line is
     * also taken off the overlay list.
     */
    @Override
    public void releaseMap() {
        clearMarkers();
        mapView.removeMapListener(mapListener);
        mapView.getTileProvider().clearTileCache();
        if (routeOverlay != null) {
            mapView.getOverlays().remove(routeOverlay);
        }
    }

    /**
     * Passing an empty list removes every positive-id overlay. Negative ids still go through the
     * removeStaleMarkers rules with no matching update, so whether each one is kept depends on
     * those rules. The route line is removed from the overlays, but the routeOverlay field keeps
     * its reference.
     */
    @Override
    public void clearMarkers() {
        removeStaleMarkers(new ArrayList<>());

        if (routeOverlay != null) {
            mapView.getOverlays().remove(routeOverlay);
        }

        AppLogger.getInstance().logTaggedMessage(OsmMapView.class, "MARKERS",
                "All markers removed");
    }

    @Override
    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    /**
     * Tiles are drawn without DPI scaling, and the cache is emptied, has its protected-tile
     * computers cleared, no longer grows its capacity by itself, and is marked as under memory
     * stress.
     */
    protected void configureTiles() {
        mapView.setTilesScaledToDpi(false);

        mapView.getTileProvider().getTileCache().getProtectedTileComputers().clear();

        mapView.getTileProvider().clearTileCache();
        mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);
        mapView.getTileProvider().getTileCache().setStressedMemory(true);
    }
}
