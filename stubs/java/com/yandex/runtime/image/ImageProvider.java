// Stands in for Yandex MapKit runtime (com.yandex.android:maps.mobile, not served by the registry): only the members the app calls.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public class ImageProvider {
    private final Bitmap bitmap;
    private final boolean cacheable;
    private final String id;

    private ImageProvider(Bitmap bitmap, boolean cacheable, String id) {
        this.bitmap = bitmap;
        this.cacheable = cacheable;
        this.id = id;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap, true, String.valueOf(System.identityHashCode(bitmap)));
    }

    public static ImageProvider fromBitmap(Bitmap bitmap, boolean cacheable, String id) {
        return new ImageProvider(bitmap, cacheable, id);
    }

    public Bitmap getImage() {
        return bitmap;
    }

    public String getId() {
        return id;
    }

    public boolean isCacheable() {
        return cacheable;
    }
}
