/*
 * Parses JSON text with a shared Jackson mapper, which Json2 also reuses for writing.
 */
package kd.isc.iscb.util.misc;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.isc.iscb.util.except.IscBizException;

public class Json {

	/**
	 * Kept package-private so that Json2 writes with the same mapper.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * JSON text to maps, lists and plain values; blank text gives null.
	 */
	public static Object toObject(String json) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			// With Object.class, Jackson gives LinkedHashMap for objects and ArrayList for arrays.
			return MAPPER.readValue(json, Object.class);
		} catch (IOException e) {
			// Parse errors are rethrown unchecked, carrying Jackson's message.
			throw new IscBizException(e);
		}
	}
}
