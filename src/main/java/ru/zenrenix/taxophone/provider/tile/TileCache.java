/*
 * Serves Google Maps tiles from a custom URL template, the 2GIS tile servers or the OpenStreetMap
 * tile servers, and keeps each downloaded image as a file in a subdirectory of the app cache
 * directory named after the map type. getTile asks buildUrl for a server URL, then readCachedTile
 * looks for a file whose name tileFileName derives from that URL; if there is none, downloadTile
 * fetches the image and saveTile stores it. Files not modified for a week are stale, and reading
 * or re-saving a tile refreshes that time. The static customUrls entry is read at class load and
 * replaced by updateCustomUrls.
 */
package ru.zenrenix.taxophone.provider.tile;

import android.text.TextUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import io.reactivex.Completable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.map.MapProvider;

public class TileCache implements TileProvider {

    /**
     * Four interchangeable 2GIS hosts whose placeholders take x, y and zoom in that order; the
     * version value comes from a string resource read once at class load.
     */
    private static final String[] gisUrls = new String[]{
            "https://tile1.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + TaxophoneApplication.a().getString(R.string.double_gis_maps_version) + ".png",
            "https://tile2.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + TaxophoneApplication.a().getString(R.string.double_gis_maps_version) + ".png",
            "https://tile3.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + TaxophoneApplication.a().getString(R.string.double_gis_maps_version) + ".png",
            "https://tile4.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + TaxophoneApplication.a().getString(R.string.double_gis_maps_version) + ".png"
    };

    /**
     * Three OSM hosts whose placeholders take zoom, x and y in that order, matching the z/x/y path
     * layout.
     */
    private static final String[] osmUrls = new String[]{
            "https://a.tile.openstreetmap.org/%1$d/%2$d/%3$d.png",
            "https://b.tile.openstreetmap.org/%1$d/%2$d/%3$d.png",
            "https://c.tile.openstreetmap.org/%1$d/%2$d/%3$d.png"
    };

    /**
     * Holds a single template from MapProvider; buildUrl reads only index 0, and updateCustomUrls
     * replaces the whole array.
     */
    private static String[] customUrls;

    private final static File cacheDir;

    static {
        cacheDir = TaxophoneApplication.a().getCacheDir();
        customUrls = new String[]{MapProvider.getInstance().getCustomSourceName()};
    }

    private final File tileDir;

    private final String mapType;
    private final int tileWidth;
    private final int tileHeight;

    public TileCache(String mapType, int width, int height) {
        this.mapType = mapType;
        // Each map type gets its own subdirectory, so equal file names for "gis" and "osm" never
        // collide.
        tileDir = new File(cacheDir, mapType);
        tileWidth = width;
        tileHeight = height;

        // A failed mkdir here is not fatal, since readCachedTile and saveTile call ensureTileDir
        // again before touching files.
        ensureTileDir();
    }

    private int randomIndex(int maxIndex) {
        Random rand = new Random();
        // nextInt's bound is exclusive, so the +1 makes maxIndex reachable; for the four gis hosts
        // buildUrl passes 3 and gets 0 to 3.
        return rand.nextInt(maxIndex + 1);
    }

    /**
     * clearCacheDirs runs only when the returned Completable is subscribed, on whatever scheduler
     * the caller chooses.
     */
    public static Completable clearCacheAsync() {
        return Completable.fromAction(TileCache::clearCacheDirs);
    }

    private String buildUrl(int x, int y, int zoom) {
        // Outside the allowed zoom range no URL is built, so getTile returns null without touching
        // cache or network.
        if (!isZoomAllowed(zoom)) {
            return null;
        }

        switch (mapType) {
            case "custom":
                return String.format(Locale.US, toFormatPattern(customUrls[0]), zoom, x, y);
            case "gis": {
                String urlPattern;
                // A random host spreads requests across servers; a fresh cached file or a positive
                // probe for it ends the search at once.
                int randomIndex = randomIndex(gisUrls.length - 1);
                urlPattern = gisUrls[randomIndex];
                String url = String.format(Locale.US, urlPattern, x, y, zoom);
                if (hasFreshTile(tileFileName(url))) {
                    return url;
                }

                if (isRemoteAvailable(url)) {
                    return url;
                }

                // The retry goes through every host in array order, including the one already
                // tried, and takes the first with a fresh file or a positive probe.
                for (String urlPat : gisUrls) {
                    String rest = String.format(Locale.US, urlPat, x, y, zoom);
                    if (hasFreshTile(tileFileName(rest)) || isRemoteAvailable(rest)) {
                        return rest;
                    }
                }
            }
            // Если ни один сервер 2ГИС не подошёл, перебираются серверы OSM.
            case "osm": {
                // When reached by falling through from "gis", mapType is still "gis", so
                // tileFileName applies the gis pattern to these OSM URLs, finds no match and
                // returns null; such tiles are then neither found in nor written to the cache.
                String urlPattern;
                int randomIndex = randomIndex(osmUrls.length - 1);
                urlPattern = osmUrls[randomIndex];
                String url = String.format(Locale.US, urlPattern, zoom, x, y);
                if (hasFreshTile(tileFileName(url))) {
                    return url;
                }

                if (isRemoteAvailable(url)) {
                    return url;
                }

                for (String urlPat : osmUrls) {
                    String rest = String.format(Locale.US, urlPat, zoom, x, y);
                    if (hasFreshTile(tileFileName(rest)) || isRemoteAvailable(rest)) {
                        return rest;
                    }
                }

                return null;
            }
            default:
                return null;
        }
    }

