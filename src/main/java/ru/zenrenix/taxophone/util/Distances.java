/*
 * Static helpers that measure straight-line distance between two coordinate pairs with the Android
 * Location API and turn distance numbers into display text. Formatting follows OrderSettings: a
 * configured format pattern wins over a one-decimal fallback, and the unit label is picked from
 * the kilometre or mile string resource.
 */
package ru.zenrenix.taxophone.util;

import android.location.Location;

import java.text.DecimalFormat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderSettings;

public class Distances {

	public static double distanceBetween(double latStart, double lonStart, double latEnd, double lonEnd) {
		try {
			float[] results = new float[3];
			Location.distanceBetween(latStart, lonStart, latEnd, lonEnd, results);
			// Location.distanceBetween writes the distance in metres into results[0]; the bearing
			// slots are ignored. Any exception is logged and 0 is returned instead.
			return results[0];
		} catch (Exception e) {
			AppLogger.getInstance().logException(e);
		}

		return 0;
	}

	public static String formatDistance(double distance) {
		String formatString = OrderSettings.getDistanceFormat();
		if (formatString != null) {
			return String.format(formatString, distance);
		}

		// The fallback keeps at most one decimal, with the separator taken from the default
		// locale: 2.46 gives "2.5" and 3.0 gives "3".
		return new DecimalFormat("0.#").format(distance);
	}

	public static String formatDistanceString(String distance) {
		double doubleDistance;
		try {
			doubleDistance = Double.valueOf(distance);
		} catch (NumberFormatException | NullPointerException e) {
			// Null or unparsable text yields the literal "0.0", which skips any configured format.
			return "0.0";
		}

		return formatDistance(doubleDistance);
	}

	public static String toKilometersString(double dist) {
		try {
			// Converts metres to kilometres as raw double text, so 1500 gives "1.5".
			return String.valueOf(dist / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String distanceWithUnit(String distance) {
		if (OrderSettings.useMilesAndFeet()) {
			return TaxophoneApplication.getAppContext().getString(R.string.distance_ml, distance);
		} else {
			return TaxophoneApplication.getAppContext().getString(R.string.distance_km, distance);
		}
	}

	public static String formatDecimal(double length) {
		return new DecimalFormat("0.#").format(length);
	}

	public static String capitalize(String s) {
		// Needs a non-empty string; only the first character is upper-cased.
		return s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
	}
}
