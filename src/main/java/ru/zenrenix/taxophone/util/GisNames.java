package ru.zenrenix.taxophone.util;

import android.content.Context;
import android.text.TextUtils;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class GisNames {

	/**
	 * @param gisTransportType ключ типа транспорта
	 * @return локализованное название типа транспорта по ключу,
	 * либо null, если ключ пуст или неизвестен
	 */
	public static String getGisTransportName(String gisTransportType) {
		if (TextUtils.isEmpty(gisTransportType)) {
			return null;
		}

		String gisTransportName = null;
		Context context = TaxophoneApplication.getAppContext();
		int resourceId =
				context.getResources()
						.getIdentifier("gis_transport_" + gisTransportType, "string", context.getPackageName());
		if (resourceId != 0) {
			try {
				gisTransportName = context.getString(resourceId);
			} catch (Throwable e) {
				AppLogger.getInstance().logException(e);
			}
		}

		return gisTransportName;
	}

	/**
	 * Обрезает строку до maxLength символов и добавляет в конец многоточие.
	 */
	public static String truncateWithEllipsis(String element, int maxLength) {
		if (TextUtils.isEmpty(element) || element.length() <= maxLength) {
			return element;
		}

		String base = element.substring(0, maxLength);

		// Чистим мусор в начале и в конце строки — что бы не получилось вроде таких: "   …", ",…"
		base = base.replaceAll("^[^\\p{L}^\\p{N}]+|[^\\p{L}^\\p{N}]+$", "");
		return base + "\u2026";
	}
}
