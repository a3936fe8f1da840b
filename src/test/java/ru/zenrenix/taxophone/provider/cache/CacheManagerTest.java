package ru.zenrenix.taxophone.provider.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.cache4.CacheManager;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void optionsAreReadFromMemoryThenFromFileUntilRemoved() {
        CacheManager cache = CacheManager.getInstance();
        JsonObject data = new JsonObject();
        data.addProperty("map_type", 2);
        ConfigData options = new ConfigData(1234L, data);
        options.setStatus(StatusHolder.ValidationStatus.NETWORK_VALID);

        cache.saveOptions(options, "city-taxi");
        assertSame(options, cache.getOptions("city-taxi"));

        cache.reset();
        ConfigData fromFile = cache.getOptions("city-taxi");
        assertEquals(1234L, fromFile.getTimestamp());
        assertEquals(2, fromFile.getInt("map_type"));
        assertEquals(StatusHolder.ValidationStatus.CACHE_UNCHECKED, fromFile.getStatus());

        cache.removeAll("city-taxi");
        cache.reset();
        assertNull(cache.getOptions("city-taxi"));
        assertNull(cache.getOptions("comfort-line"));
    }
}
