/*
 * Wraps a Retrofit service for the remote API behind one shared client that is built on first use.
 * getInstance creates the client, whose constructor makes the three interceptors, and then
 * initRetrofit builds an OkHttp client from a custom trust manager, a hostname check, timeouts and
 * those interceptors, and from it the Retrofit service. Each public method builds one Call from
 * that service, runs it synchronously on the caller's thread, logs the Response under the
 * "taxophone_api" tag and returns it. IOException and RuntimeException thrown while executing or
 * logging are logged and turned into a null return, so callers get either null or a Response that
 * may still carry an HTTP error status.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import android.annotation.SuppressLint;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.LoggingInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.interceptors.ClientHeadersInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.interceptors.ProxyUrlSelectionInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.connection.CombinedTrustManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;

/**
 * Implementation of a client for communicating with the TM server.
 */
public class TaxophoneApiClient {

    /**
     * Retrofit proxy created in initRetrofit, and it stays null if initialization throws. Every
     * request method builds its Call from this field before entering its try block, so anything
     * thrown at that step reaches the caller instead of becoming a null return.
     */
    private TaxophoneApiService service;
    /**
     * This one object does two jobs: it is added to the OkHttp interceptor chain, and its
     * buildBaseUrl supplies the base URL that Retrofit is built with.
     */
    private ProxyUrlSelectionInterceptor urlProvider;
    private ClientHeadersInterceptor headerInterceptor;
    /**
     * Holds the LoggingInterceptor tagged "taxophone_api". It is added last, so OkHttp runs it
     * after the URL and header interceptors, and it sees the request as they left it.
     */
    private LoggingInterceptor cookieStore;

    /**
     * Must be volatile for double-checked locking: without it, a thread reading outside the lock
     * could see a non-null reference before the object's writes are visible.
     */
    private static volatile TaxophoneApiClient instance;

    /**
     * Creates only the interceptors; the service field stays null until initRetrofit runs.
     * getInstance makes that call, so a client made directly with new cannot execute requests.
     */
    public TaxophoneApiClient() {
        this.urlProvider = new ProxyUrlSelectionInterceptor();
        this.headerInterceptor = new ClientHeadersInterceptor();
        this.cookieStore = new LoggingInterceptor("taxophone_api");
    }

