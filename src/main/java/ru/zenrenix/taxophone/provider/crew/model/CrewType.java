/*
 * Describes a crew type deserialized from JSON by Gson, and holds shared bitmap tables for drawing
 * crew types. When the class is initialized, its static block decodes one flat icon and one
 * prepared 3D icon per slot from the application's resources, so the application instance must
 * exist before this class is first used. The static lookups turn a 1-based crew type id into an
 * array slot, and each lookup handles out-of-range ids differently. The geo object field stays raw
 * JSON and is parsed on every read, either as a list or as a single id.
 */
package ru.zenrenix.taxophone.provider.crew.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class CrewType {

    /**
     * Flat icons in slots 0 to 10, indexed by crew type id minus one.
     */
    private static final Bitmap[] icons = new Bitmap[11];
    /**
     * Twelve slots, but loadIcons3d fills only slots 0 to 10; a slot whose resource fails to
     * decode stays null.
     */
    private static final Bitmap[] icons3d = new Bitmap[12];
    /**
     * Fallback map icon, used when the JSON gave 0 and when the setter receives a value outside 1
     * to 7.
     */
    private static final int DEFAULT_CREW_ICON = 1;

    /**
     * Boxed, so it can be absent; equals and isSpecial dereference or unbox it, so both need it
     * set.
     */
    @SerializedName("id")
    Integer crewTypeId;
    @SerializedName("name")
    private String name = "";
    @SerializedName("min_cost")
    private double minCost;
    @SerializedName("min_cost_for_km_text_format")
    private String minCostForKmText = "";
    @SerializedName("cars")
    private String cars = "";
    @SerializedName("img_path")
    private String imgPath = "";
    @SerializedName("estimate_is_final")
    private boolean estimateIsFinal;
    /**
     * Kept as a raw JsonElement and parsed on each read, so getGeoObjectIds can read the field as
     * an array and getGeoObjectId as a single number.
     */
    @SerializedName("geo_object_id")
    private JsonElement geoObjectIds;
    @SerializedName("special_transport")
    private boolean specialTransport;
    @SerializedName("crew_group_type")
    private String crewGroupType = "";
    @SerializedName("crew_map_icon")
    private int crewMapIcon;

    static {
        // Runs once at class initialization, after the arrays above exist, because static
        // initializers run in textual order; placing this block above them would leave the arrays
        // null.
        loadIcons();
        loadIcons3d();
    }

    /**
     * No bounds check: the id must be 1 to 11, otherwise the access throws
     * ArrayIndexOutOfBoundsException, for example id 0 reads slot -1.
     */
    public static Bitmap getIcon(int crewTypeId) {
        return icons[crewTypeId - 1];
    }

    /**
     * Ids 1 to 12 map straight to slots 0 to 11; any other id, such as 0 or 20, returns the slot-0
     * icon.
     */
    public static Bitmap getIcon3d(int crewTypeId) {
        if (crewTypeId - 1 >= 0 && crewTypeId - 1 < 12) {
            return icons3d[crewTypeId - 1];
        } else {
            return icons3d[0];
        }
    }

    /**
     * Clamps out-of-range ids to 1 before calling getIcon, so getIcon's range is never exceeded;
     * for example, id 15 yields the first icon. Each call builds a new BitmapDrawable.
     */
    public static Drawable getDrawable(int crewTypeId) {
        if (crewTypeId < 1 || crewTypeId > 11) {
            crewTypeId = 1;
        }
        return new BitmapDrawable(TaxophoneApplication.getInstance().getResources(), DrawableUtils.prepareBitmap(CrewType.getIcon(crewTypeId)));
    }

    /**
     * Slot order defines the mapping: slot n holds the icon for crew type id n plus one. Decoded
     * results are stored without a null check.
     */
    private static void loadIcons() {
        Resources resources = TaxophoneApplication.getInstance().getResources();

        icons[0] = BitmapFactory.decodeResource(resources, R.drawable.ic_economy_crew);
        icons[1] = BitmapFactory.decodeResource(resources, R.drawable.ic_comfort_crew);
        icons[2] = BitmapFactory.decodeResource(resources, R.drawable.ic_business_crew);
        icons[3] = BitmapFactory.decodeResource(resources, R.drawable.ic_cargo_crew);
        icons[4] = BitmapFactory.decodeResource(resources, R.drawable.ic_minivan_crew);
        icons[5] = BitmapFactory.decodeResource(resources, R.drawable.ic_evacuator_crew);
        icons[6] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_1);
        icons[7] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_2);
        icons[8] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_3);
        icons[9] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_4);
        icons[10] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_5);
    }

    /**
     * Same slot order as loadIcons, but each bitmap passes through DrawableUtils.prepareBitmap and
     * is stored only when decoding returned non-null.
     */
    private static void loadIcons3d() {
        Bitmap bitmap;
        Resources resources = TaxophoneApplication.getInstance().getResources();

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_economy_crew_3d);
        if (bitmap != null) {
            icons3d[0] = DrawableUtils.prepareBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_comfort_crew_3d);
        if (bitmap != null) {
            icons3d[1] = DrawableUtils.prepareBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_business_crew_3d);
        if (bitmap != null) {
            icons3d[2] = DrawableUtils.prepareBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_cargo_crew_3d);
        if (bitmap != null) {
            icons3d[3] = DrawableUtils.prepareBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_minivan_crew_3d);
        if (bitmap != null) {
            icons3d[4] = DrawableUtils.prepareBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_evacuator_crew_3d);
        if (bitmap != null) {
            icons3d[5] = DrawableUtils.prepareBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_1_3d);
        if (bitmap != null) {
            icons3d[6] = DrawableUtils.prepareBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_2_3d);
        if (bitmap != null) {
            icons3d[7] = DrawableUtils.prepareBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_3_3d);
        if (bitmap != null) {
            icons3d[8] = DrawableUtils.prepareBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_4_3d);
        if (bitmap != null) {
            icons3d[9] = DrawableUtils.prepareBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_5_3d);
        if (bitmap != null) {
            icons3d[10] = DrawableUtils.prepareBitmap(bitmap);
        }
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public void setCrewTypeId(Integer crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getMinCost() {
        return minCost;
    }

    public String getDescription() {
        return minCostForKmText;
    }

    public String getCars() {
        return cars;
    }

    public String getImgPath() {
        return imgPath;
    }

    public boolean isEstimateIsFinal() {
        return estimateIsFinal;
    }

    public void setEstimateIsFinal(boolean estimateIsFinal) {
        this.estimateIsFinal = estimateIsFinal;
    }

    /**
     * JSON null or a missing key gives an empty ArrayList. A single number such as 5 does not
     * parse as an array, so Gson throws JsonSyntaxException, which is logged and yields an empty
     * list. For [3, 7] the result is a fixed-size list from Arrays.asList, so callers cannot add
     * or remove elements.
     */
    public List<Integer> getGeoObjectIds() {
        List<Integer> geoObjectIdsList;
        if (geoObjectIds == null || geoObjectIds.isJsonNull()) {
            geoObjectIdsList = new ArrayList<>();
        } else {
            try {
                Gson gson = new Gson();
                Integer[] integerArray = gson.fromJson(geoObjectIds, Integer[].class);
                geoObjectIdsList = Arrays.asList(integerArray);
            } catch (JsonSyntaxException e) {
                AppLogger.getInstance().logException(e);
                geoObjectIdsList = new ArrayList<>();
            }
        }
        return geoObjectIdsList;
    }

    /**
     * Single-number counterpart: 5 gives 5. An array such as [3, 7] fails to parse as Integer, is
     * logged and gives 0; null or a missing key also gives 0.
     */
    public int getGeoObjectId() {
        int geoObjectId;
        if (geoObjectIds == null || geoObjectIds.isJsonNull()) {
            geoObjectId = 0;
        } else {
            try {
                Gson gson = new Gson();
                geoObjectId = gson.fromJson(geoObjectIds, Integer.class);
            } catch (JsonSyntaxException e) {
                AppLogger.getInstance().logException(e);
                geoObjectId = 0;
            }
        }
        return geoObjectId;
    }

    public void setSpecialTransport(boolean specialTransport) {
        this.specialTransport = specialTransport;
    }

    /**
     * A missing key leaves the primitive at 0, which reads as icon 1. Gson writes the field
     * directly, so nonzero JSON values outside 1 to 7 are not clamped the way the setter clamps
     * them.
     */
    public int getCrewMapIcon() {
        return crewMapIcon == 0 ? DEFAULT_CREW_ICON : crewMapIcon;
    }

    public boolean isSpecial() {
        // True by flag, or otherwise when the id equals -100; the Integer is unboxed for that
        // comparison.
        return specialTransport || crewTypeId == -100;
    }

    public void setCrewMapIcon(int crewMapIcon) {
        // Clamps to 1 to 7; for example, 9 or 0 becomes 1.
        if (crewMapIcon >= 1 && crewMapIcon <= 7) {
            this.crewMapIcon = crewMapIcon;
        } else {
            this.crewMapIcon = DEFAULT_CREW_ICON;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, then compares by id alone, ignoring name and every other
        // field.
        if (o == null || getClass() != o.getClass()) return false;
        CrewType other = (CrewType) o;
        return crewTypeId.equals(other.crewTypeId);
    }

    @Override
    public String toString() {
        // Stays "" when the JSON has no name key, because the field initializer keeps its default.
        return name;
    }
}
