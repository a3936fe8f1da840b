package ru.zenrenix.taxophone.api.payment.gateway;

import android.content.Context;

import b.aa;
import b.ac;
import b.u;

import java.io.IOException;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class PaymentGateInterceptor implements u {

    // Uses the dev key only when the optional "dev_server" bool resource exists and is true.
    private String getServerKey() {
        Context ctx = TaxophoneApplication.a();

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
    public ac intercept(u.a_2 chain) throws IOException {
        aa.a_2 requestBuilder = chain.a().f();

        requestBuilder.b("X-payment-gate-client", getServerKey());
        requestBuilder.b("Content-Type", "application/json");

        return chain.a(requestBuilder.a());
    }
}
