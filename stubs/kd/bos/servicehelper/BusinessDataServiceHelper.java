/*
 * Stand-in for the host platform's business data service: records kept in memory by entity.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	private static final Map<String, List<DynamicObject>> RECORDS = new ConcurrentHashMap<>();

	/**
	 * Puts a record of the entity into the store.
	 */
	public static void save(String entityName, DynamicObject record) {
		RECORDS.computeIfAbsent(entityName, k -> new ArrayList<>()).add(record);
	}

	/**
	 * The first record of the entity whose properties equal the values of the "=" filters, null
	 * when none does.
	 */
	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		for (DynamicObject record : RECORDS.getOrDefault(entityName, new ArrayList<>())) {
			boolean matches = true;
			for (QFilter filter : filters) {
				if ("=".equals(filter.getCP()) && !Objects.equals(record.get(filter.getProperty()), filter.getValue())) {
					matches = false;
				}
			}
			if (matches) {
				return record;
			}
		}
		return null;
	}
}
