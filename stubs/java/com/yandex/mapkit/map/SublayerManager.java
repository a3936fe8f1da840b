// Stands in for Yandex MapKit (com.yandex.android:maps.mobile, not served by the registry): only the members the app calls.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public class SublayerManager {
    private final List<String> layerIds = new ArrayList<>();
    private final List<SublayerFeatureType> featureTypes = new ArrayList<>();

    public void appendSublayer(String layerId, SublayerFeatureType featureType) {
        layerIds.add(layerId);
        featureTypes.add(featureType);
    }

    public int size() {
        return layerIds.size();
    }
}
