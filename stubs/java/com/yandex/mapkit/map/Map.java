// Stands in for Yandex MapKit (com.yandex.android:maps.mobile, not served by the registry): only the members the app calls.
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final MapWindow window;
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final java.util.Map<String, MapObjectCollection> layers = new LinkedHashMap<>();
    private final MapObjectCollection mapObjects = new MapObjectCollection(null);
    private final SublayerManager sublayerManager = new SublayerManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 1f, 0f, 0f);
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;

    Map(MapWindow window) {
        this.window = window;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void move(CameraPosition position) {
        cameraPosition = clamp(position);
        notifyCameraListeners(true);
    }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cameraPosition = clamp(position);
        notifyCameraListeners(false);
        final CameraPosition target = cameraPosition;
        handler.postDelayed(() -> {
            boolean completed = target == cameraPosition;
            if (completed) {
                notifyCameraListeners(true);
            }
            if (callback != null) {
                callback.onMoveFinished(completed);
            }
        }, animation == null ? 0 : (long) (animation.getDuration() * 1000));
    }

    public CameraPosition cameraPosition(BoundingBox box) {
        Point sw = box.getSouthWest();
        Point ne = box.getNorthEast();
        double[] min = MapWindow.project(new Point(ne.getLatitude(), sw.getLongitude()), 0);
        double[] max = MapWindow.project(new Point(sw.getLatitude(), ne.getLongitude()), 0);
        double spanX = Math.max(max[0] - min[0], 1e-9);
        double spanY = Math.max(max[1] - min[1], 1e-9);
        double scale = Math.min(Math.max(window.getWidth(), 1) / spanX, Math.max(window.getHeight(), 1) / spanY);
        float zoom = (float) (Math.log(scale) / Math.log(2));
        double[] center = {(min[0] + max[0]) / 2, (min[1] + max[1]) / 2};
        Point target = MapWindow.unproject(center[0], center[1], 0);
        return clamp(new CameraPosition(target, zoom, cameraPosition.getAzimuth(), cameraPosition.getTilt()));
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    public MapObjectCollection addMapObjectLayer(String layerId) {
        MapObjectCollection layer = new MapObjectCollection(null);
        layers.put(layerId, layer);
        return layer;
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.getZoom()));
        return zoom == position.getZoom() ? position
                : new CameraPosition(position.getTarget(), zoom, position.getAzimuth(), position.getTilt());
    }

    private void notifyCameraListeners(boolean finished) {
        for (CameraListener listener : new ArrayList<>(cameraListeners)) {
            listener.onCameraPositionChanged(this, cameraPosition, CameraUpdateSource.APPLICATION, finished);
        }
    }
}
