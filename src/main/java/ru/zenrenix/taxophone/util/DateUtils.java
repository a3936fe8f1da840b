/*
 * Converts between Date or Calendar values and the strings the app shows or exchanges: the compact
 * yyyyMMddHHmmss timestamp, localized order and tech-work texts, and ISO 8601 strings with a
 * numeric offset. Order texts go through getOrderDate, which parses the order's arrival time as a
 * compact timestamp and shifts it with TimeZoneManager before formatting. Display templates come
 * from string resources through the application context. Compact parsing returns the current time
 * on failure, so a bad string and "now" look the same to callers.
 */
package ru.zenrenix.taxophone.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;

public class DateUtils {

	/**
	 * Output matches the pattern read by parseTimestamp and parseCompactDate; Locale.US keeps the
	 * digits ASCII whatever the device locale is.
	 */
	public static String formatCompact(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyyMMddHHmmss",
				Locale.US);
		return format.format(date);
	}

	/**
	 * Форматирует дату и время техработ; при needShowDuration добавляет длительность в минутах.
	 * Если preOrderedDate = null, использует текущую дату
	 */
	public static String formatTechWorkTime(Date preOrderedDate, int durationInMinutes, boolean needShowDuration) {
		Date date = preOrderedDate != null ? preOrderedDate : new Date();

		String template = TaxophoneApplication.getAppContext().getResources().getString(
				R.string.special_transport_create_order_tech_work_time);
		// The duration template replaces the base one and takes a third argument, so each
		// String.format call below must match the template chosen here.
		if (needShowDuration) {
			template = TaxophoneApplication.getAppContext().getResources().getString(
					R.string.special_transport_create_order_tech_work_time_duration);
		}
		Locale locale = LocaleManager.getInstance().getCurrentLocale();
		String datePart = new SimpleDateFormat("dd.MM.yyyy", locale).format(date);
		String timePart = new SimpleDateFormat("HH:mm", locale).format(date);
		if (needShowDuration) {
			return String.format(template, datePart, timePart, durationInMinutes);
		} else {
			return String.format(template, datePart, timePart);
		}
	}

	public static String formatOrderTimeWithZone(Order order) {
		Date orderDate = getOrderDate(order);
		if (orderDate != null) {
			return formatPriorOrderTimePrefix(orderDate)
					+ " (" + TaxophoneApplication.getAppContext().getString(R.string.taxi_time_zone_msg) + ")";
		}
		return null;
	}

	/**
	 * Converts "now" with TimeZoneManager's local conversion, then steps back 90 seconds, e.g.
	 * local 12:00:00 gives 11:58:30, which leaves a margin when order times are compared against
	 * it.
	 */
	public static Date getEarliestOrderTime() {
		Date now = new Date();
		now = TimeZoneManager.getInstance().toLocalTime(now);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		calendar.add(Calendar.SECOND, -90);
		return calendar.getTime();
	}

	/**
	 * @param ts метка date/time в формате yyyyMMddHHmmss
	 * @return ts в виде объекта {@link Date}
	 */
	public static Date parseTimestamp(String ts) {
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyyMMddHHmmss",
				Locale.US);
		// On a ParseException the error is logged and the current time is returned instead of
		// null.
		try {
			return format.parse(ts);
		} catch (ParseException e) {
			AppLogger.getInstance().logException(e);
			return new Date();
		}
	}

	/**
	 * Проверка вхождения в диапазон дат
	 *
	 * @param origin Дата проверки
	 * @param begin  Начало периода
	 * @param end    Конец периода
	 */
	public static boolean isWithin(Date origin, Date begin, Date end) {
		// Both bounds are exclusive, so an origin equal to begin or end gives false; a null end
		// makes the period open-ended.
		if (origin == null || begin == null) {
			return false;
		} else if (end == null) {
			return origin.after(begin);
		}
		return origin.after(begin) && origin.before(end);
	}

	/**
	 * @param date дата для форматирования
	 * @return Если date = null использует текущую дату
	 */
	public static String formatDateTime(Date date) {
		Locale locale = LocaleManager.getInstance().getCurrentLocale();
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy/HH:mm", locale);
		if (date != null) {
			return format.format(date);
		} else {
			return format.format(new Date());
		}
	}

	/**
	 * Форматировать время и дату заказа
	 */
	public static String formatOrderDateTime(Order order) {
		Date orderDate = getOrderDate(order);
		if (orderDate != null) {
			// Uses the device's date and time format settings rather than the app locale, joining
			// the two parts with a comma and a line break.
			return DateFormat.getDateFormat(TaxophoneApplication.getAppContext()).format(orderDate)
					+ ", \n" + DateFormat.getTimeFormat(TaxophoneApplication.getAppContext()).format(orderDate);
		}
		return null;
	}

	/**
	 * Разобрать строку времени в формате {@link #formatCompact(Date)} в объект.
	 *
	 * @param simpleTimeString строка для разбора
	 * @return полученная дата, или текущая дата при ошибке разбора
	 */
	public static Date parseCompactDate(String simpleTimeString) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss",
				Locale.US);

		try {
			return dateFormat.parse(simpleTimeString);
		} catch (ParseException e) {
			AppLogger.getInstance().logException(e);
			return new Date();
		}
	}

	public static String formatTechWorkMessage(String techAssignMessage) {
		if (!TextUtils.isEmpty(techAssignMessage)) {
			return String.format(TaxophoneApplication.getAppContext().getResources().getString(
					R.string.special_transport_create_order_tech_work_time_msg), techAssignMessage);
		} else {
			return "";
		}
	}

	/**
	 * The formats below use the default locale, which is why the lint warning is suppressed; the
	 * prefix template takes the date first, then the time.
	 */
	@SuppressLint("SimpleDateFormat")
	private static String formatPriorOrderTimePrefix(Date orderDate) {
		String datePart = new SimpleDateFormat("dd.MM.yy").format(orderDate);
		String timePart = new SimpleDateFormat("HH:mm").format(orderDate);
		return String.format(TaxophoneApplication.getAppContext().getString(R.string.prior_order_time_prefix), datePart, timePart);
	}

	private static Date getOrderDate(Order order) {
		if (order == null) {
			return null;
		}
		// The arrival time is read as a compact timestamp; an unparseable value becomes the
		// current time before the order's offset is applied.
		Date date = DateUtils.parseTimestamp(order.getArrivalTime());
		return TimeZoneManager.getInstance().toCalendarWithOffset(date, order);
	}

	/**
	 * Считывает ISO 8601 из строки и записывает в календарь.
	 * Зона не учитывается. То есть возвращает время "как есть"
	 */
	public static Calendar parseIsoCalendar(String isoString) {
		Calendar calendar = Calendar.getInstance();
		if (TextUtils.isEmpty(isoString)) {
			return calendar; // текущее
		}

		// Needs seconds and an explicit ±hh:mm offset; a "Z" suffix or fractional seconds do not
		// match, and the calendar then stays at the current time. Only fields up to seconds are
		// set, so MILLISECOND keeps its value from Calendar.getInstance().
		Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})([+-])(\\d{2}):(\\d{2})$");
		Matcher matcher = pattern.matcher(isoString);
		if (matcher.matches() && matcher.groupCount() == 9) {
			calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
			// Calendar months are zero-based, so "03" becomes 2.
			calendar.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
			calendar.set(Calendar.DATE, Integer.parseInt(matcher.group(3)));
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
			calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
		}

		return calendar;
	}

	public static TimeZoneInfo parseTimeZoneOffset(String isoString) {
		String operation = null;
		int minutes = 0;

		// On a mismatch, operation stays null and minutes stays 0, giving a zero offset.
		Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})([+-])(\\d{2}):(\\d{2})$");
		Matcher matcher = pattern.matcher(isoString);
		if (matcher.matches() && matcher.groupCount() == 9) {
			operation = matcher.group(7);
			int hours = Integer.parseInt(matcher.group(8));
			minutes = Integer.parseInt(matcher.group(9));
			// Hours and minutes are summed first and the sign applied afterwards, e.g. "+05:30"
			// gives 330 and "-03:00" gives -180.
			minutes += hours * 60;
		}

		if (TextUtils.equals(operation, "-")) {
			minutes *= -1;
		}

		return new TimeZoneInfo(minutes);
	}
}
