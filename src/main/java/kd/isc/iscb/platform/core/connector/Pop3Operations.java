package kd.isc.iscb.platform.core.connector;

import java.util.Date;
import java.util.List;

/**
 * Mail operations of the POP3 connector.
 */
public interface Pop3Operations {

	/**
	 * Message-IDs of the mail sent from dateFrom to dateTo.
	 */
	List<String> search(boolean status, Date dateFrom, Date dateTo);
}
