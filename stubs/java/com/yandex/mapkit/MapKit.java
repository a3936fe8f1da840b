// Stands in for Yandex MapKit (com.yandex.android:maps.mobile, not served by the registry): only the members the app calls.
package com.yandex.mapkit;

public class MapKit {
    private int startCount;

    public void onStart() {
        startCount++;
    }

    public void onStop() {
        if (startCount > 0) {
            startCount--;
        }
    }

    public boolean isStarted() {
        return startCount > 0;
    }
}
