/*
 * Shows a Google Maps map inside this view and keeps its markers, route line and camera in step
 * with data supplied through the base class. initMap inflates the layout and adds a
 * SupportMapFragment; the map arrives later through onGoogleMapReady, which configures it and then
 * calls the base initMap. updateMarkers reconciles a fresh list of MapMarker objects against the
 * markers map: it removes stale entries, reuses matching ones and adds new ones. Moving markers
 * then step through their queued KeyPoints in animateMarker, which re-invokes itself through the
 * animator listener or an Rx timer. Camera moves share the canMoveCamera and cameraAnimating
 * flags, which their callbacks reset when an animation finishes or is cancelled.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.roadevents.RoadEventManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.GeoUtils;
import ru.zenrenix.taxophone.view.view.cancel.CrewsScreenMode;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MapMarker;
import ru.zenrenix.taxophone.view.view.cancel.RouteMarker;
import ru.zenrenix.taxophone.view.view.map.markers.MapMarkerFactory;

public class GoogleMapView extends MapViewBase {

    /**
     * Null until onGoogleMapReady runs and again after onDestroyView; isMapReady reports this, and
     * most methods check it before touching the map.
     */
    protected GoogleMap googleMap;
    /**
     * The single route line on the map; drawRoute replaces it, and clearMarkers and onDestroyView
     * remove it from the map.
     */
    private Polyline routePolyline;
    /**
     * Links each live map Marker to the data object it displays, with initial capacity taken from
     * the cached online count; lookups use Marker as the key, while onMarkerClicked matches by id
     * instead.
     */
    private HashMap<Marker, MapMarker> markers = new HashMap<>(AvailableCrewCache.getInstance().getOnlineCount());

    public GoogleMapView(Context context) {
        super(context);
    }

    public GoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the listener for one animation leg from keyPointFrom to keyPointTo. On a normal end
     * it continues with the next queued point, and on cancellation it records how much of the leg
     * was left so a later animateMarker can resume it.
     */
    private Animator.AnimatorListener createAnimatorListener(final Marker marker, final KeyPoint keyPointFrom, final KeyPoint keyPointTo, final long duration, final ValueAnimator valueAnimator, final MapMarker mapMarker, final Queue<KeyPoint> pointQueue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mapMarker.setAnimationCanceled(false);
                if (mapMarker.getMarkerType() == 1) {
                    AppLogger.getInstance().logTaggedMessage(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }

                // The idle-duration field is reused as the leg's start timestamp; onAnimationEnd
                // subtracts it from the current time to learn how long the leg actually ran.
                keyPointFrom.setIdleDuration(System.currentTimeMillis());
                keyPointFrom.setActualDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationCancel before onAnimationEnd, so this flag is already
                // set here when the animator was cancelled.
                if (mapMarker.isAnimationCanceled()) {
                    long diff = System.currentTimeMillis() - keyPointFrom.getIdleDuration();

                    if (mapMarker.getMarkerType() == 1) {
                        AppLogger.getInstance().logTaggedMessage(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }

                    // Remaining time is stored so the next leg is not replayed at full length:
                    // duration 3000 ms cancelled after 1200 ms gives 1800, and a leg overrunning
                    // its duration clamps to 0, which animateMarker treats as "use the full
                    // duration".
                    keyPointFrom.setActualDuration(Math.max(duration - diff, 0));
                    mapMarker.setCurrentPoint(keyPointFrom);
                } else {
                    if (mapMarker.getMarkerType() == 1) {
                        AppLogger.getInstance().logTaggedMessage(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    if (!pointQueue.isEmpty()) {
                        // Clearing the current point makes pollPendingPoint take the queue head,
                        // which is keyPointTo because animateMarker only peeked it, so the next
                        // leg starts where this one ended; if that is the only queued point,
                        // nothing runs until more arrive.
                        mapMarker.setCurrentPoint((KeyPoint) null);

                        animateMarker(marker);
                    } else {
                        // With the queue empty, keyPointTo is remembered as the marker's position
                        // so the next leg starts from it.
                        mapMarker.setCurrentPoint(keyPointTo);
                    }
                }

                // Removed on both the cancelled and finished paths, so animators holds only
                // animators that have not yet ended.
                animators.remove(valueAnimator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mapMarker.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    /**
     * Forwards every animation frame to applyAnimatedPosition for this marker and start point.
     */
    private ValueAnimator.AnimatorUpdateListener createUpdateListener(final Marker marker, final KeyPoint keyPointFrom, final MapMarker mapMarker) {
        return animation -> applyAnimatedPosition(keyPointFrom, mapMarker, marker, animation);
    }

    // Возвращает точку из очереди.
    private KeyPoint pollPendingPoint(Marker marker) {
        // Gives the start point of the next leg, or null when the marker is unknown, its type is
        // null or negative, or fewer than two points are queued; a lone queued point therefore
        // waits until another arrives.
        if (marker == null) {
            return null;
        }

        MapMarker mapMarker = markers.get(marker);
        if (mapMarker == null) {
            return null;
        }

        // Markers with a null or negative type are never animated here.
        if(mapMarker.getMarkerType() == null || mapMarker.getMarkerType() < 0) {
            return null;
        }

        Queue<KeyPoint> pointQueue = mapMarker.getCoordinateHistory();
        // Если в очереди одна или меньше точек, выходим
        if (pointQueue.size() <= 1) {
            return null;
        }

        // Для определения позиции в КАЖДЫЙ момент должны ТОЧНО знать, где находится маркер. Если в
        // данный момент времени происходит анимация, эта точка хранится в mapMarker.getCurrentPoint().
        // Иначе, 0 элемент в очереди.
        KeyPoint pointFrom = mapMarker.getCurrentPoint();
        // Polling removes the start point from the queue, so the peek in animateMarker sees the
        // following point as the target.
        if (pointFrom == null || !pointFrom.hasLocation()) {
            pointFrom = pointQueue.poll();
        }

        return pointFrom;
    }

    // Анимируем камеру
    private void animateCameraWithCallback(CameraUpdate update) {
        // Runs for 250 ms; both outcomes clear cameraAnimating, which zoomToPoints set before
        // posting this call. There is no null check here, so callers must only run it while
        // googleMap is set.
        googleMap.animateCamera(update, 250, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                cameraAnimating = false;
            }

            @Override
            public void onCancel() {
                cameraAnimating = false;
            }
        });
    }

    // Запускает анимацию маркера с задержкой.
    private void scheduleMarkerAnimation(final Marker marker, long delay) {
        // The delay runs on the io scheduler but the animation starts on the main thread, where
        // Marker and animator calls must run; the Disposable is kept in the base-class disposables
        // and errors go to the logger.
        Disposable disposable =
            Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> runMarkerAnimation(marker), AppLogger.getInstance()::logException);

        disposables.add(disposable);
    }

    private void setMarkerPosition(Marker marker, LatLng position) {
        if (marker != null && position != null) {
            marker.setPosition(position);
        }
    }

    /**
     * When an existing map Marker matches a fresh data object, the stored object keeps its current
     * point and cancel state but takes over the fresh coordinate queue; the map entry still points
     * to the stored object, so animateMarker keeps using it.
     */
    private void transferPendingPoints(Marker marker, MapMarker freshMarker) {
        MapMarker staleMarker = markers.get(marker);
        if(staleMarker != null && staleMarker != freshMarker) {
            staleMarker.setCoordinateHistory(freshMarker.getCoordinateHistory());
        }
    }

    /**
     * Removals are collected first and applied after the loop, because removing from the HashMap
     * while iterating its keySet would throw ConcurrentModificationException. Entries missing from
     * the fresh list always go; positive types still present are kept; each negative type has its
     * own rule in the switch.
     */
    private void removeStaleMarkers(List<MapMarker> freshMarkers) {
        List<Marker> staleMarkers = new ArrayList<>();

        for (Marker marker : markers.keySet()) {
            if (marker == null) {
                continue;
            }

            MapMarker mapMarker = markers.get(marker);
            if(mapMarker == null || mapMarker.getMarkerType() == null) {
                continue;
            }

            // Маркера нет в новом списке: удаляем его и переходим к следующему.
            if (!containsMarker(freshMarkers, mapMarker)) {
                staleMarkers.add(marker);
                continue;
            }

            boolean kill = false;
            if (mapMarker.getMarkerType() < 0) {
                // May be null when no fresh marker has this type; the cases below pass it to
                // isMarkerActual or guard it themselves.
                MapMarker freshMarker = findMarkerById(mapMarker.getMarkerType(), freshMarkers);

                switch (mapMarker.getMarkerType()) {
                    case -105:
                        // When the marker is removed the shared road-events flag is reset, so the
                        // next pass removes it again only if isRoadEventActive reports false.
                        kill = RoadEventManager.getInstance().isRoadEventsUsed() || !isRoadEventActive(mapMarker.getCreatedAt(), mapMarker.getUpdatedAt());
                        if (kill) {
                            RoadEventManager.getInstance().setRoadEventsUsed(false);
                        }
                        break;

                    case -103:
                        // Kept only on the main crews screen and only while isMarkerActual accepts
                        // it against its fresh counterpart.
                        kill = this.screenMode != CrewsScreenMode.MAIN_SCREEN_CREWS || !isMarkerActual(mapMarker, freshMarker);
                        break;

                    case -102:
                        // Removed when the fresh counterpart sits at a different location, which
                        // lets findExistingMarker, which matches this type by stored position, add
                        // a new marker at the new spot.
                        kill = !containsMarker(freshMarkers, mapMarker) || freshMarker != null && !GeoUtils.sameLocation(freshMarker.getPosition(), mapMarker.getPosition());
                        break;

                    case -101:
                        // Kept only on the main crews screen while still actual; every other
                        // screen mode removes it.
                        if (this.screenMode == CrewsScreenMode.MAIN_SCREEN_CREWS) {
                            kill = !isMarkerActual(mapMarker, freshMarker);
                        } else {
                            kill = true;
                        }

                        break;

                    case -100:
                        if (!isMarkerActual(mapMarker, freshMarker)) {
                            kill = true;
                        } else if (this.screenMode == CrewsScreenMode.MAIN_SCREEN_CREWS) {
                            // On the main screen the marker is also rebuilt when its crew type id
                            // changes or is missing on either side, because the icon is drawn from
                            // the type only when the marker is created.
                            Integer freshType = getCrewTypeId(freshMarker);
                            Integer staleType = getCrewTypeId(mapMarker);

                            // Если типы старого и нового маркера различаются, то удаляем старый.
                            kill = (freshType == null || staleType == null) || !freshType.equals(staleType);
                        } else {
                            // Outside the main screen, an actual marker is removed only in these
                            // two modes and kept in the rest.
                            kill = this.screenMode == CrewsScreenMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS || this.screenMode == CrewsScreenMode.PRE_SCREEN_CREWS;
                        }

                        break;

                    default:
                        break;
                }
            }

            if(kill) {
                staleMarkers.add(marker);
            }
        }

        // Удаляем протухшие маркеры.
        for (Marker staleMarker : staleMarkers) {
            // The entry is dropped from the HashMap before Marker.remove takes it off the map.
            markers.remove(staleMarker);
            staleMarker.remove();
        }
    }

    /**
     * Each frame's LatLng is written into keyPointFrom, so after a cancellation keyPointFrom holds
     * the point where the marker stopped and the resumed leg starts there. The base class is told
     * through onMarkerPositionChanged before the marker itself moves.
     */
    private void applyAnimatedPosition(KeyPoint keyPointFrom, MapMarker mapMarker, Marker marker, ValueAnimator animation) {
        if(animation.getAnimatedValue() instanceof LatLng) {
            LatLng curPosition = (LatLng) animation.getAnimatedValue();

            if (curPosition != null) {
                if(keyPointFrom != null) {
                    keyPointFrom.setLocation(curPosition);
                }

                if (mapMarker != null) {
                    mapMarker.setCurrentPoint(keyPointFrom);
                }

                onMarkerPositionChanged(curPosition.latitude, curPosition.longitude);
                setMarkerPosition(marker, curPosition);
            }
        }
    }

    /**
     * Each step animates for 2000 ms to the point at the given zoom; when it finishes, and while
     * shouldKeepZooming allows, it recurses with zoom lowered by 0.025, so starting at 15.0 gives
     * about 80 further steps before the zoom reaches 13.0.
     */
    private void animateCameraToZoom(final GeoPoint point, final float zoom) {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(point.toLatLng(), zoom);

        if (googleMap != null) {
            googleMap.animateCamera(update, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (zoom > 13.0f && shouldKeepZooming()) {
                        animateCameraToZoom(point, zoom - 0.025f);
                    }
                }

                @Override
                public void onCancel() {
                    // Only cancellation clears cameraAnimating here.
                    cameraAnimating = false;
                }
            });
        }
    }

    private void applyCameraUpdate(CameraUpdate update) {
        // Uses the default animation length with no callback, so no camera flags change.
        googleMap.animateCamera(update);
    }

    /**
     * The steps below run in order: those after the assignment need googleMap set, and
     * applyZoomLimits runs before moveCameraTo so that toPinCenter reads the final zoom when it
     * offsets the default pin position.
     */
    private void onGoogleMapReady(GoogleMap map) {
        if (map == null)
            return;

        googleMap = map;

        if (MapProvider.MapType.GOOGLE_SATELLITE.equals(MapProvider.getInstance().getMapType())) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

	    // Subclass hook, called after the map type is chosen but before gestures, listeners and
	    // the camera are configured.
	    onGoogleMapSet(map);

        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);

        addMaskPolygon();

        configureMap();
        setupListeners();
        applyZoomLimits();
        moveCameraTo(defaultPinPosition, false);
        hideGoogleWatermark();

        // The base initMap runs only once the map is ready, not when initMap in this class starts
        // the fragment.
        super.initMap();
    }

    protected void onGoogleMapSet(GoogleMap map) {
	    // do nothing
    }

    /**
     * Runs one leg: the start comes from pollPendingPoint and the target is peeked from the queue.
     * The icon is rotated to face the direction of travel. If the start and target are the same
     * point, the target is dropped and the next call is only scheduled after the leg's duration.
     * Otherwise a ValueAnimator moves the marker, and its listener chains the next leg.
     */
    private void animateMarker(final Marker marker) {
        final KeyPoint keyPointFrom = pollPendingPoint(marker);
        if(keyPointFrom == null) {
            return;
        }

        final MapMarker mapMarker = markers.get(marker);
        if(mapMarker == null) {
            return;
        }

        Queue<KeyPoint> pointQueue = mapMarker.getCoordinateHistory();
        if (!pointQueue.isEmpty()) {
            KeyPoint keyPointTo = pointQueue.peek();

            if (keyPointTo != null && keyPointTo.hasLocation()) {
                float angle = keyPointFrom.calculateDirectionTo(keyPointTo);
                // A direction of -1 means the KeyPoint could not give one, so the bearing is
                // computed from the two coordinates instead.
                if (angle == -1.0f) {
                    GeoUtils geoUtils = new GeoUtils();
                    angle = geoUtils.bearing(keyPointFrom.toLatLng(), keyPointTo.toLatLng());
                }

                // The icon is rebuilt for every leg from the marker's resolved crew type, falling
                // back to the factory default type, and rotated by the angle in degrees.
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(DrawableUtils.rotate(CrewType.getIcon(mapMarker.resolveMarkerType(MapMarkerFactory.getDefaultMarkerType())), angle));
                marker.setIcon(icon);

                // A non-zero actualDuration is the time left from a cancelled leg (see the
                // animator listener); otherwise the point's full duration is used.
                long duration = keyPointFrom.getActualDuration() != 0 ? keyPointFrom.getActualDuration() : keyPointFrom.getDuration();

                ValueAnimator valueAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), keyPointFrom.toLatLng(), keyPointTo.toLatLng());

                // Маркер стоит на месте: убираем точку из очереди и ждём до следующей анимации.
                if (keyPointFrom.isSamePoint(keyPointTo)) {
                    // The target is consumed here, so when the timer fires pollPendingPoint
                    // resumes from the same current point, or from the next queue head if there
                    // was none.
                    pointQueue.poll();

                    scheduleMarkerAnimation(marker, duration);
                    if(mapMarker.getMarkerType() == 1) {
                        AppLogger.getInstance().logTaggedMessage(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US,"static1 %1$s in %2$d ms", keyPointFrom.toLatLng().toString(), duration));
                    }
                } else {
                    if(mapMarker.getMarkerType() == 1) {
                        AppLogger.getInstance().logTaggedMessage(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US,"dynamic %1$s -> %2$s in %3$d ms %4$d point in queue",
                                keyPointFrom.toLatLng().toString(), keyPointTo.toLatLng().toString(), duration, pointQueue.size()));
                    }

                    // These steps run only for a moving marker; in the stationary case the
                    // animator built above is never started.
                    valueAnimator.setDuration(duration);
                    valueAnimator.setInterpolator(interpolator);
                    valueAnimator.addUpdateListener(createUpdateListener(marker, keyPointFrom, mapMarker));
                    valueAnimator.addListener(createAnimatorListener(marker, keyPointFrom, keyPointTo, duration, valueAnimator, mapMarker, pointQueue));

                    // Registered before start so the base class can reach the running animator;
                    // the listener removes it on end.
                    animators.add(valueAnimator);
                    valueAnimator.start();
                }
            }
        }
    }

    @Override
    protected boolean isMapReady() {
        return googleMap != null;
    }

    /**
     * Wraps animateMarker with a throws clause so it fits the Rx Action used by
     * scheduleMarkerAnimation.
     */
    private void runMarkerAnimation(Marker marker) throws Exception {
        animateMarker(marker);
    }

    /**
     * The fragment is added only when the context is an AppCompatActivity; otherwise no map is
     * ever delivered and googleMap stays null. The commit is asynchronous, and getMapAsync hands
     * the map to onGoogleMapReady on the main thread later.
     */
    @Override
    public void initMap() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_map_view_google, this, true);

        if (getContext() != null && getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();

            ((androidx.appcompat.app.AppCompatActivity) this.getContext())
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.google_map_container, mapFragment)
                .commit();

            mapFragment.getMapAsync(this::onGoogleMapReady);
        }
    }

    @Override
    protected void zoomToPoints(GeoPoint position, GeoPoint[] destinations) {
        // Set before any other work and cleared by the callbacks in animateCameraWithCallback;
        // with a null position and no destinations, LatLngBounds.Builder.build throws
        // IllegalStateException.
        cameraAnimating = true;
        
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (position != null)
            builder.include(position.toLatLng());

        for (GeoPoint dest : destinations)
            builder.include(dest.toLatLng());

        LatLngBounds bounds = builder.build();

        if (googleMap != null) {
            // Map padding depends on the mode: with padding 40 and bottomPadding 300 the main
            // screen uses left 40, top 80, right 40, bottom 340; the pre-screen mode pads only the
            // bottom by padding, and other modes pad only the bottom by bottomPadding.
            if (this.screenMode == CrewsScreenMode.MAIN_SCREEN_CREWS) {
                googleMap.setPadding(padding, padding + padding, padding, padding + bottomPadding);
            } else {
                googleMap.setPadding(0, 0, 0, (this.screenMode == CrewsScreenMode.PRE_SCREEN_CREWS ?
                        padding : bottomPadding));
            }

            CameraUpdate cu;
            // The main screen relies on the map padding alone, history adds padding inside the
            // bounds, and other modes give the screen size explicitly with boundsPadding.
            if (this.screenMode == CrewsScreenMode.MAIN_SCREEN_CREWS) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            } else if (this.screenMode == CrewsScreenMode.ORDERS_HISTORY) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            } else {
                cu = CameraUpdateFactory.newLatLngBounds(bounds,
                        getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels,
                        boundsPadding);
            }

            Handler handler = new Handler();
            CameraUpdate update = cu;
            // Posting through a Handler on the current thread's looper starts the animation after
            // the current message has been handled.
            handler.post(() -> animateCameraWithCallback(update));
        }
    }

    @Override
    protected void zoomToBounds(GeoPoint position, List<GeoPoint> destinations) {
        // position is dereferenced without a check, so it must not be null; this method leaves map
        // padding and cameraAnimating unchanged.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(position.toLatLng());
        for (GeoPoint dest : destinations)
            builder.include(dest.toLatLng());

        LatLngBounds bounds = builder.build();

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // This local shadows the padding field: 35% of the shorter screen side, for example 378 px
        // on a 1080 x 2340 display.
        int padding = (int) (Math.min(width, height) * 0.35);

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

        if (googleMap != null) {
            Handler handler = new Handler();
            handler.post(() -> applyCameraUpdate(cu));
        }
    }

    @Override
    protected void addMaskPolygon() {
        if (googleMap == null)
            return;

        // Vertices every 90 degrees along both poles trace the full longitude range, so the
        // semi-transparent fill covers the whole map with no outline.
        PolygonOptions polygonOptions = new PolygonOptions()
                .add(new LatLng(90, -180), new LatLng(90, -90),
                        new LatLng(90, 0), new LatLng(90, 90),
                        new LatLng(90, 180), new LatLng(-90, 180),
                        new LatLng(-90, 90), new LatLng(-90, 0),
                        new LatLng(-90, -90), new LatLng(-90, -180))
                .fillColor(ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer))
                .strokeWidth(0);

        googleMap.addPolygon(polygonOptions);
    }

    @Override
    public GeoPoint screenToGeo(double x, double y) {
        // Moves the touch point up by the road-event offset, truncated to whole pixels, and clamps
        // the result at 0 before projecting; returns null while the map is not ready.
        double offset = (int)getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        y -= offset;

        if (googleMap != null) {
            Point cameraMapPoint = new Point((int) x, (int) Math.max(y, 0.0));
            LatLng touched = googleMap.getProjection().fromScreenLocation(cameraMapPoint);
            return new GeoPoint(touched.latitude, touched.longitude);
        }
        return null;
    }

    @Override
    public void moveCameraTo(GeoPoint point, boolean animated) {
        // Skipped while another move holds canMoveCamera, before the map is ready, for a null
        // point, or when either coordinate is exactly zero; a second call during the 500 ms
        // animation is simply dropped.
        if (!canMoveCamera || googleMap == null || point == null ||
                point.getLongitude() == 0 || point.getLatitude() == 0) {
            return;
        }

        // In the order-creation display type, animation also requires allowAnimation.
        if (displayType == DisplayType.CREATE_ORDER) {
            animated &= allowAnimation;
        }

        googleMap.setPadding(0, 0, 0, 0);

        // Cleared immediately after an instant move, or by either callback after an animated one.
        canMoveCamera = false;

        LatLng adjustedCenter;

        if (usePinCenter) {
            // Shifts the target latitude so the pin, rather than the view centre, lands on the
            // point (isOnClick false subtracts the offset).
            GeoPoint adjustedPoint = toPinCenter(point, googleMap.getCameraPosition().zoom, false);
            adjustedCenter = new LatLng(adjustedPoint.getLatitude(), adjustedPoint.getLongitude());
        } else {
            adjustedCenter = new LatLng(point.getLatitude(), point.getLongitude());
        }

        CameraUpdate update = CameraUpdateFactory.newLatLng(adjustedCenter);

        if (animated) {
            googleMap.animateCamera(update, 500, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    canMoveCamera = true;
                }

                @Override
                public void onCancel() {
                    canMoveCamera = true;
                }
            });
        } else {
            googleMap.moveCamera(update);
            canMoveCamera = true;
        }
    }

    @Override
    public GeoPoint getPinPosition() {
        // Before the map is ready the default pin position is returned; afterwards the camera
        // target is converted to the pin location (isOnClick true adds the offset).
        if (googleMap == null)
            return defaultPinPosition;

        return toPinCenter(new GeoPoint(googleMap.getCameraPosition().target.latitude,
                googleMap.getCameraPosition().target.longitude),
                googleMap.getCameraPosition().zoom, true);
    }

    @Override
    public void stopCameraAnimation() {
        // stopAnimation makes pending camera callbacks report onCancel, which also restores their
        // flags; cameraAnimating is cleared here as well for when no animation was running.
        if (googleMap != null)
            googleMap.stopAnimation();

        cameraAnimating = false;
    }

    @Override
    public void centerOnPoint(GeoPoint center, boolean resetZoom) {
        if (googleMap != null) {
            // With resetZoom the configured zoom is used, otherwise the current one; at 13.0 or
            // below nothing happens, not even centring.
            float zoom = resetZoom ?
                    MapProvider.getInstance().getMapZoom() : googleMap.getCameraPosition().zoom;
            if (zoom > 13.0f) {
                cameraAnimating = true;
                animateCameraToZoom(center, zoom);
            }
        }
    }

    @Override
    protected void updateMarkers(List<MapMarker> mapMarkers, boolean forced) {
        // A null list or a forced update removes all markers and the route line first; a null list
        // then adds nothing.
        if(mapMarkers == null || forced) {
           clearMarkers();
        }

        if (googleMap != null && mapMarkers != null) {
        	if (screenMode == CrewsScreenMode.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS) {
        		googleMap.setPadding(padding, padding, padding, padding);
 	        }

            // Stale markers are removed before matching so findExistingMarker cannot reuse a
            // marker that is about to be deleted.
            removeStaleMarkers(mapMarkers);

            // Сортируем маркеры.
            Collections.sort(mapMarkers, MapMarkerFactory.markerComparator());

            Calendar time = null;

            // Теперь идём по отсортированному списку меток:
            for (MapMarker mapMarker : mapMarkers) {
                if (mapMarker == null) {
                    continue;
                }

                if (mapMarker.isClusterable()) {
                    Marker marker = findExistingMarker(mapMarker);
                    if(marker == null) {

                        Marker newMarker = googleMap.addMarker(createMarkerOptions(mapMarker));
                        // Negative types are raised to z-index 3, above the route line at 2.
                        if(mapMarker.getMarkerType() < 0) {
                            newMarker.setZIndex(3f);
                        }
                        
                        markers.put(newMarker, mapMarker);

                        if (isPinMarker(mapMarker)) {
                            // Pin markers are anchored lower on the icon, other markers at its
                            // centre.
                            newMarker.setAnchor(0.5f, 0.75f);
                        } else {
                            newMarker.setAnchor(0.5f, 0.5f);
                        }

                        // Первый новый маркер анимируем сразу.
                        if(time == null) {
                            scheduleMarkerAnimation(newMarker, 0);

                            KeyPoint keyPoint = mapMarker.getCoordinateHistory().peek();
                            if(keyPoint != null) {
                                time = keyPoint.getCalendar();
                            }
                        } else {
                            KeyPoint keyPoint = mapMarker.getCoordinateHistory().peek();

                            if(keyPoint != null) {
                                Calendar newTime = keyPoint.getCalendar();

                                scheduleMarkerAnimation(newMarker, Math.max(newTime.getTimeInMillis() - time.getTimeInMillis(), 0));
                                time = newTime;
                            }
                        }
                    } else {
                        // An existing marker keeps its map object and animation state and
                        // continues straight away with the fresh queue.
                        transferPendingPoints(marker, mapMarker);

                        animateMarker(marker);
                    }
                } else if (!mapMarker.isClusterable()) {
                    // Every non-clusterable marker must be a RouteMarker, or this cast throws
                    // ClassCastException.
                    drawRoute((RouteMarker) mapMarker);
                }
            }
        }
    }

    @Override
    protected void onCenterChanged(GeoPoint point) {

    }

    private MarkerOptions createMarkerOptions(MapMarker mapMarker) {
        LatLng position = mapMarker.getPosition();

        MarkerOptions options = new MarkerOptions();
        options.position(position);
        // The icon is the base class's marker view rendered to a bitmap once, at creation.
        options.icon(BitmapDescriptorFactory.fromBitmap(DrawableUtils.toBitmap(createMarkerView(mapMarker))));

        return options;
    }

    /**
     * Scans every stored entry and returns the first match: positive types match by equal type,
     * pin markers by equal type, the -102 type by the stored data positions, and other negative
     * types by the live Marker position, which animation may have moved. Type 0 never matches.
     */
    private Marker findExistingMarker(MapMarker mapMarker) {
        if(mapMarker == null) {
            return null;
        }

        for (Marker marker : markers.keySet()) {
            MapMarker staleMarker = markers.get(marker);
            if(staleMarker == null || staleMarker.getMarkerType() == null) {
                continue;
            }

            Integer staleMarkerType = staleMarker.getMarkerType();
            if (staleMarkerType > 0) {
                if (mapMarker.getMarkerType() != null && mapMarker.getMarkerType().equals(staleMarkerType)) {
                    return marker;
                }

                continue;
            }

            if (staleMarkerType < 0) {
                if (isPinMarker(mapMarker)) {
                    if (mapMarker.getMarkerType() != null && mapMarker.getMarkerType().equals(staleMarkerType)) {
                        return marker;
                    }
                } else if (staleMarkerType == -102) {
                    if(GeoUtils.sameLocation(mapMarker.getPosition(), staleMarker.getPosition())) {
                        return marker;
                    }
                } else if (GeoUtils.sameLocation(mapMarker.getPosition(), marker.getPosition())) {
                    return marker;
                }
            }
        }

        return null;
    }

    /**
     * Builds the new centre, converting it to the pin location when usePinCenter is set, and emits
     * it with a timestamp only when canNotifyCameraIdle allows. Without pin centring the emitted
     * GeoPoint carries no coordinates from the camera, only the timestamp set below.
     */
    private void onCameraIdle() {
        GeoPoint centerPoint = new GeoPoint();
        if (usePinCenter) {
            centerPoint.setLatitude(googleMap.getCameraPosition().target.latitude);
            centerPoint.setLongitude(googleMap.getCameraPosition().target.longitude);
            centerPoint = toPinCenter(centerPoint, googleMap.getCameraPosition().zoom, true);

            if (!canNotifyCameraIdle()) {
                return;
            }
        } else if (!canNotifyCameraIdle()){
            return;
        }

        lastCameraUpdate = System.currentTimeMillis();
        centerPoint.setTimestamp(lastCameraUpdate);
        cameraChangeSubject.onNext(centerPoint);
    }

    /**
     * Matches the clicked marker by id and emits its data only when the type is set. Returning
     * true consumes the click, so the map does not show an info window or move the camera.
     */
    private boolean onMarkerClicked(Marker clicked) {
        // Ищем нажатый маркер по его идентификатору.
        for (Marker marker : markers.keySet()) {
            if (marker.getId().equals(clicked.getId())) {
                MapMarker mapMarker = markers.get(marker);

                if(mapMarker != null && mapMarker.getMarkerType() != null) {
                    markerClickListener.onNext(mapMarker);
                }

                break;
            }
        }

        return true;
    }

    private void hideGoogleWatermark() {
        // Hide default Google watermark.
        View view = findViewWithTag("GoogleWatermark");
        if (view != null) {
            view.setVisibility(GONE);
        }
    }

    @Override
    protected GeoPoint toPinCenter(GeoPoint point, double zoom, boolean isOnClick) {
        if (googleMap == null)
            return point;

        int top = getPinViewTopMarginPx();
        int left = getWidth()/2;

        Point pinMapPoint = new Point(left, top);
        LatLng pinLocation = googleMap.getProjection().fromScreenLocation(pinMapPoint);

        LatLng cameraLocation = googleMap.getCameraPosition().target;

        double latDiff = Math.abs(pinLocation.latitude - cameraLocation.latitude);

        GeoPoint correctedPoint = new GeoPoint();
        correctedPoint.setLongitude(point.getLongitude());
        correctedPoint.setLatitude(point.getLatitude() - (isOnClick ? -latDiff : latDiff));

        return correctedPoint;
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onDestroyView() {
        // Markers are removed while the map reference is still set, then the map is released and
        // the route line is removed before the base teardown.
        clearMarkers();

        googleMap = null;

        if (routePolyline != null) {
            routePolyline.remove();
        }

        super.onDestroyView();
    }

    @Override
    protected void applyZoomLimits() {
        if (MapProvider.getInstance().isZoomLimited() && googleMap != null) {
            final int minMapZoom = MapProvider.getInstance().getMinZoom();
            final int maxMapZoom = MapProvider.getInstance().getMaxZoom();
            googleMap.setMinZoomPreference(minMapZoom);
            googleMap.setMaxZoomPreference(maxMapZoom);
        }

        final CameraUpdate mapCameraUpdate = CameraUpdateFactory.zoomTo(MapProvider.getInstance().getMapZoom());

        if (googleMap != null) {
            googleMap.moveCamera(mapCameraUpdate);
        }
    }

    @Override
    protected void setupListeners() {
        // Both listeners are attached only to a ready map, so this must run after googleMap is
        // set.
        if (googleMap == null)
            return;

        googleMap.setOnCameraIdleListener(this::onCameraIdle);
        googleMap.setOnMarkerClickListener(this::onMarkerClicked);
    }

    @Override
    public void clearMarkers() {
        // Takes every marker off the map and empties the HashMap; the route line is removed from
        // the map, but routePolyline still refers to it.
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }

        markers.clear();

        if (routePolyline != null) {
            routePolyline.remove();
        }
    }

    /**
     * The previous line is removed only when both it and routeMarker are set, and a new one is
     * drawn only for a non-empty point array on a ready map. It is geodesic and sits at z-index 2,
     * below negative-type markers at 3. With no points, nothing new is drawn and routeMarker keeps
     * its old value.
     */
    public void drawRoute(RouteMarker polyline) {
        if (routePolyline != null && routeMarker != null) {
            routePolyline.remove();
        }

        GeoPoint[] points = polyline.getPoints();

        if (points != null && points.length > 0 && googleMap != null) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(polyline.getStandardWidth())
                    .color(polyline.getRouteColor())
                    .geodesic(true);

            for (GeoPoint point : points)
                polylineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));

            routePolyline = googleMap.addPolyline(polylineOptions);
            routePolyline.setZIndex(2);
            routeMarker = polyline;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