    private static void deleteExpiredFiles(File[] files) {
        if (files == null || files.length <= 0) {
            return;
        }

        for (File file : files) {
            // Null entries and files modified within the last week are kept.
            if (file == null || !isExpired(file.lastModified())) {
                continue;
            }

            file.delete();
        }
    }

    private static boolean isExpired(long fileModified) {
        // 604800000 ms is 7 × 24 × 3600 × 1000.
        return fileModified + 604800000L < System.currentTimeMillis(); // Дата последнего изменения больше чем неделю назад.
    }

    private String toFormatPattern(String patternUrl) {
        if (TextUtils.isEmpty(patternUrl)) {
            return patternUrl;
        }

        // Only a template containing the exact sequence {z}/{x}/{y} is converted, each placeholder
        // becoming %d; any other template goes to String.format unchanged and must already carry
        // its own format specifiers.
        return patternUrl.contains("{z}/{x}/{y}") ? patternUrl.replaceAll("\\{[zxy]\\}", "%d") : patternUrl;
    }

    public static void updateCustomUrls() {
        // Instances created earlier also see the new template, because the array is static.
        customUrls = new String[]{MapProvider.getInstance().getCustomSourceName()};
    }

    private boolean isZoomAllowed(int zoom) {
        int minAvailableZoom = MapProvider.getInstance().getMinZoom();
        int maxAvailableZoom = MapProvider.getInstance().getMaxZoom();

        // With no limit every zoom passes; otherwise the range is inclusive, so with limits 3 and
        // 17 zoom 17 passes and 18 fails.
        return !MapProvider.getInstance().isZoomLimited() || (zoom >= minAvailableZoom && zoom <= maxAvailableZoom);
    }

    /**
     * Пытается создать папку для кэширования карт.
     */
    private boolean ensureTileDir() {
        return createTileDir();
    }

