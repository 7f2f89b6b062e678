/*
 * Checks only for null or length zero, so " " counts as not empty.
 */
package kd.isc.iscb.util.misc;

public class StringUtil {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
