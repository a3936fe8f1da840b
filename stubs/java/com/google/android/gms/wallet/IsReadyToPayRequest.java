// Stands in for Google Pay's Wallet API (com.google.android.gms:play-services-wallet, not served by Maven Central):
// the request built from the app's JSON, kept as given.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {

    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }

    public String toJson() {
        return json;
    }
}
