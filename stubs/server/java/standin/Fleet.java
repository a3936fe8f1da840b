// Cars of the stand-in for the taxi company's server: crews are generated deterministically on a grid of cells
// around any point (same cell, same crews), drive slow circles around their spot and are found by their id.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class Fleet {

    static final double CELL = 0.02;
    static final int PER_CELL = 3;
    private static final long LAP_MILLIS = 20 * 60 * 1000;
    private static final double LAP_RADIUS = 300;

    private final JsonArray cars;
    private final JsonArray drivers;

    Fleet(JsonObject data) {
        cars = data.getAsJsonArray("cars");
        drivers = data.getAsJsonArray("drivers");
    }

    static class Crew {
        int id;
        int groupId;
        double baseLat;
        double baseLon;
        double phase;
        String mark;
        String model;
        String color;
        String number;
        String driverName;
        String driverPhone;
        double rating;
    }

    /** The crew with this id for a company with these crew groups, or null when the id is not one of ours. */
    Crew crew(int id, List<Integer> groupIds) {
        if (id <= 0 || groupIds.isEmpty()) return null;
        int index = id % 10;
        int cellKey = id / 10;
        if (index >= PER_CELL) return null;
        int cellY = cellKey / 18001 - 4500;
        int cellX = cellKey % 18001 - 9000;
        return generate(cellY, cellX, index, groupIds);
    }

    private Crew generate(int cellY, int cellX, int index, List<Integer> groupIds) {
        int cellKey = (cellY + 4500) * 18001 + (cellX + 9000);
        Random random = new Random(cellKey * 31L + index);
        Crew crew = new Crew();
        crew.id = cellKey * 10 + index;
        crew.groupId = groupIds.get(random.nextInt(groupIds.size()));
        crew.baseLat = (cellY + random.nextDouble()) * CELL;
        crew.baseLon = (cellX + random.nextDouble()) * CELL;
        crew.phase = random.nextDouble() * 2 * Math.PI;
        JsonObject car = cars.get(random.nextInt(cars.size())).getAsJsonObject();
        crew.mark = car.get("mark").getAsString();
        crew.model = car.get("model").getAsString();
        crew.color = car.get("color").getAsString();
        crew.number = String.format("A%03d%c%c77", random.nextInt(1000), (char) ('A' + random.nextInt(26)),
                (char) ('A' + random.nextInt(26)));
        crew.driverName = drivers.get(random.nextInt(drivers.size())).getAsString();
        crew.driverPhone = String.format("+7900%07d", random.nextInt(10000000));
        crew.rating = Math.round((4.0 + random.nextDouble()) * 10) / 10.0;
        return crew;
    }

    /** Crews of the given groups whose position at this moment is within radius metres of the point. */
    List<Crew> near(double lat, double lon, double radius, List<Integer> groupIds, List<Integer> wanted, long time) {
        List<Crew> found = new ArrayList<>();
        if (groupIds.isEmpty()) return found;
        double reach = radius + LAP_RADIUS;
        int spanY = (int) Math.ceil(reach / 111000.0 / CELL);
        int spanX = (int) Math.ceil(reach / (111000.0 * Math.max(0.1, Math.cos(Math.toRadians(lat)))) / CELL);
        int centerY = (int) Math.floor(lat / CELL);
        int centerX = (int) Math.floor(lon / CELL);
        for (int y = centerY - spanY; y <= centerY + spanY; y++) {
            for (int x = centerX - spanX; x <= centerX + spanX; x++) {
                for (int i = 0; i < PER_CELL; i++) {
                    Crew crew = generate(y, x, i, groupIds);
                    if (wanted != null && !wanted.isEmpty() && !wanted.contains(crew.groupId)) continue;
                    double[] at = position(crew, time);
                    if (StandInServer.distance(lat, lon, at[0], at[1]) <= radius) found.add(crew);
                }
            }
        }
        found.sort((a, b) -> Double.compare(distanceTo(a, lat, lon, time), distanceTo(b, lat, lon, time)));
        return found;
    }

    double distanceTo(Crew crew, double lat, double lon, long time) {
        double[] at = position(crew, time);
        return StandInServer.distance(lat, lon, at[0], at[1]);
    }

    /** Where the crew is when it is not on an order of ours: {lat, lon, direction}. */
    double[] position(Crew crew, long time) {
        double angle = crew.phase + 2 * Math.PI * (time % LAP_MILLIS) / LAP_MILLIS;
        double dLat = LAP_RADIUS * Math.sin(angle) / 111000.0;
        double dLon = LAP_RADIUS * Math.cos(angle) / (111000.0 * Math.cos(Math.toRadians(crew.baseLat)));
        double direction = (Math.toDegrees(-angle) % 360 + 360) % 360;
        return new double[]{crew.baseLat + dLat, crew.baseLon + dLon, Math.round(direction)};
    }

    /** Free or busy with someone else's order: changes every ten minutes. */
    boolean busyElsewhere(Crew crew, long time) {
        return (crew.id + time / 600000) % 4 == 0;
    }
}
