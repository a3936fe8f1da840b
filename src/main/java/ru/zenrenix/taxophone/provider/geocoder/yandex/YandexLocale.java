/*
 * Maps the app's current language to a locale string for geocoder requests, falling back to
 * English.
 */
package ru.zenrenix.taxophone.provider.geocoder.yandex;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;

//поддерживаемые языки геокодера
public class YandexLocale
{
	/**
	 * Read-only table from two-letter language codes to geocoder locales; only these five
	 * languages are recognised.
	 */
	private static final Map<String, String> localeCodes = Collections.unmodifiableMap(
			new HashMap<String, String>()
			{
				{
					put("ru", "ru_RU");
					put("uk", "uk_UA");
					put("be", "be_BY");
					put("tr", "tr_TR");
					put("en", "en_US");
				}
			}
	);

	//выполнить преобразование языка приложения в язык запроса к геокодеру
	public static String toYandexLocale(Locale aLocale)
	{
		// Stays null when the driver's license is not valid, so callers get no locale in that
		// case.
		String yandexLocale = null;

		DriverSession driverSession = DriverSession.getInstance();
		boolean isLicenseValid = driverSession.isLicenseValid();
		if (isLicenseValid)
		{
			String defaultLocale = localeCodes.get("en");

			// The passed locale only decides whether to look up a language; the code actually used
			// comes from LocaleManager, so a language such as "de" that is absent from the table
			// yields "en_US".
			if (aLocale != null)
			{
				Context context = TaxophoneApplication.getAppContext();
				String languageCode = LocaleManager.getInstance().getLanguageCode(context);
				yandexLocale = localeCodes.get(languageCode);

				if (yandexLocale == null)
					yandexLocale = defaultLocale;
			}
			else
				yandexLocale = defaultLocale;
		}

		return yandexLocale;
	}
}