    private boolean hasFreshTile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        File tileFile = new File(tileDir, fileName);
        // A file older than a week counts as missing, which makes buildUrl probe the server
        // instead.
        return tileFile.exists() && !isExpired(tileFile.lastModified());
    }

    private boolean createTileDir() {
        if (!tileDir.exists()) {
            try {
                // mkdir creates only the last path element, so cacheDir itself must already exist.
                return tileDir.mkdir();
            } catch (SecurityException e) {
                AppLogger.getInstance().logException(e);
            }

            return false;
        }

        return true;
    }

    private boolean hasTileFile(String url) {
        String fileName = tileFileName(url);
        // Unlike hasFreshTile this ignores age; readCachedTile checks expiry afterwards.
        if (TextUtils.isEmpty(fileName)) return false;

        File tile = new File(tileDir, fileName);
        return tile.exists();
    }

    private Tile downloadTile(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return null;
        }

        URL url;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            url = new URL(urlString);
            AppLogger.getInstance().logMessage(TileCache.class, url.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.connect();
            is = urlConnection.getInputStream();
            baos = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[1024];
            int byteRead;

            // Reads the whole body in 1 KB chunks; when getInputStream throws on an error status,
            // the IOException is logged and null is returned.
            while ((byteRead = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                baos.write(byteBuffer, 0, byteRead);
            }
            baos.flush();

            byte[] imageByteArray = baos.toByteArray();
            // An empty body returns null and nothing is written to disk.
            if (imageByteArray.length <= 0) {
                return null;
            }

            // Stored before returning, so the next getTile for the same URL is served from the
            // cache.
            saveTile(imageByteArray, urlString);

            return new Tile(tileWidth, tileHeight, imageByteArray);
        } catch (MalformedURLException e) {
            AppLogger.getInstance().logException(e);
        } catch (IOException e) {
            AppLogger.getInstance().logException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return null;
    }

    /**
     * Only files directly inside the custom, gis and osm subdirectories are examined, and only
     * those not modified for a week are deleted; an absent subdirectory is skipped.
     */
    private static void clearCacheDirs() {
        File customCache = new File(cacheDir, "custom");
        if (customCache.exists()) {
            deleteExpiredFiles(customCache.listFiles());
        }

        File gisCache = new File(cacheDir, "gis");
        if (gisCache.exists()) {
            deleteExpiredFiles(gisCache.listFiles());
        }

        File osmCache = new File(cacheDir, "osm");
        if (osmCache.exists()) {
            deleteExpiredFiles(osmCache.listFiles());
        }
    }

    private byte[] readCachedTile(String url) {
        byte[] imageByteArray = null;

        String fileName;
        // hasTileFile runs first, so a missing file returns null before the directory is checked;
        // the file name is assigned inside the condition only after the earlier checks pass.
        if (!hasTileFile(url) || TextUtils.isEmpty(url) || !ensureTileDir() || TextUtils.isEmpty(fileName = tileFileName(url))) {
            return null;
        }

        File tile = new File(tileDir, fileName);

        // Deleting the expired file makes getTile fall through to downloadTile, which writes a
        // fresh copy.
        if (tile.exists() && isExpired(tile.lastModified())) {
            tile.delete();
            return null;
        }

        AppLogger.getInstance().logMessage(TileCache.class, tile.getPath());

        FileInputStream fis = null;

        try {
            // Touching the file on every read restarts its one-week lifetime, so clearCacheDirs
            // removes only tiles not read for a week.
            tile.setLastModified(new Date().getTime());
            imageByteArray = new byte[(int) tile.length()];
            fis = new FileInputStream(tile);
            fis.read(imageByteArray);
        } catch (IOException e) {
            AppLogger.getInstance().logException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return imageByteArray;
    }

    /**
     * Проверяет, что тайл доступен на сервере (без перехода по редиректам).
     */
    private boolean isRemoteAvailable(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }

        try {
            // setFollowRedirects is a static HttpURLConnection setting, so it applies to every
            // connection opened afterwards, including those in downloadTile; a redirect response
            // therefore counts as unavailable here.
            HttpURLConnection.setFollowRedirects(false);

            final URL url = new URL(urlString);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setUseCaches(true);
            urlConnection.setDoInput(false);
            urlConnection.setDoOutput(false);
            urlConnection.setConnectTimeout(2000);

            // getResponseCode performs the request; only a 200 with a positive Content-Length
            // counts, so a response of unknown length (reported as -1) is unavailable, as is any
            // IOException.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK && urlConnection.getContentLength() > 0) {
                return true;
            }

        } catch (IOException ignore) {
        }

        return false;
    }


    @Override
    public Tile getTile(int x, int y, int zoom) {
        String url = buildUrl(x, y, zoom);
        if (TextUtils.isEmpty(url)) return null;

        // A zero-byte cached file is treated like a miss and downloaded again.
        byte[] tileBytes = readCachedTile(url);
        if (tileBytes != null && tileBytes.length > 0) {
            return new Tile(tileWidth, tileHeight, tileBytes);
        } else {
            return downloadTile(url);
        }
    }

    private void saveTile(byte[] imageByteArray, String urlString) {
        if (imageByteArray == null || imageByteArray.length == 0 || TextUtils.isEmpty(urlString) || !ensureTileDir()) {
            return;
        }

        String fileName = tileFileName(urlString);
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        FileOutputStream fos = null;

        File file = new File(tileDir, fileName);
        // A fresh existing file is kept and only its time refreshed, so the new bytes are dropped;
        // an expired one is deleted and rewritten.
        if (file.exists()) {
            if (!isExpired(file.lastModified())) {
                file.setLastModified(System.currentTimeMillis());
                return;
            }

            file.delete();
        }

        try {
            fos = new FileOutputStream(file);
            fos.write(imageByteArray);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * Builds the cache file name from the numbers in the URL, or returns null when the URL does
     * not match the pattern for this mapType.
     */
    String tileFileName(String urlString) {
        if (TextUtils.isEmpty(urlString)) return null;

        String pattern;
        if (mapType.equals("gis")) {
            // Example: "...tiles?x=3&y=4&z=5&v=1.2.png" gives "3_4_5_1.2.cache", so tiles of
            // different versions are stored apart.
            pattern = "^.*x=(\\d+)&y=(\\d+)&z=(\\d+)&v=([\\d.]+).png$";
        } else {
            // The groups are the last three numeric path segments in URL order, so for OSM
            // "/5/10/12.png" gives "5_10_12.cache" and the variable x below holds the zoom.
            pattern = "^.*/(\\d+)/(\\d+)/(\\d+).png$";
        }

        if (TextUtils.isEmpty(pattern)) return null;

        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

        Matcher m = p.matcher(urlString);

        if (m.find()) {
            String x = m.group(1);
            String y = m.group(2);
            String z = m.group(3);
            String v;

            if (mapType.equals("gis")) {
                v = m.group(4);

                if (!TextUtils.isEmpty(x) && !TextUtils.isEmpty(y) && !TextUtils.isEmpty(z) && !TextUtils.isEmpty(v)) {
                    return String.format("%1$s_%2$s_%3$s_%4$s.cache", x, y, z, v);
                }
            }

            if (!TextUtils.isEmpty(x) && !TextUtils.isEmpty(y) && !TextUtils.isEmpty(z)) {
                return String.format("%1$s_%2$s_%3$s.cache", x, y, z);
            }
        }

        return null;
    }
}
