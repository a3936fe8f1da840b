/*
 * Watches network state for subclasses. registerConnectivityListener registers a connectivity
 * broadcast receiver and subscribes to ConnectivityProvider's connection stream.
 * unregisterConnectivityListener undoes both, so the two are meant to be called as a pair.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.connectivity_provider.internal.ConnectivityListener;
import ru.zenrenix.taxophone.provider.log.AppLogger;

@SuppressLint("Registered")
public class ConnectivityActivity extends AuthGateActivity {

    private ConnectivityListener connectivityListener;

    private Disposable connectivityDisposable;

    /**
     * Only a switch to true runs the hook, and repeats are filtered upstream, so true, true,
     * false, true calls onConnectionRestored twice.
     */
    private void handleConnectivityChange(Boolean connected) throws Exception {

        if (connected) {
            onConnectionRestored();
        }
    }

    /**
     * Logs any error the connection stream emits; after an error the subscription ends.
     */
    private static void handleLocationError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
    }

    /**
     * Empty hook that subclasses override; it runs on the main thread each time the connection
     * comes back.
     */
    protected void onConnectionRestored() {
    }

    /**
     * Work starts on a new thread and results come back on the main thread, so UI code in the hook
     * is allowed.
     */
    private void subscribeToConnectivity() {
        connectivityDisposable = ConnectivityProvider.getInstance()
                .observeConnection()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(connected -> handleConnectivityChange(connected),
                        error -> handleLocationError(error));
    }

    protected void registerConnectivityListener() {
        connectivityListener = new ConnectivityListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityListener, filter);
        subscribeToConnectivity();
    }

    /**
     * The null check keeps a second call from passing an already removed receiver to
     * unregisterReceiver.
     */
    protected void unregisterConnectivityListener() {
        if (connectivityListener != null) {
            unregisterReceiver(connectivityListener);
            connectivityListener = null;
        }

        if (connectivityDisposable != null) {
            connectivityDisposable.dispose();
        }
    }

}
