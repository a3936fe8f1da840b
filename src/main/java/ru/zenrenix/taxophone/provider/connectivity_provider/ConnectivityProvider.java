package ru.zenrenix.taxophone.provider.connectivity_provider;

import io.reactivex.i.b_2;
import io.reactivex.l;

public class ConnectivityProvider {

    private static ConnectivityProvider instance;

    private b_2<Boolean> connectionSubject = b_2.g();

    private boolean connected = true;

    public static ConnectivityProvider getInstance() {
        if (instance == null) {
            synchronized (ConnectivityProvider.class) {
                if (instance == null) {
                    instance = new ConnectivityProvider();
                }
            }
        }
        return instance;
    }

    public void onConnected() {
        if (!connected) {
            connected = true;
            connectionSubject.a_(true);
        }
    }

    public void onDisconnected() {
        connected = false;
        connectionSubject.a_(false);
    }

    public l<Boolean> observeConnection() {
        return connectionSubject;
    }

    public boolean isConnected() {
        return connected;
    }

}
