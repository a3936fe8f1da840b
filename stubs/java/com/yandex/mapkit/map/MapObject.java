// Stands in for Yandex MapKit (com.yandex.android:maps.mobile, not served by the registry): only the members the app calls.
package com.yandex.mapkit.map;

public class MapObject {
    private MapObjectCollection parent;

    MapObject(MapObjectCollection parent) {
        this.parent = parent;
    }

    void detach() {
        parent = null;
    }

    public boolean isValid() {
        return parent != null;
    }

    public MapObjectCollection getParent() {
        return parent;
    }
}
