/*
 * Date formatting and parsing by pattern.
 */
package kd.fi.aef.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	/** null for a null date. */
	public static String format(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/** null for a blank text. */
	public static Date parse(String text, String pattern) {
		try {
			return text == null || text.trim().isEmpty() ? null : new SimpleDateFormat(pattern).parse(text.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}
}
