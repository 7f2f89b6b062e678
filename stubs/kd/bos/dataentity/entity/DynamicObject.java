/*
 * Stand-in for the host platform's data entity: a bag of named properties.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

	private final Map<String, Object> properties = new HashMap<>();

	public Object get(String name) {
		return properties.get(name);
	}

	public String getString(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) properties.get(name);
	}

	public Object getPkValue() {
		return properties.get("id");
	}

	public void set(String name, Object value) {
		properties.put(name, value);
	}
}
