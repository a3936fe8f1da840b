/*
 * Holds the fixed list of supported language codes and the user's choice, which is stored as a
 * code or as "system" under one preference key. Reading the choice falls back from the saved code
 * to the device language, and then to the default-locale string resource if the device language is
 * unsupported. Localizing builds a configuration context for that language and also replaces the
 * JVM default Locale. Saving writes the preference, applies the locale at once, and returns a
 * Completable that reports the choice to the server when subscribed.
 */
package ru.zenrenix.taxophone.provider.locale.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.language.LanguageComparator;
import ru.zenrenix.taxophone.provider.locale.language.LanguageOption;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class LocaleStorage {

    /**
     * The list is unmodifiable, and its order does not matter because getAllLocales sorts the
     * options.
     */
    public static final List<String> supportedLanguages = Collections.unmodifiableList(Arrays.asList(
            "ar", "az", "de", "en",
            "fr", "hy", "kk", "ky",
            "lt", "ru", "sr", "tg",
            "tr", "tt", "uk", "uz",
            "ka"));

    public Completable saveLocale(final LanguageOption localeInfo) {
        String locale = localeInfo.getLanguage();
        PreferencesStore.putStringPref("SelectedLanguageCode",
                localeInfo.getKind().equals(LanguageOption.LanguageKind.SYSTEM) ?
                        "system" :
                        locale);

        Context context = TaxophoneApplication.getInstance();
        // Called for its side effect of setting the default Locale; the returned context is
        // discarded.
        getLocalizedContext(context);

        return LocaleApi.sendLocale(localeInfo)
                .doOnError((Consumer<Throwable>) throwable -> logError(throwable))
                .doOnComplete(() -> logSend());
    }

    private void logSend() throws Exception {
        AppLogger.getInstance().logMessage(getClass(), "Send locale options success");
    }

    private Context createContext(Context baseContext, String locale) {
        return createLocalizedContext(baseContext, locale);
    }

    private static Context createLocalizedContext(Context context, String locale) {
        Locale sysLocale = new Locale(locale);

        // Sets the process-wide default Locale, which also affects formatting outside this
        // context.
        Locale.setDefault(sysLocale);

        Resources res = context.getResources();
        // Copies the configuration so the base context's resources are left unmodified.
        Configuration config = new Configuration(res.getConfiguration());

        config.setLocale(sysLocale);
        return context.createConfigurationContext(config);
    }

    public String getSavedLanguage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = prefs.getString("SelectedLanguageCode", "");

        // Both empty and "system" resolve to the device language. An unsupported device language
        // such as "ja" falls back to R.string.defaultLocale. Any other stored code is returned as
        // it is.
        if (lang != null && ("system".equals(lang) || lang.equals(""))) {
            lang = SystemLocale.getSystemLanguage();
            if (!supportedLanguages.contains(lang)) {
                lang = context.getString(R.string.defaultLocale);
            }
        }
        return lang;
    }

    public List<LanguageOption> getAllLocales() {
        List<LanguageOption> supportedLocales = new ArrayList<>();
        for (String item : supportedLanguages) {
            supportedLocales.add(makeLocaleInfo(item));
        }
        // If the device language is "ru", then "ru" appears twice: once as a usual or default
        // entry and once as SYSTEM. Ordering is left to LanguageComparator.
        supportedLocales.add(getSystemLocaleInfo());
        Collections.sort(supportedLocales, new LanguageComparator());
        return supportedLocales;
    }

    private static void logError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    public boolean isSupported(String languageCode) {
        if (!TextUtils.isEmpty(languageCode)) {
            return supportedLanguages.contains(languageCode);
        }
        return false;
    }

    public Context getLocalizedContext(Context baseContext) {
        String language = getSavedLanguage(baseContext);
        return createContext(baseContext, language);
    }

    public boolean isCurrentLocale(LanguageOption locale) {
        LanguageOption savedLocale = getSavedLocale();
        boolean equals = false;
        if (savedLocale != null) {
            if (!savedLocale.getKind().equals(LanguageOption.LanguageKind.SYSTEM)
                    && !locale.getKind().equals(LanguageOption.LanguageKind.SYSTEM)) {
                // Two non-system options match by code alone, whether DEFAULT or USUAL.
                equals = savedLocale.getLanguage().equals(locale.getLanguage());
            } else {
                // A SYSTEM option matches only a saved SYSTEM choice, never a saved explicit code
                // that equals the device language.
                if (savedLocale.getKind().equals(LanguageOption.LanguageKind.SYSTEM)
                        && locale.getKind().equals(LanguageOption.LanguageKind.SYSTEM)) {
                    equals = true;
                }
            }
        }
        return equals;
    }

    private LanguageOption getSavedLocale() {
        String language = PreferencesStore.getStringPref("SelectedLanguageCode");
        LanguageOption info;
        // Unlike getSavedLanguage, no fallback to the default resource is applied, so an
        // unsupported device language still yields a SYSTEM option.
        if (TextUtils.isEmpty(language) || "system".equals(language)) {
            info = getSystemLocaleInfo();
        } else {
            info = makeLocaleInfo(language);
        }
        return info;
    }

    private LanguageOption makeLocaleInfo(String languageCode) {
        LanguageOption.LanguageKind type;
        if (TextUtils.isEmpty(languageCode)) {
            // Never reached from getAllLocales or getSavedLocale, because both pass non-empty
            // codes.
            return null;
        }
        type = getLocaleType(languageCode);

        LanguageOption info = new LanguageOption(languageCode, type);
        return info;
    }

    private LanguageOption.LanguageKind getLocaleType(final String locale) {
        // The code that matches R.string.defaultLocale becomes DEFAULT, and LocaleManager picks
        // that kind in applyDefaultLocale.
        if (locale.equals(getDefaultLanguage())) {
            return LanguageOption.LanguageKind.DEFAULT;
        } else {
            return LanguageOption.LanguageKind.USUAL;
        }
    }

    private LanguageOption getSystemLocaleInfo() {
        String language = getSystemLanguage();
        return new LanguageOption(language, LanguageOption.LanguageKind.SYSTEM);
    }

    private String getDefaultLanguage() {
        return TaxophoneApplication.getInstance().getApplicationContext().getString(R.string.defaultLocale);
    }

    private String getSystemLanguage() {
        return SystemLocale.getSystemLanguage();
    }

}
