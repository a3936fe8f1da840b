package ru.zenrenix.taxophone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class DrawableUtils {

    public static Bitmap prepareBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return bitmap;
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public static Drawable getTintedDrawable(int drawableId, int colorId) {
        Context context = TaxophoneApplication.getInstance();
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorId));
        return drawable;
    }

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int height, int width) {
        if (height <= 0 || width <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static int getDrawableColor(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(TaxophoneApplication.getInstance(), drawableId);
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        if (drawable instanceof GradientDrawable && ((GradientDrawable) drawable).getColor() != null) {
            return ((GradientDrawable) drawable).getColor().getDefaultColor();
        }
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            drawable.setBounds(0, 0, 1, 1);
            drawable.draw(new Canvas(pixel));
        }
        return pixel.getPixel(0, 0);
    }

    public static int getBrightness(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    public static int darken(int color, float factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * (1 - factor)),
                (int) (Color.green(color) * (1 - factor)), (int) (Color.blue(color) * (1 - factor)));
    }

    public static int lighten(int color, float factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) + (255 - Color.red(color)) * factor),
                (int) (Color.green(color) + (255 - Color.green(color)) * factor),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * factor));
    }

    public static Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(TaxophoneApplication.getInstance(), drawableId);
    }

    public static float getDefaultRotation() {
        return 0f;
    }

    public static Bitmap toBitmap(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Drawable getIcon(int drawableId) {
        return getTintedDrawable(drawableId, ru.zenrenix.taxophone.R.color.accent);
    }

    public static Drawable getThemedDrawable(int drawableId) {
        return getIcon(drawableId);
    }

    public static Drawable getDoubleTintedIcon(int drawableId, int colorId, int secondColor) {
        Context context = TaxophoneApplication.getInstance();
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        int color = ContextCompat.getColor(context, colorId);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int base = (pixels[i] & 0xFFFFFF) == 0xFFFFFF ? secondColor : color;
            pixels[i] = (Color.alpha(pixels[i]) << 24) | (base & 0xFFFFFF);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
    }

    public static void setTint(android.widget.ImageView imageView, int color) {
        androidx.core.widget.ImageViewCompat.setImageTintList(imageView, android.content.res.ColorStateList.valueOf(color));
    }

    public static Drawable createBackground(int colorId, float alpha) {
        int color = ContextCompat.getColor(TaxophoneApplication.getInstance(), colorId);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color)));
        return background;
    }

    public static void setButtonIcon(android.widget.Button button, int iconId, int backgroundId) {
        Drawable icon = new android.graphics.drawable.LayerDrawable(new Drawable[]{getDrawable(backgroundId), getIcon(iconId)});
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }
}
