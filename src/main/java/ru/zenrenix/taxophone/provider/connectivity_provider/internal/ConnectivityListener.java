/*
 * Handles connectivity-change broadcasts by classifying the active network, updating
 * ConnectivityProvider and saving a localized status message through PushProvider under the key
 * networkState. A disconnect is reported on every broadcast without a usable network. A connect is
 * reported only when the provider last recorded a disconnect.
 */
package ru.zenrenix.taxophone.provider.connectivity_provider.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;

public class ConnectivityListener extends BroadcastReceiver {

    // 2 - mobile, 1 - wifi, 0 - not connected
    private int getNetworkType(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network, giving 0; types other than mobile and wifi also
        // give 0 and count as disconnected.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            int netType = networkInfo.getType();
            switch (netType) {
                case ConnectivityManager.TYPE_MOBILE:
                    return 2;

                case ConnectivityManager.TYPE_WIFI:
                    return 1;
            }
        }
        return 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Computed for any intent, though used only for the connectivity action.
        int networkType = getNetworkType(context);

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            String networkState;

            if (networkType == 0) {
                networkState = TaxophoneApplication.getInstance().getString(R.string.error_not_connected);

                ConnectivityProvider.getInstance().onDisconnected();
            } else {
                // Returning here skips saveData, so repeated connect broadcasts store no restored
                // message.
                if (ConnectivityProvider.getInstance().isConnected()) {
                    return;
                }

                ConnectivityProvider.getInstance().onConnected();

                networkState = TaxophoneApplication.getInstance().getString(R.string.error_connection_restored);
            }

            PushProvider.getInstance().saveData("networkState", networkState);
        }
    }

}
