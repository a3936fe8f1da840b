package ru.zenrenix.taxophone.api.push;

import android.content.Context;

import b.aa;
import b.ac;
import b.u;
import b.x;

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
    String selectedProgramKey = VirtualServicesManager.getInstance().getSelectedProgramKey();

    x client =
        new x.a_2()
            .a(getTimeout(), TimeUnit.MILLISECONDS)
            .a(true)
            .a(
                (u.a_2 chain) -> addHeaders(buildFlavor, selectedProgramKey, chain)
            ).a();

    api = new Retrofit.Builder()
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(getBaseUrl())
        .build()
        .create(PushApiService.class);
  }

  private static ac addHeaders(String buildFlavor, String selectedProgramKey, u.a_2 chain) throws IOException {
    aa original = chain.a();

    String kEmptyString = "";

    aa.a_2 builder =
        original.f()
            .b("X-Application-Id", buildFlavor)
            .b("X-Tm-Key", selectedProgramKey == null ? kEmptyString : selectedProgramKey);

    aa request = builder.a();

    return chain.a(request);
  }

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
        "http://%1$s:%2$s/api/v2/",
        ctx.getString(R.string.push_address), ctx.getString(R.string.push_port)
    );
  }

  // Returns null when the request fails.
  public Response<JsonObject> registerDevice(JsonObject jsonObj) {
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
