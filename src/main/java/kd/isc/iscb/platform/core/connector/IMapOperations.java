/*
 * Holds the two searches and the receive that EmailExample reaches through a cast for IMAP; the
 * Object search takes command-line text.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Mail operations of the IMAP connector.
 */
public interface IMapOperations {

	/**
	 * Message-IDs of the mail with the read flag status (empty for any), received from dateFrom
	 * to dateTo (yyyy-MM-dd; dateTo empty for now).
	 */
	List<String> search(Object status, Object dateFrom, Object dateTo);

	/**
	 * Typed search: the read flag as a boolean and the range as Date values, as the tests call it
	 * with parsed days.
	 */
	List<String> search(boolean status, Date dateFrom, Date dateTo);

	/**
	 * The mail with that Message-ID as a map, null when there is none.
	 */
	Map<String, Object> receive(String messageID);
}
