/*
 * Holds the session token and key in one shared instance, created lazily under a class lock the
 * first time getInstance finds none.
 */
package ru.zenrenix.taxophone.provider.session2;

public class ProviderSession {
    /**
     * Both values stay null until their setters run.
     */
    private String sessionToken;
    private String sessionKey;
    private static ProviderSession instance;

    public static ProviderSession getInstance() {
        if (instance == null) {
            synchronized (ProviderSession.class) {
                if (instance == null) {
                    instance = new ProviderSession();
                }
            }
        }
        return instance;
    }

    /**
     * Checks for the instance without creating one, unlike getInstance.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
