package ru.zenrenix.taxophone.provider.crews;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;

@RunWith(RobolectricTestRunner.class)
public class DriverListUtilsTest {

    private static Crew crew(int id, double distance, double rating, double lat) {
        String json = "{\"crew_id\":" + id + ",\"distance\":" + distance + ",\"rating\":" + rating
                + ",\"lat\":" + lat + ",\"lon\":37.61}";
        return new Gson().fromJson(json, Crew.class);
    }

    private static List<Integer> ids(List<Crew> crews) {
        List<Integer> ids = new ArrayList<>();
        for (Crew crew : crews) {
            ids.add(crew.getItemId());
        }
        return ids;
    }

    @Test
    public void sortsCopyByDistanceLeavingTheListAsIs() {
        List<Crew> crews = Arrays.asList(crew(1, 900, 0, 55.75), crew(2, 150, 0, 55.75), crew(3, 400, 0, 55.75));

        assertEquals(Arrays.asList(2, 3, 1), ids(DriverListUtils.sortedCopy(crews)));
        assertEquals(Arrays.asList(1, 2, 3), ids(crews));
    }

    @Test
    public void keepsRatedCrewsBestFirst() {
        List<Crew> crews = Arrays.asList(crew(1, 100, 4.8, 55.75), crew(2, 100, 0, 55.75), crew(3, 100, 4.85, 55.75));

        assertEquals(Arrays.asList(3, 1), ids(DriverListUtils.filterByPositiveScore(crews)));
    }

    @Test
    public void mergeDropsGoneCrewsAddsNewOnesAndMovesTheKeptOnes() {
        List<Crew> shown = new ArrayList<>(Arrays.asList(crew(1, 100, 0, 55.70), crew(2, 100, 0, 55.70)));

        DriverListUtils.mergeItems(shown, Arrays.asList(crew(2, 100, 0, 55.80), crew(3, 100, 0, 55.80)));

        assertEquals(Arrays.asList(2, 3), ids(shown));
        assertEquals(55.80, shown.get(0).getLatitude(), 1e-9);
    }
}
