package ru.zenrenix.taxophone.provider.bootstrap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;

@RunWith(RobolectricTestRunner.class)
public class CompanyTimestampTest {

    private static Company company(long optionsTimestamp, long taxiInfoTimestamp) {
        return new Gson().fromJson("{\"tm_key\":\"k1\",\"options_timestamp\":" + optionsTimestamp
                + ",\"taxi_info_timestamp\":" + taxiInfoTimestamp + "}", Company.class);
    }

    @Test
    public void cachedPartsReloadOnlyWhenTheCompanyTimestampChanged() {
        ConfigData options = new ConfigData(5, new JsonObject());
        ServerData taxiInfo = new ServerData(7, null);

        assertFalse(ConfigManager.needsUpdate(options, company(5, 7)));
        assertFalse(OrderRepository.isMismatched(taxiInfo, company(5, 7)));

        assertTrue(ConfigManager.needsUpdate(options, company(6, 7)));
        assertTrue(OrderRepository.isMismatched(taxiInfo, company(5, 8)));

        assertTrue(ConfigManager.needsUpdate(null, company(5, 7)));
        assertTrue(OrderRepository.isMismatched(null, company(5, 7)));
    }
}
