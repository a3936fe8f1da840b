/*
 * Adds a client key header and a JSON content type to each request passing through an OkHttp
 * chain. The key is chosen again on every call from an optional boolean resource that is looked up
 * by name on the application context, so builds without that resource fall back to the production
 * key.
 */
package ru.zenrenix.taxophone.api.payment.gateway;

import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class PaymentGateInterceptor implements Interceptor {

    // Uses the dev key only when the optional "dev_server" bool resource exists and is true.
    private String getServerKey() {
        Context ctx = TaxophoneApplication.a();

        // getIdentifier returns 0 when no bool named dev_server exists, which skips the lookup and
        // falls through to the production key.
        final int resId = ctx.getResources().getIdentifier(
                "dev_server", "bool", ctx.getPackageName()
        );
        if (resId != 0) {
            boolean isDevServer = ctx.getResources().getBoolean(resId);
            return isDevServer ? "YOUR_DEV_PAYMENT_GATE_CLIENT_KEY" : "YOUR_PROD_PAYMENT_GATE_CLIENT_KEY";
        }

        return "YOUR_PROD_PAYMENT_GATE_CLIENT_KEY";
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();

        // header() replaces any existing value with the same name rather than adding a second
        // header.
        requestBuilder.header("X-payment-gate-client", getServerKey());
        requestBuilder.header("Content-Type", "application/json");

        return chain.proceed(requestBuilder.build());
    }
}
