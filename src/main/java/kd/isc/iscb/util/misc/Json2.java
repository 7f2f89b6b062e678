/*
 * Turns a value into text.
 */
package kd.isc.iscb.util.misc;

import com.fasterxml.jackson.core.JsonProcessingException;

import kd.isc.iscb.util.except.IscBizException;

public class Json2 {

	/**
	 * A String as it is, any other value as JSON text.
	 */
	public static String toString(Object value) {
		// A String is returned unquoted, so "a" stays a instead of "\"a\"".
		if (value instanceof String) {
			return (String) value;
		}
		try {
			// Jackson writes null as the text "null".
			return Json.MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IscBizException(e);
		}
	}
}
