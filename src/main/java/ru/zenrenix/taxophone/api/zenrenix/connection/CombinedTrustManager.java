/*
 * Builds an X509TrustManager that consults two sources. The first is the platform's default
 * manager, taken from a factory initialised with the system key store. The second is a manager
 * backed by a key store filled from certificates stored as raw resources. Client and server checks
 * try the system manager first and fall back to the bundled one only when the first throws
 * CertificateException. If both fail, the first exception is rethrown. The constructor throws if
 * any certificate fails to load or no bundled manager can be made.
 */
package ru.zenrenix.taxophone.api.zenrenix.connection;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import ru.zenrenix.taxophone.provider.log.AppLogger;

/**
 * Проверка сертификатов с запасным хранилищем доверенных сертификатов, встроенным в приложение
 */
public class CombinedTrustManager implements X509TrustManager {
    // Заглушка, которая только пишет в лог и не отклоняет сертификаты
    private X509TrustManager defaultTrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(final X509Certificate[] chain,
                                       final String authType) throws CertificateException {
            AppLogger.getInstance().logMessage(CombinedTrustManager.class, "CheckClientTrusted defaultTrustManager");
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain,
                                       final String authType) throws CertificateException {
            AppLogger.getInstance().logMessage(CombinedTrustManager.class, "CheckServerTrusted defaultTrustManager");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    // Хранилище доверенных сертификатов, встроенное в приложение
    private X509TrustManager customTrustManager;
    /**
     * Starts as the logging placeholder and is replaced by the first X509TrustManager from the
     * system factory. Because it starts non-null, it is never null after construction.
     */
    private X509TrustManager activeTrustManager;

    /**
     * Each id in caCrtFileIds names a raw resource holding one X.509 certificate, since
     * generateCertificate reads a single certificate from the stream.
     */
    public CombinedTrustManager(Context context, final int[] caCrtFileIds) throws Exception {
        this.activeTrustManager = defaultTrustManager;

        // Системное хранилище сертификатов проверяется первым
        TrustManagerFactory systemTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's installed CA set.
        systemTmf.init((KeyStore) null);
        // Only the first X509 manager found is used; break stops the search there.
        for (TrustManager systemManager : systemTmf.getTrustManagers()) {
            if (systemManager instanceof X509TrustManager) {
                this.activeTrustManager = (X509TrustManager) systemManager;
                break;
            }
        }

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty in-memory store; setCertificateEntry would throw
        // KeyStoreException on an unloaded store.
        ks.load(null, null);

        // The index gives each certificate its own alias, so three ids produce ca0, ca1 and ca2. A
        // repeated alias would overwrite the earlier entry.
        int index = 0;
        for (int caCrtFileId : caCrtFileIds) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = context.getResources().openRawResource(caCrtFileId);
            Certificate ca;
            // The stream is closed even when parsing fails; the parse exception then leaves the
            // constructor.
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            ks.setCertificateEntry("ca" + Integer.toString(index), ca);
            index++;
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // This factory sees only the bundled store, so customTrustManager accepts chains that end
        // at those certificates.
        tmf.init(ks);

        final TrustManager[] trustManagers = tmf.getTrustManagers();
        for (TrustManager tmanager : trustManagers) {
            if (tmanager instanceof X509TrustManager) {
                customTrustManager = (X509TrustManager) tmanager;
                // Returning here skips the exception below once a bundled manager is found.
                return;
            }
        }

        // Reached only when the bundled factory offers no X509TrustManager.
        throw new Exception("Couldn't initialize");
    }

    /**
     * Текущее активное хранилище доверенных сертификатов
     */
    public X509TrustManager getActiveTrustManager() {
        return activeTrustManager;
    }

    /**
     * Собственный CheckClientTrusted
     * Сначала проверит для активного хранилища сертификатов и только если не вышло, оно будет совершено для собственного
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // A CertificateException from the active manager triggers the fallback; other exceptions
        // propagate unchanged. For example, IllegalArgumentException for an empty chain escapes
        // without the fallback being tried.
        try {
            activeTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {

            try {
                AppLogger.getInstance().logMessage(CombinedTrustManager.class, "CheckClientTrusted myTrustManager");
                customTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException e1) {
                // The fallback's exception e1 is dropped, so the caller sees the first manager's
                // reason for the rejection.
                throw e;
            }
        }
    }

    /**
     * Собственный CheckServerTrusted
     * Сначала проверит для активного хранилища сертификатов и только если не вышло, оно будет совершено для собственного
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Same order as the client check: system manager first, then the bundled manager, with the
        // first exception rethrown if both fail.
        try {
            activeTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            try {
                AppLogger.getInstance().logMessage(CombinedTrustManager.class, "CheckServerTrusted myTrustManager");
                customTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e1) {
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports only the bundled certificates as issuers, not those of the system store.
        return customTrustManager.getAcceptedIssuers();
    }
}
