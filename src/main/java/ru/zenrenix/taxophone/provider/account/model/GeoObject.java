/*
 * Describes a named place with an id, a GeoPoint location, a PointList type, active and favorite
 * flags and an owning Company. Only id carries a SerializedName, and the company has a getter but
 * no setter. Equality depends on the name alone, while isSameId compares ids, so two objects can
 * be equal yet have different ids.
 */
package ru.zenrenix.taxophone.provider.account.model;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.geo.geometry.PointList;

public class GeoObject {

    @SerializedName("id")
    private int id;

    private String name;

    private GeoPoint location;

    private PointList type;

    private boolean active;

    private Company company;

    private boolean favorite;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public void setType(PointList type) {
        this.type = type;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSameId(GeoObject other) {
        // A null argument gives false; otherwise only the ids are compared, unlike equals, which
        // compares names.
        if (other == null) {
            return false;
        }

        return id == other.id;
    }

    public String getName() {
        return name;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public PointList getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public Company getCompany() {
        return company;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public static class GeoPoint {

        private double latitude;
        private double longitude;
        /**
         * Exposed to callers through getRadius.
         */
        private int accuracy;

        public GeoPoint(double latitude, double longitude, int accuracy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public Location toAndroidLocation() {
            // Only latitude and longitude are set, so accuracy is not carried over, and the
            // provider string serves only as a label.
            Location location = new Location("dumb provider");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            return location;
        }

        public int getRadius() {
            return accuracy;
        }

        public boolean isValid() {
            // A point counts as invalid when either coordinate is exactly zero, so (0.0, 37.6)
            // fails the check.
            return latitude != 0 && longitude != 0;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GeoObject) {
            // TextUtils.equals treats two null names as equal, so two unnamed objects compare as
            // equal.
            return TextUtils.equals(name, ((GeoObject) obj).getName());
        }

        return false;
    }
}
