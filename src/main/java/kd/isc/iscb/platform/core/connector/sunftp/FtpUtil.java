/*
 * Converts a megabyte limit to bytes: "1" gives 1048576, while blank text, 0 or a negative value
 * gives Long.MAX_VALUE; text that is not numeric throws NumberFormatException from D.l.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import kd.isc.iscb.util.dt.D;

public class FtpUtil {

	/**
	 * The configured file size limit, a whole number of megabytes, in bytes; blank or 0 sets no
	 * limit.
	 */
	public static long getMaxFileSize(String maxSize) {
		long megabytes = D.l(maxSize);
		return megabytes <= 0 ? Long.MAX_VALUE : megabytes * 1024 * 1024;
	}
}
