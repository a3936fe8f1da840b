/*
 * Road event type built from its DTO, with icon support. The numeric type code picks one of four
 * drawables. loadIcon decodes that drawable, shrinks it and caches it per code in a static map
 * shared by all instances.
 */
package ru.zenrenix.taxophone.provider.roadevents.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.util.DrawableUtils;

public class RoadEventType {

    /**
     * Keyed by type code, not by resource id, so codes that fall back to the same default drawable
     * each get their own cached copy.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Bitmap> bitmapCache = new HashMap<>();

    private long id;
    private String name;
    private int severity;
    private int iconResId;
    private int code;

    /**
     * A null DTO leaves id 0, name null, severity 0, code 0 and the icon resource at 0.
     */
    public RoadEventType(final RoadEventTypeDto roadEventTypeDto) {
        if (roadEventTypeDto != null) {
            id = roadEventTypeDto.getId();
            name = roadEventTypeDto.getName();
            severity = roadEventTypeDto.getSeverity();
            iconResId = getIconResource(roadEventTypeDto.getCode());
            code = roadEventTypeDto.getCode();
        }
    }

    /**
     * A cache hit returns the stored bitmap. On a miss, the resource is decoded and scaled, and
     * the result is cached only when both steps produce a bitmap, so a failed decode is tried
     * again on the next call.
     */
    public static Bitmap loadIcon(final int typeCode) {
        Bitmap bitmap = bitmapCache.get(typeCode);
        if (bitmap != null) {
            return bitmap;
        }

        bitmap = BitmapFactory.decodeResource(TaxophoneApplication.getInstance().getResources(),
                getIconResource(typeCode));
        if (bitmap != null) {
            final int scaledWidth = scaleIconDimension(bitmap.getWidth());
            // Example: a 96 by 72 resource becomes 64 by 48.
            final int scaledHeight = scaleIconDimension(bitmap.getHeight());
            bitmap = DrawableUtils.scaleBitmap(bitmap, scaledHeight, scaledWidth);
            if (bitmap != null) {
                bitmapCache.put(typeCode, bitmap);
            }
        }
        return bitmap;
    }

    private static int getIconResource(final int typeCode) {
        // Codes 1 to 3 have their own icons. Code 0 and every other value, including negatives,
        // use the type 0 icon.
        switch (typeCode) {
            case 1:
                return R.drawable.ic_road_event_type_1;
            case 2:
                return R.drawable.ic_road_event_type_2;
            case 3:
                return R.drawable.ic_road_event_type_3;
            case 0:
            default:
                return R.drawable.ic_road_event_type_0;
        }
    }

    // Icons are shown at two thirds of their resource size
    private static int scaleIconDimension(int dimension) {
        // The cast truncates, so 100 pixels gives 66.
        return (int) (dimension / 1.5d);
    }

    public int getCode() {
        return code;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconResId() {
        return iconResId;
    }
}
