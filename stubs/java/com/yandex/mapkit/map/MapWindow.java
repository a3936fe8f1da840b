// Stands in for Yandex MapKit (com.yandex.android:maps.mobile, not served by the registry): only the members the app calls.
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

public class MapWindow {
    private static final double TILE_SIZE = 256;

    private final View view;
    private final Map map;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(this);
    }

    public Map getMap() {
        return map;
    }

    public int getWidth() {
        return view.getWidth();
    }

    public int getHeight() {
        return view.getHeight();
    }

    public ScreenPoint worldToScreen(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double[] world = project(point, camera.getZoom());
        double[] center = project(camera.getTarget(), camera.getZoom());
        return new ScreenPoint((float) (world[0] - center[0] + getWidth() / 2.0),
                (float) (world[1] - center[1] + getHeight() / 2.0));
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        double[] center = project(camera.getTarget(), camera.getZoom());
        return unproject(center[0] + screenPoint.getX() - getWidth() / 2.0,
                center[1] + screenPoint.getY() - getHeight() / 2.0, camera.getZoom());
    }

    static double[] project(Point point, float zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double sinLat = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, point.getLatitude()))));
        double x = (point.getLongitude() + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    static Point unproject(double x, double y, float zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double longitude = x / size * 360 - 180;
        double n = Math.PI - 2 * Math.PI * y / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new Point(latitude, longitude);
    }
}
