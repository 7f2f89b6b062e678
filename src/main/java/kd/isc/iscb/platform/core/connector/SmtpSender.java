/*
 * Declares the two send forms, one taking maps and one taking separate texts.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

/**
 * Sends mail through the SMTP connector.
 */
public interface SmtpSender {

	/**
	 * toEmailMap holds to, cc, subject and content; billMap the bill whose attachment URLs go
	 * into the mail (entityName, id, attField, attPanel), empty for none.
	 */
	boolean send(Map<String, Object> toEmailMap, Map<String, String> billMap);

	/**
	 * A null billInfo adds no attachment parts; the tests show an empty "to" failing with
	 * IscBizException.
	 */
	boolean send(String to, String cc, String subject, String content, BillInfo billInfo) throws IscBizException;
}
