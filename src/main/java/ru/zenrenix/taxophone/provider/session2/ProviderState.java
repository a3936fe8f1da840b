/*
 * Holds the provider's name, version, current and next address points and an accuracy value in one
 * lazily created shared instance. toLocation turns the current point into an Android Location.
 * clearInstance drops the instance, so the next getInstance call starts over with every field at
 * its default.
 */
package ru.zenrenix.taxophone.provider.session2;

import android.location.Location;

import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;

public class ProviderState {
    private String name;
    private String version;
    private AddressBeforeCreating currentPoint;
    private AddressBeforeCreating nextPoint;
    /**
     * Stays 0 until setAccuracy is called.
     */
    private int accuracy;
    private static ProviderState instance;

    public static ProviderState getInstance() {
        if (instance == null) {
            synchronized (ProviderState.class) {
                if (instance == null) {
                    instance = new ProviderState();
                }
            }
        }
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * References already taken from getInstance still point to the old object and keep its values.
     */
    public static void clearInstance() {
        instance = null;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public void setName(String providerName) {
        this.name = providerName;
    }

    public void setCurrentPoint(AddressBeforeCreating currentPoint) {
        this.currentPoint = currentPoint;
    }

    public String getName() {
        return this.name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public AddressBeforeCreating getCurrentPoint() {
        return currentPoint;
    }

    public void setNextPoint(AddressBeforeCreating address) {
        this.nextPoint = address;
    }

    public Location toLocation() {
        Location location = new Location("dumb_provider");
        // With no current point, the Location is still returned, keeping its default latitude and
        // longitude of 0.0.
        if (currentPoint != null) {
            location.setLatitude(currentPoint.getLatitude());
            location.setLongitude(currentPoint.getLongitude());
        }
        return location;
    }

    public AddressBeforeCreating getNextPoint() {
        return nextPoint;
    }

    public int getAccuracy() {
        return accuracy;
    }
}
