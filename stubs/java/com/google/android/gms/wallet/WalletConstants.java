// Stands in for Google Pay's Wallet API (com.google.android.gms:play-services-wallet, not served by Maven Central):
// the constants the app uses, with the library's values.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;

    private WalletConstants() {
    }
}
