package ru.zenrenix.taxophone.provider.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.provider.locale.language.LanguageOption;

@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {

    @Test
    public void appliedLanguageIsLoadedBackAndLocalizesTheContext() {
        Context context = RuntimeEnvironment.getApplication();
        LocaleManager manager = LocaleManager.getInstance();
        LanguageOption english = new LanguageOption("en", LanguageOption.LanguageKind.USUAL);

        manager.applyLocale(english);

        assertEquals("en", manager.getLanguageCode(context));
        assertTrue(manager.isCurrentLocale(english));
        assertFalse(manager.isCurrentLocale(new LanguageOption("ru", LanguageOption.LanguageKind.DEFAULT)));
        assertEquals("en", manager.getLocalizedContext(context).getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void languageListStartsWithSystemAndDefaultEntries() {
        List<LanguageOption> locales = LocaleManager.getInstance().loadLocales().blockingGet();

        assertEquals(LanguageOption.LanguageKind.SYSTEM, locales.get(0).getKind());
        assertEquals(LanguageOption.LanguageKind.DEFAULT, locales.get(1).getKind());
        assertEquals("ru", locales.get(1).getLanguage());
        assertTrue(locales.contains(new LanguageOption("kk", LanguageOption.LanguageKind.USUAL)));
    }
}