    /**
     * Builds a socket factory whose handshakes are checked by the given trust managers. The null
     * key-manager argument leaves key selection to the provider default, and a fresh SecureRandom
     * seeds the context. JSSE exceptions propagate to the catch blocks in initRetrofit.
     */
    private SSLSocketFactory createSslSocketFactory(TrustManager[] trustManagers) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());

        return sslContext.getSocketFactory();
    }

    /**
     * The method for getting a SINGLETON instance of the class.
     * @return TaxophoneApiClient
     */
    public static TaxophoneApiClient getInstance() {
        // First check runs without the lock, so once the instance exists, later calls return it
        // with no synchronization cost.
        if (instance == null) {
            synchronized (TaxophoneApiClient.class) {
                // Second check under the lock stops two threads that both saw null from each
                // building and publishing their own client.
                if (instance == null) {
                    // The client is fully set up before it is assigned to instance, so other
                    // threads never see one whose initRetrofit has not run. If initRetrofit caught
                    // an error, this client is stored anyway and is not rebuilt on later calls.
                    TaxophoneApiClient client = new TaxophoneApiClient();
                    client.initRetrofit();
                    instance = client;
                }
            }
        }

        return instance;
    }

    /**
     * Builds the transport once per client: trust material, hostname check, timeouts, retry,
     * interceptors, then Retrofit with a Gson converter. Exceptions are caught here instead of
     * thrown, so getInstance always returns a client, even when this step failed.
     */
    private void initRetrofit() {
        try {
            // Loads the trust manager from the bundled root certificate resource. The same object
            // is used twice: inside the array given to the SSLContext, and through
            // getActiveTrustManager as the X509 trust manager that OkHttp pairs with that socket
            // factory.
            CombinedTrustManager ctm = new CombinedTrustManager(TaxophoneApplication.a(), new int[]{R.raw.tm_ca_root_cert});
            TrustManager[] trustManagers = new TrustManager[]{ctm};
            // Delegates straight to OkHttp's standard verifier, so hostname matching is the same
            // as OkHttp's default. The SuppressLint only silences the lint warning raised for
            // custom verifiers.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @SuppressLint("BadHostnameVerifier")
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            };
            // OkHttp runs application interceptors in the order they are added: URL selection
            // first, then client headers, then logging. Connect and read timeouts both take the
            // same resource value in milliseconds; for example, a value of 10000 gives 10 s for
            // each. retryOnConnectionFailure lets OkHttp retry quietly after certain connection
            // failures.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .sslSocketFactory(createSslSocketFactory(trustManagers), ctm.getActiveTrustManager())
                    .hostnameVerifier(hostnameVerifier)
                    .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(urlProvider)
                    .addInterceptor(headerInterceptor)
                    .addInterceptor(cookieStore);

            // The base URL is read once here from urlProvider. The Gson converter maps each
            // response body into the JsonObject type that every call declares.
            Retrofit retrofit = new Retrofit.Builder()
                    .client(clientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(urlProvider.buildBaseUrl())
                    .build();

            // Only after this assignment can the request methods execute calls.
            service = retrofit.create(TaxophoneApiService.class);
        } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException e) {
            // Checked failures from loading certificates or setting up TLS get one AppLogger entry
            // with a fixed message. The exception details go only to the printed stack trace.
            AppLogger.getInstance().logMessage(TaxophoneApiClient.class, "Init failed");
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception, such as one from createSslSocketFactory's broad throws clause
            // or from the builders, is only printed and gets no AppLogger entry.
            e.printStackTrace();
        }
    }

    /**
     * Read from the integer resource on every call; initRetrofit calls it twice, once for the
     * connect timeout and once for the read timeout.
     */
    private int getConnectTimeout() {
        return TaxophoneApplication.a().getResources().getInteger(R.integer.check_connection_timeout);
    }

    /**
     * Sets the pattern every request method below follows. It makes a fresh Call, because a
     * Retrofit Call can be executed only once, then runs execute(), which blocks the calling
     * thread until a response arrives, the call fails or a timeout passes. A 4xx or 5xx status
     * still comes back as a non-null Response with isSuccessful false and a possibly null body;
     * null means only that an exception was caught.
     */
    public Response<JsonObject> fetchOrderBundlesHistory(int limit, String dateStartSince, String since) {
        Call<JsonObject> getOrderBundlesHistory = service.getOrderBundlesHistory(limit, dateStartSince, since);
        Response<JsonObject> response = null;

        try {
            response = getOrderBundlesHistory.execute();
            // Logging sits inside the try, so a RuntimeException from logResponse also turns a
            // response that was received into a null return.
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            // Returns null here instead of the partly set local, so callers can treat null as "no
            // HTTP exchange result".
            return null;
        }

        return response;
    }

    /**
     * Same flow, keyed by a long bundle id; the method itself puts no range check on the id or the
     * date strings.
     */
    public Response<JsonObject> fetchOrdersByBundle(long bundleId, String dateStartSince, String since) {
        Call<JsonObject> getOrdersByBundle = service.getOrdersByBundle(bundleId, dateStartSince, since);
        Response<JsonObject> response = null;

        try {
            response = getOrdersByBundle.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    /**
     * The caller's JsonObject is handed to the service unchanged; this method neither copies nor
     * validates it.
     */
    public Response<JsonObject> forwardGeocode(JsonObject jsonObject) {
        Call<JsonObject> forwardGeocodeWithTM = service.forwardGeocodeWithTM(jsonObject);
        Response<JsonObject> response = null;

        try {
            response = forwardGeocodeWithTM.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    /**
     * Takes only dateStartSince; a null result means execute or logging threw, not that the server
     * sent back an empty answer.
     */
    public Response<JsonObject> fetchTaxiInfo(String dateStartSince) {
        Call<JsonObject> getTaxiInfo = service.getTaxiInfo(dateStartSince);
        Response<JsonObject> response = null;

        try {
            response = getTaxiInfo.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    /**
     * A null return shows only that the call threw. It cannot show whether the server had already
     * received the request, so retrying on null may repeat the request.
     */
    public Response<JsonObject> createOrder(String dateStartSince, JsonObject orderFields) {
        Call<JsonObject> createOrder = service.createOrder(dateStartSince, orderFields);
        Response<JsonObject> response = null;

        try {
            response = createOrder.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    /**
     * The phone string is forwarded exactly as given; any formatting or trimming is up to the
     * caller.
     */
    public Response<JsonObject> startAuth(String dateStartSince, String phone) {
        Call<JsonObject> startAuth = service.startAuth(dateStartSince, phone);
        Response<JsonObject> response = null;

        try {
            response = startAuth.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchDriverPhoto(String dateStartSince, String driverId, int width) {
        // The single width argument fills both size parameters of the service call, so width 200
        // asks for a 200 by 200 image.
        Call<JsonObject> getdriverPhoto = service.getDriverPhoto(dateStartSince, driverId, width, width);
        Response<JsonObject> response = null;

        try {
            response = getdriverPhoto.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    /**
     * Unlike fetchDriverPhoto, this takes separate width and height and passes them through
     * unchanged.
     */
    public Response<JsonObject> fetchCrewPhoto(String dateStartSince, String crewId, int width, int height) {
        Call<JsonObject> getCrewPhoto = service.getCrewPhoto(dateStartSince, crewId, width, height);
        Response<JsonObject> response = null;

        try {
            response = getCrewPhoto.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    /**
     * Forwards dateStartSince, locale and the request object in that order; the object is not
     * changed here.
     */
    public Response<JsonObject> fetchCarsForOrderBundle(String dateStartSince, String locale, JsonObject jsonObject) {
        Call<JsonObject> getCarsForOrderBundle = service.getCarsForOrderBundle(dateStartSince, locale, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = getCarsForOrderBundle.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    /**
     * phone and pin are passed in the same order the service method declares them; both are
     * Strings, so swapping them would still compile.
     */
    public Response<JsonObject> checkAuth(String dateStartSince, String phone, String pin) {
        Call<JsonObject> checkAuth = service.checkAuth(dateStartSince, phone, pin);
        Response<JsonObject> response = null;

        try {
            response = checkAuth.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    /**
     * useOneTime is an int passed through as given; this method neither maps it to a boolean nor
     * limits its range.
     */
    public Response<JsonObject> checkPromotionCode(String dateStartSince, String phone, String code, int useOneTime) {
        Call<JsonObject> checkPromotionCode = service.checkPromotionCode(dateStartSince, phone, code, useOneTime);
        Response<JsonObject> response = null;

        try {
            response = checkPromotionCode.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    /**
     * Bounds are boxed Doubles forwarded without checks, so null values reach the service call
     * unchanged.
     */
    public Response<JsonObject> fetchCrewsTracks(String dateStartSince, String crewsNumbers, String orderLocale, Double minLat, Double minLon, Double maxLat) {
        Call<JsonObject> getCrewsTracks = service.getCrewsTracks(dateStartSince, crewsNumbers, orderLocale, minLat, minLon, maxLat);
        Response<JsonObject> response = null;

        try {
            response = getCrewsTracks.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fastAuth(String dateStartSince, String phone, String pushToken, String locale, String version,
            boolean returnPushSettings) {
        // The service receives pushToken before phone, the reverse of this method's own parameter
        // order. Both are Strings, so keep this mapping in step if either signature changes.
        Call<JsonObject> fastAuth = service.fastAuth(dateStartSince, pushToken, phone, locale, version, returnPushSettings);
        Response<JsonObject> response = null;

        try {
            response = fastAuth.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> finishAuth(String dateStartSince, String callId, String code, String subscriptionId,
            boolean returnPushSettings) {
        // Five arguments are forwarded in the same order they are declared, with
        // returnPushSettings last.
        Call<JsonObject> finishAuth = service.finishAuth(dateStartSince, callId, code, subscriptionId, returnPushSettings);
        Response<JsonObject> response = null;

        try {
            response = finishAuth.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchOrderState(String dateStartSince, String orderId, boolean calledWithPush,
            String locale) {
        // calledWithPush and locale are passed through without change; this method does not use
        // them itself.
        Call<JsonObject> getOrderState = service.getOrderState(dateStartSince, orderId, calledWithPush, locale);
        Response<JsonObject> response = null;

        try {
            response = getOrderState.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchOrdersHistory(String dateStartSince, boolean fullHistory, String since, int limit) {
        // Argument order matches the service method: the date, the fullHistory flag, the since
        // cursor, then limit.
        Call<JsonObject> orderHistorySince = service.getOrdersHistory(dateStartSince, fullHistory, since, limit);
        Response<JsonObject> response = null;

        try {
            response = orderHistorySince.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchExistingOrders(String dateStartSince, boolean isOrderFull, String since,
            String orderId) {
        // The local is named orderHistorySince, like the one above, but holds the existing-orders
        // call built from isOrderFull, since and orderId.
        Call<JsonObject> orderHistorySince = service.getExistingOrders(dateStartSince, isOrderFull, since, orderId);
        Response<JsonObject> response = null;

        try {
            response = orderHistorySince.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> reverseGeocode(boolean getBoundMark, boolean onlyContexts, boolean getCity,
            String dateStartSince, String lat, String lon,
            String orderLocale, boolean shouldReturnWithStreetNumbers, boolean getDistance) {
        // Nine arguments are forwarded by position. lat, lon and the surrounding Strings share one
        // type, as do the booleans, so a swap here compiles and fails silently; check the order
        // against the service interface when editing.
        Call<JsonObject> reverseGeocodeWithTM = service.reverseGeocodeWithTM(getBoundMark, onlyContexts, getCity,
                dateStartSince,
                lat, lon, orderLocale, shouldReturnWithStreetNumbers, getDistance);
        Response<JsonObject> response = null;

        try {
            response = reverseGeocodeWithTM.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchCrewGroups() {
        // Takes no parameters; the request depends only on the service method and what the
        // interceptors add.
        Call<JsonObject> getCrewGroups = service.getCrewGroups();
        Response<JsonObject> response = null;

        try {
            response = getCrewGroups.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    /**
     * Passes factOrderLocationId as a long alongside format and locale; neither String is checked
     * here.
     */
    public Response<JsonObject> fetchFactOrderRoute(long factOrderLocationId, String format, String locale) {
        Call<JsonObject> getFactOrderRoute = service.getFactOrderRoute(factOrderLocationId, format, locale);
        Response<JsonObject> response = null;

        try {
            response = getFactOrderRoute.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchClientInfo(String locale) {
        // The only input is locale; as elsewhere, a failure produces null rather than an
        // exception.
        Call<JsonObject> getClientInfo = service.getClientInfo(locale);
        Response<JsonObject> response = null;

        try {
            response = getClientInfo.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchOptimalCrews(String locale, JsonObject jsonObject) {
        // Sends locale and the caller's JsonObject; the caller keeps ownership of that object
        // after the call.
        Call<JsonObject> getOptimalCrews = service.getOptimalCrews(locale, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = getOptimalCrews.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchOrderBundleTypes(String dateStartSince, String since) {
        // Two String arguments go through in declared order: dateStartSince, then since.
        Call<JsonObject> getOrderBundleTypes = service.getOrderBundleTypes(dateStartSince, since);
        Response<JsonObject> response = null;

        try {
            response = getOrderBundleTypes.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchCarPhoto(String dateStartSince, String carId, int width, int height) {
        // Keeps width and height separate, like fetchCrewPhoto.
        Call<JsonObject> getCarPhoto = service.getCarPhoto(dateStartSince, carId, width, height);
        Response<JsonObject> response = null;

        try {
            response = getCarPhoto.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> cancelOrderBundle(String dateStartSince, String locale, JsonObject jsonObject) {
        // Argument order matches fetchCarsForOrderBundle: dateStartSince, locale, then the request
        // object.
        Call<JsonObject> cancelOrderBundle = service.cancelOrderBundle(dateStartSince, locale, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = cancelOrderBundle.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchRequirements() {
        // No arguments; each call still builds a new Call, so repeated calls never share state
        // beyond the OkHttp client.
        Call<JsonObject> getRequirements = service.getRequirements();
        Response<JsonObject> response = null;

        try {
            response = getRequirements.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchVtmGroup(String dateStartSince) {
        // Same single-argument shape as fetchTaxiInfo and fetchOrderCancelReasons.
        Call<JsonObject> getVtmGroup = service.getVtmGroup(dateStartSince);
        Response<JsonObject> response = null;

        try {
            response = getVtmGroup.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> setCrew(String since, JsonObject jsonObject) {
        // The first parameter here is called since, not dateStartSince, and it is passed in the
        // first position of service.setCrew.
        Call<JsonObject> setCrew = service.setCrew(since, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = setCrew.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchOrderBundles(String dateStartSince, String since) {
        // Same two-String shape as fetchOrderBundleTypes, forwarded in declared order.
        Call<JsonObject> getOrderBundles = service.getOrderBundles(dateStartSince, since);
        Response<JsonObject> response = null;

        try {
            response = getOrderBundles.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> createRoadEvent(String dateStartSince, String since, JsonObject jsonObject) {
        // Three arguments: both Strings in declared order, then the object.
        Call<JsonObject> createRoadEvent = service.createRoadEvent(dateStartSince, since, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = createRoadEvent.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchNewsVersion() {
        // Takes no parameters, like fetchNews, which follows the same pattern.
        Call<JsonObject> getNewsVersion = service.getNewsVersion();
        Response<JsonObject> response = null;

        try {
            response = getNewsVersion.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchOrderCancelReasons(String dateStartSince) {
        // The single dateStartSince argument is forwarded unchanged.
        Call<JsonObject> getOrderCancelReasons = service.getOrderCancelReasons(dateStartSince);
        Response<JsonObject> response = null;

        try {
            response = getOrderCancelReasons.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> calculateOrderCost(String dateStartSince, JsonObject jsonObject) {
        // The JsonObject is passed by reference; the caller should not change it while this
        // blocking call runs on another thread.
        Call<JsonObject> calculateOrderCost = service.calculateOrderCost(dateStartSince, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = calculateOrderCost.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchRoadEventTypes(String toString, String firstDate) {
        // The parameters toString and firstDate are forwarded by position in the order they are
        // declared.
        Call<JsonObject> getRoadEventTypes = service.getRoadEventTypes(toString, firstDate);
        Response<JsonObject> response = null;

        try {
            response = getRoadEventTypes.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchNews() {
        // Takes no parameters; the Response body, when present, comes back as a JsonObject.
        Call<JsonObject> getNews = service.getNews();
        Response<JsonObject> response = null;

        try {
            response = getNews.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> sendFeedback(String dateStartSince, JsonObject jsonObject) {
        // Sends dateStartSince with the caller's object; a null return does not show whether the
        // server received the request.
        Call<JsonObject> sendFeedback = service.sendFeedback(dateStartSince, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = sendFeedback.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchRoadEvents(String dateStartSince, String since) {
        // Same two-String shape as fetchOrderBundles.
        Call<JsonObject> getRoadEvents = service.getRoadEvents(dateStartSince, since);
        Response<JsonObject> response = null;

        try {
            response = getRoadEvents.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchServerTime() {
        // Takes no parameters; the round trip is bounded by the connect and read timeouts set in
        // initRetrofit.
        Call<JsonObject> getServerTime = service.getServerTime();
        Response<JsonObject> response = null;

        try {
            response = getServerTime.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> cancelOrder(String dateStartSince, JsonObject orderJsonObj) {
        // Both arguments are forwarded unchanged; the result is null or a Response whose status
        // the caller must check.
        Call<JsonObject> cancelOrder = service.cancelOrder(dateStartSince, orderJsonObj);
        Response<JsonObject> response = null;

        try {
            response = cancelOrder.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> fetchCustomization() {
        // Takes no parameters; like every method here, it must not be called before getInstance
        // has run initRetrofit.
        Call<JsonObject> getCustomization = service.getCustomization();
        Response<JsonObject> response = null;

        try {
            response = getCustomization.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> setOrderPaymentDetails(String dateStartSince, JsonObject jsonObject) {
        // Same dateStartSince-plus-object shape as the setOptions and setClientIsComing methods
        // that follow.
        Call<JsonObject> setOrderPaymentDetails = service.setOrderPaymentDetails(dateStartSince, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = setOrderPaymentDetails.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> setOptions(String dateStartSince, JsonObject jsonObject) {
        // Forwards the caller's object as given; the method adds no fields.
        Call<JsonObject> setOptions = service.setOptions(dateStartSince, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = setOptions.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> setClientIsComing(String dateStartSince, JsonObject jsonObject) {
        // Same flow as setOptions with a different service call.
        Call<JsonObject> setClientIsComing = service.setClientIsComing(dateStartSince, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = setClientIsComing.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> connectClientAndDriver(String dateStartSince, JsonObject jsonObject) {
        // Forwards dateStartSince and the object in declared order.
        Call<JsonObject> connectClientAndDriver = service.connectClientAndDriver(dateStartSince, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = connectClientAndDriver.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> updateOrder(String dateStartSince, JsonObject jsonObject) {
        // Passes the object through unchanged; any merging of order fields happens outside this
        // method.
        Call<JsonObject> updateOrder = service.updateOrder(dateStartSince, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = updateOrder.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> deleteOrderFromHistory(String dateStartSince, JsonObject jsonObject) {
        // A null return shows only that the call threw, not whether the order was removed on the
        // server.
        Call<JsonObject> deleteOrderFromHistory = service.deleteOrderFromHistory(dateStartSince, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = deleteOrderFromHistory.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response<JsonObject> createOrderBundle(String dateStartSince, JsonObject jsonObject) {
        // Last of the object-based calls, with the same flow: build the Call, execute, log, return
        // the Response, or null on IOException or RuntimeException.
        Call<JsonObject> createOrderBundle = service.createOrderBundle(dateStartSince, jsonObject);
        Response<JsonObject> response = null;

        try {
            response = createOrderBundle.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

}
