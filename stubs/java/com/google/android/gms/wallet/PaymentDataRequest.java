// Stands in for Google Pay's Wallet API (com.google.android.gms:play-services-wallet, not served by Maven Central):
// the request built from the app's JSON, kept as given.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {

    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }

    public String toJson() {
        return json;
    }
}
