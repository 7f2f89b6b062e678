package kd.isc.iscb.platform.core.connector;

/**
 * Creates the connections of a connector; the mail wrappers only hand it on.
 */
public class ConnectionFactory {
}
