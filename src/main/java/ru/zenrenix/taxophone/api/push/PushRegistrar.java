/*
 * Sends device registrations to the push service through one shared Retrofit client. The
 * constructor reads the build flavor once and takes the connect timeout and base URL from app
 * resources. It also installs an interceptor that adds two headers to every request; the program
 * key is read again on each request, so a new selection applies without rebuilding the client.
 * registerDevice blocks until a response or failure arrives.
 */
package ru.zenrenix.taxophone.api.push;

import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class PushRegistrar {

  private static PushRegistrar instance;
  private PushApiService api;

  private PushRegistrar() {
    String buildFlavor = AppDataProvider.getInstance().getBuildFlavor();

    // Only the connect timeout comes from resources, in milliseconds; read and write timeouts keep
    // OkHttp defaults.
    OkHttpClient client =
        new OkHttpClient.Builder()
            .connectTimeout(getTimeout(), TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(
                (Interceptor.Chain chain) -> addHeaders(buildFlavor,
                    VirtualServicesManager.getInstance().getSelectedProgramKey(), chain)
            ).build();

    api = new Retrofit.Builder()
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(getBaseUrl())
        .build()
        .create(PushApiService.class);
  }

  private static okhttp3.Response addHeaders(String buildFlavor, String selectedProgramKey, Interceptor.Chain chain) throws IOException {
    Request original = chain.request();

    String kEmptyString = "";

    // header() replaces any existing value of the same name, and OkHttp rejects null values, hence
    // the null check on the key.
    Request.Builder builder =
        original.newBuilder()
            .header("X-Application-Id", buildFlavor)
            .header("X-Tm-Key", selectedProgramKey == null ? kEmptyString : selectedProgramKey);

    Request request = builder.build();

    return chain.proceed(request);
  }

  /**
   * The inner re-check inside the lock stops two threads that both passed the first check from
   * building two clients.
   */
  public static PushRegistrar getInstance() {
    if (instance == null) {
      synchronized (PushRegistrar.class) {
        if (instance == null) {
          instance = new PushRegistrar();
        }
      }
    }
    return instance;
  }

  private int getTimeout() {
    return TaxophoneApplication.a().getResources()
        .getInteger(R.integer.check_connection_timeout);
  }

  private String getBaseUrl() {
    Context ctx = TaxophoneApplication.a();
    return String.format(
        "https://%1$s:%2$s/api/v2/",
        ctx.getString(R.string.push_address), ctx.getString(R.string.push_port)
    );
  }

  // Returns null when the request fails.
  public Response<JsonObject> registerDevice(JsonObject jsonObj) {
    // execute() runs on the calling thread; an HTTP error status still returns a non-null
    // Response, so callers must check isSuccessful.
    Call<JsonObject> call = api.registerDevice(jsonObj);
    Response<JsonObject> response;

    try {
      response = call.execute();
      AppLogger.getInstance().logResponse(response, "push_api");
    } catch (IOException | RuntimeException e) {
      response = null;
      AppLogger.getInstance().logException(e);
    }

    return response;
  }
}
