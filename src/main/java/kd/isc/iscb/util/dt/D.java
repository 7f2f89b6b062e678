/*
 * Loose converters: l handles numbers and numeric text, i narrows its result, and x reads
 * booleans, with null always giving 0 or false.
 */
package kd.isc.iscb.util.dt;

/**
 * Loose conversions of configuration and message values.
 */
public class D {

	/**
	 * The text of the value, null for null.
	 */
	public static String s(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * The value as an int, 0 for null or blank.
	 */
	public static int i(Object value) {
		// The cast narrows without a check, so a long outside the int range wraps instead of
		// failing.
		return (int) l(value);
	}

	/**
	 * The value as a long, 0 for null or blank.
	 */
	public static long l(Object value) {
		if (value instanceof Number) {
			// A Double such as 1.9 is truncated to 1.
			return ((Number) value).longValue();
		}
		String text = s(value);
		// The text is trimmed, so " 12 " gives 12, and text such as "1.5" throws
		// NumberFormatException.
		return text == null || text.trim().isEmpty() ? 0 : Long.parseLong(text.trim());
	}

	/**
	 * A Boolean as it is, the text "true" as true, anything else, null included, as false.
	 */
	public static boolean x(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Boolean.parseBoolean ignores case, so "TRUE" is true and "yes" is false.
		return Boolean.parseBoolean(s(value));
	}
}
