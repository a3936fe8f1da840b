/*
 * Groups the auth error types with a cooldown for SMS code requests: saveSentTime stores the
 * current time in AuthPreferences, getElapsedSeconds measures seconds since then, and checkLimit
 * and getRemainingTime derive the 180-second window from that figure.
 */
package ru.zenrenix.taxophone.provider.auth.core;

import io.reactivex.Single;

import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.auth.AuthPreferences;

public class AuthException {

    public static class TooFrequentAuthException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class UnauthorizedAuthException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class BlockedAuthException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class BlackListedAuthException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    // True while the last code request is less than 180 seconds old.
    public Single<Boolean> checkLimit() {
        Long time = getElapsedSeconds();
        return Single.just(time != null && time >= 0 && getElapsedSeconds() < 180);
    }

    /**
     * Formats what is left of the 180-second window as mm:ss; for example, 50 seconds elapsed
     * leaves 130, giving 02:10, and an empty string is returned when no request time is stored.
     */
    public String getRemainingTime() {
        Long timeElapsedSeconds = getElapsedSeconds();
        if (timeElapsedSeconds == null)
            return "";
        long minutes = (180 - timeElapsedSeconds) / 60;
        long seconds = (180 - timeElapsedSeconds) % 60;
        return String.format(Locale.US, "%1$02d:%2$02d", minutes, seconds);
    }

    public void saveSentTime() {
        AuthPreferences.setLastSmsRequestTime(new Date());
    }

    /**
     * Whole seconds since the stored request time, truncated by integer division, or null if none
     * was saved.
     */
    public Long getElapsedSeconds() {
        Date lastTime = AuthPreferences.getLastSmsRequestTime();
        if (lastTime == null)
            return null;

        Date now = new Date();
        long diff = now.getTime() - lastTime.getTime();
        return diff / 1000;
    }
}
