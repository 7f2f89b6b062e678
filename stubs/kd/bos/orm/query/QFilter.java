/*
 * Stand-in for the host platform's query filter: a property compared with a value.
 */
package kd.bos.orm.query;

public class QFilter {

	private final String property;

	private final String compare;

	private final Object value;

	public QFilter(String property, String compare, Object value) {
		this.property = property;
		this.compare = compare;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return compare;
	}

	public Object getValue() {
		return value;
	}
}
