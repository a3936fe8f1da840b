/*
 * Holds shared analytics state in a lazily created singleton: an enabled flag and a map of city
 * and VTM values. If setCityAndVtm was never called, getParams returns blank values instead. reset
 * drops the shared instance, so the next getInstance call starts over with the flag off and no
 * params.
 */
package ru.zenrenix.taxophone.provider.analytics.state;

import java.util.HashMap;
import java.util.Map;

public class MetricaContext {
    private Map<String, Object> params;
    private static MetricaContext instance;
    private boolean enabled;

    public static MetricaContext getInstance() {
        if (instance == null) {
            synchronized (MetricaContext.class) {
                if (instance == null) {
                    instance = new MetricaContext();
                }
            }
        }
        return instance;
    }

    public void setCityAndVtm(String city, String vtm) {
        // Each call builds a new map, replacing both values rather than merging with earlier ones.
        params = new HashMap<>();
        params.put("city", city);
        params.put("VTM", vtm);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Falls back to a fresh map with blank city and VTM when none were set
    public Map<String, Object> getParams() {
        // The fallback map is not stored, so each call before setCityAndVtm returns a new map.
        Map<String, Object> params = this.params;
        if (params == null) {
            params = new HashMap<>();
            params.put("city", " ");
            params.put("VTM", " ");
        }
        return params;
    }

    public void reset() {
        // Only the static reference is cleared, so a reference obtained earlier still sees the old
        // flag and params.
        instance = null;
    }

}
