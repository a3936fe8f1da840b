// Stands in for Yandex MapKit (com.yandex.android:maps.mobile, not served by the registry): only the members the app calls.
package com.yandex.mapkit.map;

public enum SublayerFeatureType {
    GROUND,
    PLACEMARKS
}
