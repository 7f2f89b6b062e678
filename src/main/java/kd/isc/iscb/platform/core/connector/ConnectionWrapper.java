/*
 * Base class of the mail wrappers; it keeps the configuration for subclasses to read through
 * getConfig. The factory argument is accepted but not stored.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A connection of a connector, made from its configuration.
 */
public abstract class ConnectionWrapper {

	private final DynamicObject cfg;

	public ConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	/**
	 * Connects once with the configuration, throwing IscBizException when that fails.
	 */
	public abstract void test();
}
