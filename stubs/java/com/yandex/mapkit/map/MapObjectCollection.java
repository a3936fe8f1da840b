// Stands in for Yandex MapKit (com.yandex.android:maps.mobile, not served by the registry): only the members the app calls.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapObjectCollection extends MapObject {
    private final List<MapObject> children = new ArrayList<>();

    MapObjectCollection(MapObjectCollection parent) {
        super(parent);
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        PlacemarkMapObject placemark = new PlacemarkMapObject(this, point, image);
        children.add(placemark);
        return placemark;
    }

    public PolygonMapObject addPolygon(Polygon polygon) {
        PolygonMapObject mapObject = new PolygonMapObject(this, polygon);
        children.add(mapObject);
        return mapObject;
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        PolylineMapObject mapObject = new PolylineMapObject(this, polyline);
        children.add(mapObject);
        return mapObject;
    }

    public void remove(MapObject mapObject) {
        if (children.remove(mapObject)) {
            mapObject.detach();
        }
    }

    public void clear() {
        for (MapObject child : children) {
            child.detach();
        }
        children.clear();
    }

    public List<MapObject> getChildren() {
        return Collections.unmodifiableList(children);
    }
}
