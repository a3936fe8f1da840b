package ru.zenrenix.taxophone.api.zenrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TaxophoneApiClientTest {

    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        server.reset();
    }

    @Test
    public void findsAddressesNearPointAtServer() {
        JsonObject params = new JsonObject();
        params.addProperty("lat", 55.7589);
        params.addProperty("lon", 37.6117);
        params.addProperty("radius", 100);

        Response<JsonObject> response = TaxophoneApiClient.getInstance().forwardGeocode(params);

        JsonObject body = response.body();
        assertEquals(0, body.get("code").getAsInt());
        JsonObject nearest = body.getAsJsonObject("data").getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("Tverskaya street", nearest.get("street").getAsString());
        assertEquals("7", nearest.get("house").getAsString());
    }

    @Test
    public void passesServerErrorCodeToCaller() {
        JsonObject order = new JsonObject();
        order.addProperty("source_time_is_now", true);

        Response<JsonObject> response = TaxophoneApiClient.getInstance().calculateOrderCost("unknown-token", order);

        assertEquals(117, response.body().get("code").getAsInt());
    }

    @Test
    public void answersNullWhenServerIsUnreachable() {
        server.stop();
        try {
            assertNull(TaxophoneApiClient.getInstance().fetchServerTime());
        } finally {
            server = StandInServer.start();
        }
    }
}
