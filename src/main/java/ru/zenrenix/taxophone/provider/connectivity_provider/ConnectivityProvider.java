/*
 * Singleton that holds the last known connection state, starting as connected, and publishes
 * changes to subscribers.
 */
package ru.zenrenix.taxophone.provider.connectivity_provider;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class ConnectivityProvider {

    private static ConnectivityProvider instance;

    /**
     * Emits only to current subscribers with no replay, so new subscribers read isConnected for
     * the present state.
     */
    private PublishSubject<Boolean> connectionSubject = PublishSubject.create();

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
        // Emits only on a transition to connected, while onDisconnected emits on every call.
        if (!connected) {
            connected = true;
            connectionSubject.onNext(true);
        }
    }

    public void onDisconnected() {
        connected = false;
        connectionSubject.onNext(false);
    }

    public Observable<Boolean> observeConnection() {
        return connectionSubject;
    }

    public boolean isConnected() {
        return connected;
    }

}
