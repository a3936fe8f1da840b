/*
 * Rewrites each outgoing request with identification headers that are computed fresh on every
 * call, using the selected program, the device build fields and the display density, then passes
 * it down the chain.
 */
package ru.zenrenix.taxophone.api.zenrenix.interceptors;

import android.os.Build;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;

/**
 * Добавляет в заголовки запроса название платформы, ключ выбранного экземпляра программы
 * (если он ещё не задан) и HTTP-заголовок User-Agent с версией приложения и параметрами устройства.
 */
public class ClientHeadersInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        String programKey = VirtualServicesManager.getInstance().getSelectedProgramKey();
        if (programKey == null) {
            programKey = "";
        }

        Request originalRequest = chain.request();
        Request.Builder requestWithEndpoint = originalRequest.newBuilder();

        // A key already set on the request is kept, so a per-request X-TM-Key wins over the
        // selected program's key. Otherwise the key is sent, or an empty string when no program is
        // selected.
        if (originalRequest.header("X-TM-Key") == null) {
            requestWithEndpoint.header("X-TM-Key", programKey);
        }
        requestWithEndpoint.header("X-Platform-Id", "android");

        // Build User-Agent header
        String model = Build.BRAND + " " + Build.MODEL;
        String packageVersion = "10.0.0-202005231213";
        String osVersion = Build.VERSION.RELEASE;
        float screenDensity = TaxophoneApplication.getContext().getResources().getDisplayMetrics().density;

        // Locale.US fixes the decimal point, so density 2.75 gives "Scale/2.75" rather than a
        // comma under a Russian locale. Density 3.0 becomes "Scale/3.00".
        String userAgent = String.format(Locale.US, "TMTaxiCaller/%s (%s; Android %s; Scale/%.02f)", packageVersion, model, osVersion, screenDensity);

        requestWithEndpoint.header("User-Agent", userAgent);

        return chain.proceed(requestWithEndpoint.build());
    }
}
