/*
 * Acts as a facade over locale storage for choosing the app language. It lists selectable
 * languages minus those excluded in config, saves a choice and reports it to the server, and
 * builds contexts localized to the saved language. Saving and default selection run on the RxJava
 * io scheduler, and their subscriptions are collected so release() can cancel pending work.
 */
package ru.zenrenix.taxophone.provider.locale;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.data.ExcludedLanguages;
import ru.zenrenix.taxophone.provider.locale.data.LocaleApi;
import ru.zenrenix.taxophone.provider.locale.data.LocaleStorage;
import ru.zenrenix.taxophone.provider.locale.data.SystemLocale;
import ru.zenrenix.taxophone.provider.locale.language.LanguageOption;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class LocaleManager {

    /**
     * Created lazily in getInstance with double-checked locking.
     */
    private static LocaleManager instance;
    private static LocaleStorage storage = new LocaleStorage();
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public static LocaleManager getInstance() {
        if (instance == null) {
            synchronized (LocaleManager.class) {
                if (instance == null) instance = new LocaleManager();
            }
        }
        return instance;
    }

    public void applyLocale(final LanguageOption localeInfo) {
        // saveLocale writes the preference and localizes before it returns the Completable, so
        // only the server call runs on the io thread. Errors are logged, not rethrown.
        Disposable disposable = storage.saveLocale(localeInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(() -> onSuccess(), throwable -> logError(throwable));
        disposables.add(disposable);
    }

    private static void onSuccess() throws Exception {}

    private List<LanguageOption> getExcludedLocales() {
        List<LanguageOption> excludedLocales = new ArrayList<>();
        String excluded = ExcludedLanguages.getExcludedLanguages();
        if (!TextUtils.isEmpty(excluded)) {
            // Splits config such as "en,ru" into lower-cased codes. Empty pieces, as in "en,,ru",
            // are skipped.
            for (String locale : excluded.split("\\,")) {
                if (!TextUtils.isEmpty(locale)) {
                    excludedLocales.add(new LanguageOption(locale.toLowerCase(), LanguageOption.LanguageKind.USUAL));
                }
            }
        }
        return excludedLocales;
    }

    public boolean isLocaleExcluded(Context context) {
        // Matching relies on LanguageOption equality, built here with the USUAL kind, the same
        // kind as the excluded entries.
        LanguageOption info = new LanguageOption(getInstance().getLanguageCode(context), LanguageOption.LanguageKind.USUAL);
        return getInstance().getExcludedLocales().contains(info);
    }

    public boolean isSupportedLanguage(String language) {
        return storage.isSupported(language);
    }

    public Single<List<LanguageOption>> loadLocales() {
        final List<LanguageOption> supportedLocales = storage.getAllLocales();
        // getAllLocales builds a new list on each call, so this removal changes no shared data. It
        // runs on the calling thread, not when the Single is subscribed.
        supportedLocales.removeAll(getExcludedLocales());
        return Single.fromCallable(() -> passThrough(supportedLocales));
    }

    private static List passThrough(List supportedLocales) throws Exception {
        return supportedLocales;
    }

    public String getLanguageCode(Context context) {
        return storage.getSavedLanguage(context);
    }

    public boolean isCurrentLocale(LanguageOption locale) {
        return storage.isCurrentLocale(locale);
    }

    public Context getLocalizedContext(Context baseContext) {
        return storage.getLocalizedContext(baseContext);
    }

    public Completable sendLocale(final LanguageOption localeInfo) {
        return LocaleApi.sendLocale(localeInfo);
    }

    public void applyDefaultLocale() {
        Disposable disposable = loadLocales()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(localeInfos -> selectDefaultLocale(localeInfos));
        disposables.add(disposable);
    }

    /**
     * Applies the first DEFAULT-kind option, if any. If the default language was excluded,
     * loadLocales has already removed it and nothing is applied.
     */
    private void selectDefaultLocale(List<LanguageOption> infos) throws Exception {
        for (LanguageOption info : infos) {
            if (info.getKind() == LanguageOption.LanguageKind.DEFAULT) {
                applyLocale(info);
                break;
            }
        }
    }

    public boolean isLanguageUnsupported() {
        String language = SystemLocale.getSystemLanguage();
        // Compares the raw system language code, so any system language outside the fixed list
        // reports true.
        return !LocaleStorage.supportedLanguages.contains(language);
    }

    public Locale getSystemLocale() {
        return TaxophoneApplication.getInstance().getResources().getConfiguration().locale;
    }

    private static void logError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    public void release() {
        // clear() disposes pending subscriptions and leaves the container usable for later calls.
        disposables.clear();
    }

    public Locale getCurrentLocale() {
        String localeCode = getLanguageCode(TaxophoneApplication.getInstance());
        // The saved code already falls back to the system language and then to the default string,
        // so the system locale is used only if that chain yields an empty code.
        if (!TextUtils.isEmpty(localeCode)) return new Locale(localeCode);
        return getSystemLocale();
    }

}
