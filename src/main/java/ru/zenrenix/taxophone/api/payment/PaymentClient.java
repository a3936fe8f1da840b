/*
 * Synchronous client for the card payment gateway declared in PaymentGateService. A lazily created
 * single instance builds one OkHttp client, with timeouts from a resource and the gateway
 * interceptor, and one Retrofit service whose base URL comes from a string resource. Every public
 * method follows one pattern: build the call, passing the fixed app type "TaxoPhone" where the
 * endpoint takes one, log the request and execute it on the calling thread. It then logs and
 * returns the response, or logs the exception and returns null.
 */
package ru.zenrenix.taxophone.api.payment;

import okhttp3.OkHttpClient;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.LoggingInterceptor;
import ru.zenrenix.taxophone.api.payment.gateway.PaymentGateInterceptor;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class PaymentClient {

    /**
     * Built once in the constructor and shared by every request method.
     */
    private PaymentGateService service;
    /**
     * Set only inside getInstance and kept for the life of the process.
     */
    private static PaymentClient instance;

    private PaymentClient() {
        OkHttpClient client = createHttpClient();

        // Retrofit requires a base URL path ending in a slash, so the paymentServer resource must
        // end with one or build throws IllegalArgumentException.
        service = new Retrofit.Builder()
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(TaxophoneApplication.a().getResources().getString(R.string.paymentServer))
                .build()
                .create(PaymentGateService.class);
    }

    /**
     * The second null check inside the lock makes a thread that waited on the lock reuse the
     * client built by the first thread instead of building another.
     */
    public static PaymentClient getInstance() {
        if (instance == null) {
            synchronized (PaymentClient.class) {
                if (instance == null) {
                    instance = new PaymentClient();
                }
            }
        }

        return instance;
    }

    /**
     * One timeout value is applied to connect, write and read alike, and OkHttp retries failed
     * connections.
     */
    private OkHttpClient createHttpClient() {
        int timeout = getConnectionTimeout();
        LoggingInterceptor loggingInterceptor = new LoggingInterceptor("payment api");
        // Added with addInterceptor, so it runs once per call as an application interceptor,
        // before OkHttp's own retries and redirects.
        PaymentGateInterceptor authInterceptor = new PaymentGateInterceptor();

        return new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(authInterceptor)
                .build();
    }

    /**
     * createHttpClient uses this resource value as milliseconds.
     */
    private int getConnectionTimeout() {
        return TaxophoneApplication.a().getResources().getInteger(R.integer.check_connection_timeout);
    }

    /**
     * Sends the body with no access token header. IOException covers network failures and
     * RuntimeException covers errors such as a failure to convert the body; both become a null
     * result. A non-2xx reply has a null body, so callers must also check isSuccessful.
     */
    public Response<JsonObject> startAuthorizeCard(JsonObject body) {
        Call<JsonObject> call = service.startAuthorizeCard(body);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            // Blocks the calling thread until the gateway replies or the timeout elapses.
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * authorizationId goes into the URL path, and, as in the start step, no access token is sent.
     */
    public Response<JsonObject> finishAuthorizeCard(String authorizationId, JsonObject body) {
        Call<JsonObject> call = service.finishAuthorizeCard(authorizationId, body);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * Deletes the card by its id in the path, with the access token in a header; no app type
     * header is sent.
     */
    public Response<JsonObject> deleteCard(String accessToken, String cardId) {
        Call<JsonObject> call = service.deleteCard(accessToken, cardId);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * The card id goes into the path and the fixed app type "TaxoPhone" into the X-App-Type
     * header.
     */
    public Response<JsonObject> payForOrder(String cardId, String accessToken, JsonObject body) {
        Call<JsonObject> call = service.payForOrder(cardId, accessToken, "TaxoPhone", body);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * Lists cards filtered by the taxi_id and phone query parameters, with no app type header.
     */
    public Response<JsonObject> getCards(String accessToken, String taxiId, String phone) {
        Call<JsonObject> call = service.getCards(accessToken, taxiId, phone);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * Posts data to the payment_aggregator endpoint; updateGpayTransaction below PATCHes the same
     * resource by payment id.
     */
    public Response<JsonObject> createGpayTransaction(String accessToken, JsonObject data) {
        Call<JsonObject> call = service.createGpayTransaction(accessToken, "TaxoPhone", data);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * Reads one order payment by its id in the path.
     */
    public Response<JsonObject> getPayment(String accessToken, String paymentId) {
        Call<JsonObject> call = service.getPayment(accessToken, "TaxoPhone", paymentId);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * POSTs the body to the confirm sub-path of the payment given by paymentId.
     */
    public Response<JsonObject> confirmPayment(String accessToken, String paymentId, JsonObject body) {
        Call<JsonObject> call = service.confirmPayment(accessToken, "TaxoPhone", paymentId, body);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * Looks up a payment by an order id passed as a query parameter rather than as a path segment.
     */
    public Response<JsonObject> getPaymentByOrder(String accessToken, String orderId) {
        Call<JsonObject> call = service.getPaymentByOrder(accessToken, "TaxoPhone", orderId);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * Same path as payForOrder with /check appended, and the same card id and headers.
     */
    public Response<JsonObject> orderCreationVerification(String cardId, String accessToken, JsonObject body) {
        Call<JsonObject> call = service.orderCreationVerification(cardId, accessToken, "TaxoPhone", body);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * Sends the fixed type "client" and the taxi id as query parameters.
     */
    public Response<JsonObject> getAgreement(String accessToken, String taxiId) {
        Call<JsonObject> call = service.getAgreement(accessToken, "client", taxiId);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * Uses PATCH on payment_aggregator/{payment_id}, the resource posted by createGpayTransaction.
     */
    public Response<JsonObject> updateGpayTransaction(String accessToken, String paymentId, JsonObject data) {
        Call<JsonObject> call = service.updateGpayTransaction(accessToken, "TaxoPhone", paymentId, data);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * Sends DELETE to payments/{payment_id}, a different path from the payment_aggregator one used
     * by create and update.
     */
    public Response<JsonObject> deleteGpayTransaction(String accessToken, String paymentId) {
        Call<JsonObject> call = service.deleteGpayTransaction(accessToken, "TaxoPhone", paymentId);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> response = call.execute();

            AppLogger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }
}
