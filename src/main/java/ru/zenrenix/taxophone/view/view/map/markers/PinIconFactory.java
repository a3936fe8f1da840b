/*
 * Builds marker images for the map by drawing a PinView into a bitmap and wrapping it in an
 * ImageView. createPinImage configures a PinView for a point type from 0 to 3, renders and scales
 * it through getPinBitmap, and sizes the view with scaleDimension. createStaticPinImage renders
 * one of two fixed pins. Bitmaps are kept in static arrays indexed by type and reused for the life
 * of the process, except type 0, which is redrawn on every call.
 */
package ru.zenrenix.taxophone.view.view.map.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.view.PinView;

public class PinIconFactory {
    /**
     * Static pin cache: index 0 is the departure pin, index 1 the other.
     */
    private final static Bitmap[] staticPinBitmaps = new Bitmap[2];
    /**
     * Scaled pin cache indexed by point type 0 to 3; a type outside that range throws
     * ArrayIndexOutOfBoundsException in getPinBitmap.
     */
    private final static Bitmap[] pinBitmaps = new Bitmap[4];

    /**
     * Scales a pixel size by point type. Types 0 and 3 keep full size, type 1 takes 70% and type 2
     * takes 50%. The cast truncates, so 101 px at type 1 gives 70. Non-positive sizes and unknown
     * types give 0.
     */
    private static int scaleDimension(int size, int type) {
        if (size <= 0) {
            return 0;
        }

        switch (type) {
            case 0:
            case 3:
                return (int) (size * 1f);
            case 1:
                return (int) (size * 0.7f);
            case 2:
                return (int) (size * 0.5f);
            default:
                return 0;
        }
    }

    /**
     * Returns the cached bitmap when one is present; otherwise it renders the view and scales it
     * by the type's factor. If scaling returns null, the unscaled bitmap is returned and nothing
     * is cached.
     */
    private static Bitmap getPinBitmap(int pointType, PinView pinView) {
        if (pinBitmaps[pointType] != null) {
            return pinBitmaps[pointType];
        }

        Bitmap bitmap = DrawableUtils.toBitmap(pinView);

        Bitmap bitmapScaled = DrawableUtils.scaleBitmap(bitmap, scaleDimension(bitmap.getHeight(), pointType),
                scaleDimension(bitmap.getWidth(), pointType));
        if (bitmapScaled != null) {
            // Type 0 is never stored, so its pin is rendered fresh each time. That pin depends on
            // the crew progress reset and login state set in createPinView.
            if (pointType != 0) {
                pinBitmaps[pointType] = bitmapScaled;
            }
            bitmap = bitmapScaled;
        }
        return bitmap;
    }

    public static ImageView createPinImage(int pointType) {
        Context context = TaxophoneApplication.getAppContext();
        PinView pinView = createPinView(pointType);

        Bitmap bitmap = getPinBitmap(pointType, pinView);
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        ImageView imageView = new ImageView(context);
        // The layout size applies scaleDimension again to the drawable's intrinsic size; for
        // example, a type 2 drawable 80 px wide gets a 40 px wide layout.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(scaleDimension(drawable.getIntrinsicWidth(), pointType),
                scaleDimension(drawable.getIntrinsicHeight(), pointType)));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(drawable);

        // Stores the PinView's minutes tag on the image; the PinView itself is not kept.
        imageView.setTag(pinView.getMinutesTag());

        return imageView;
    }

    public static ImageView createStaticPinImage(boolean isDepartureAddress) {
        Context context = TaxophoneApplication.getAppContext();
        Bitmap bitmap = getStaticPinBitmap(isDepartureAddress);
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(drawable);

        return imageView;
    }

    /**
     * Maps the flag to index 0 for the departure pin and 1 otherwise, and renders that pin only
     * once. Later calls return the same Bitmap instance, so every image built from it shares it.
     */
    private static Bitmap getStaticPinBitmap(boolean isDepartureAddress) {
        int pointType = isDepartureAddress ? 0 : 1;

        if (staticPinBitmaps[pointType] != null) {
            return staticPinBitmaps[pointType];
        }

        PinView pinView = new PinView(TaxophoneApplication.getAppContext());
        pinView.setPoint(pointType);
        pinView.hideAddressWithListener(false, null);

        Bitmap bitmap = DrawableUtils.toBitmap(pinView);
        staticPinBitmaps[pointType] = bitmap;

        return bitmap;
    }

    /**
     * Sets up a fresh PinView for the type. Type 0 is the departure point with crew progress reset
     * and, when AuthManager holds a token, updatePoint(true). Types 1 and 3 use point 1, and type
     * 2 hides the layers. Any other type gets only the round stroke and the hidden address.
     */
    private static PinView createPinView(int pointType) {
        PinView pinView = new PinView(TaxophoneApplication.getAppContext());
        pinView.hideAddressWithListener(false, null);
        pinView.setPointRoundStroke(pointType);

        switch (pointType) {
            case 0:
                pinView.setPoint(0);
                pinView.resetCrewsProgress();

                if (AuthManager.getInstance().hasAuthToken()) {
                    pinView.updatePoint(true);
                }
                break;

            case 1:
            case 3:
                pinView.setPoint(1);
                break;

            case 2:
                pinView.hideLayers();
                break;
        }

        return pinView;
    }
}
