/*
 * Connects to a mailbox over POP3 to check credentials, list the message IDs that match a read
 * status and a date range, and fetch one message by its ID. Each public operation builds JavaMail
 * properties from the connection config through getProps and opens its own session and store. It
 * then closes them through EmailUtil.close in a finally block, so no connection is kept between
 * calls. search and receive open the INBOX read-write only when attr8 is READ_WRITE, and in that
 * mode receive marks the message it fetches as deleted. Authentication errors have their server
 * text re-decoded before they are wrapped in IscBizException.
 */
package kd.isc.iscb.platform.core.connector.email;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.Pop3Operations;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Pop3ConnectionWrapper extends ConnectionWrapper implements Pop3Operations {

	private static final Log LOGGER = LogFactory.getLog(Pop3ConnectionWrapper.class);

	/**
	 * Milliseconds, used when attr1 gives no positive number of seconds.
	 */
	private static final int DEFAULT_TIMEOUT = 3000;

	private static final String PROTOCOL = "pop3";

	private static final String INBOX = "INBOX";

	public Pop3ConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		super(factory,cfg);
	}

	@Override
	public void test() {
		DynamicObject cfg = getConfig();
		Session session = EmailUtil.getSession(getProps(), cfg);
		Store store = null;
		try {
			store = session.getStore();
			store.connect();
		} catch (AuthenticationFailedException e) {
			String errMsg = decodeErrorMessage(e.getMessage());
			throw new IscBizException(String.format(ResManager.loadKDString("邮件连接失败，原因是：%1$s", "Pop3ConnectionWrapper__0", "isc-iscb-connector-email", new Object[0]), errMsg));
		} catch (MessagingException e) {
			throw new IscBizException(ResManager.loadKDString("邮件连接失败，原因是：", "Pop3ConnectionWrapper_test", "isc-iscb-connector-email", new Object[0]), e);
		} finally {
			EmailUtil.close(store, null, false);
		}
	}

	/**
	 * Turns the message's characters back into bytes as ISO-8859-1, one byte per char below 256,
	 * and decodes those bytes as GBK. If GBK is unavailable it retries with UTF-8, and on any
	 * further failure it returns the text unchanged.
	 */
	private String decodeErrorMessage(String errorMessage) {
		try {
			return new String(errorMessage.getBytes(StandardCharsets.ISO_8859_1), "GBK");
		} catch (UnsupportedEncodingException e) {
			try {
				return new String(errorMessage.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			} catch (Exception ex) {
				return errorMessage;
			}
		}
	}

	/**
	 * Returns the Message-ID header of each INBOX message that matches the terms
	 * EmailUtil.buildPop3Terms builds from status and the date bounds, in search order; the list
	 * is empty when nothing matches.
	 */
	public List<String> search(Object status, Object dateFrom, Object dateTo) {
		DynamicObject cfg = getConfig();
		Session session = EmailUtil.getSession(getProps(), cfg);
		Store store = null;
		Folder folder = null;
		try {
			store = session.getStore();
			store.connect();
			folder = store.getFolder(INBOX);
			int type;
			// Only the exact string READ_WRITE in attr8 opens the folder for writing; null or any
			// other value gives read-only.
			if ("READ_WRITE".equals(cfg.getString("attr8"))) {
				type = Folder.READ_WRITE;
			} else {
				type = Folder.READ_ONLY;
			}
			folder.open(type);
			Message[] messages = folder.search(EmailUtil.buildPop3Terms(status, dateFrom, dateTo));
			List<String> msgList = new ArrayList<>(messages.length);
			for (Message msg : messages) {
				// The cast relies on the store returning MimeMessage instances; getMessageID
				// returns null when a message has no Message-ID header, and that null is added as
				// is.
				MimeMessage mimeMsg = (MimeMessage) msg;
				msgList.add(mimeMsg.getMessageID());
			}
			return msgList;
		} catch (AuthenticationFailedException e) {
			String errMsg = decodeErrorMessage(e.getMessage());
			throw new IscBizException(String.format(ResManager.loadKDString("邮件连接失败，原因是：%1$s", "Pop3ConnectionWrapper__0", "isc-iscb-connector-email", new Object[0]), errMsg));
		} catch (MessagingException e) {
			throw new IscBizException(ResManager.loadKDString("邮件查询失败，原因是：", "Pop3ConnectionWrapper_search", "isc-iscb-connector-email", new Object[0]), e);
		} finally {
			EmailUtil.close(store, folder, false);
		}
	}

	/**
	 * Formats both dates as yyyy-MM-dd, so a null date throws from format. A boxed boolean and two
	 * Strings do not fit this signature, so the call resolves to the Object overload and does not
	 * recurse.
	 */
	@Override
	public List<String> search(boolean status, Date dateFrom, Date dateTo) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String from = sdf.format(dateFrom);
		String to = sdf.format(dateTo);
		return search(status,from,to);
	}

	/**
	 * Finds the INBOX message whose Message-ID equals msgID and returns the map
	 * EmailUtil.parsePop3Message builds from it, passing attr5 as the second argument. Returns
	 * null when nothing matches, and reads only the first match.
	 */
	public Map<String, Object> receive(final String msgID) {
		DynamicObject cfg = getConfig();
		Session session = EmailUtil.getSession(getProps(), cfg);
		Store store = null;
		Folder folder = null;
		boolean isDelMsg = false;
		try {
			store = session.getStore();
			store.connect();
			folder = store.getFolder(INBOX);
			int type;
			if ("READ_WRITE".equals(cfg.getString("attr8"))) {
				type = Folder.READ_WRITE;
			} else {
				type = Folder.READ_ONLY;
			}
			folder.open(type);
			// A header read failure is logged and counts as no match, so one unreadable message
			// does not abort the search.
			SearchTerm searchTerm = new SearchTerm() {
				public boolean match(Message msg) {
					try {
						MimeMessage mimeMsg = (MimeMessage) msg;
						return msgID.equals(mimeMsg.getMessageID());
					} catch (MessagingException e) {
						LOGGER.error("kd.isc.iscb.platform.core.connector.email.Pop3ConnectionWrapper.receive", e);
						return false;
					}
				}
			};
			Message[] messages = folder.search(searchTerm);
			if (messages.length == 0) {
				return null;
			}
			Message message = messages[0];
			// In read-write mode the message is flagged deleted before parsing, and isDelMsg tells
			// EmailUtil.close that a deletion is pending.
			if (type == Folder.READ_WRITE) {
				message.setFlag(Flags.Flag.DELETED, true);
				isDelMsg = true;
			}
			return EmailUtil.parsePop3Message(message, cfg.getString("attr5"));
		} catch (AuthenticationFailedException e) {
			String errMsg = decodeErrorMessage(e.getMessage());
			throw new IscBizException(String.format(ResManager.loadKDString("邮件连接失败，原因是：%1$s", "Pop3ConnectionWrapper__0", "isc-iscb-connector-email", new Object[0]), errMsg));
		} catch (MessagingException | IOException e) {
			// A mail or parse failure clears the flag, so close is told that no deletion is
			// pending.
			isDelMsg = false;
			throw new IscBizException(ResManager.loadKDString("邮件接收失败，原因是：", "Pop3ConnectionWrapper_receive", "isc-iscb-connector-email", new Object[0]), e);
		} finally {
			EmailUtil.close(store, folder, isDelMsg);
		}
	}

	private Properties getProps() {
		DynamicObject cfg = getConfig();
		// attr1 is in seconds: 5 gives 5000 ms, while 0 or a negative value gives DEFAULT_TIMEOUT.
		// The same value serves as both the connect timeout and the read timeout.
		int timeout = D.i(cfg.get("attr1")) <= 0 ? DEFAULT_TIMEOUT : D.i(cfg.get("attr1")) * 1000;
		Properties props = new Properties();
		props.setProperty("mail.store.protocol", PROTOCOL);
		props.setProperty("mail.pop3.host", D.s(cfg.get("server_ip")));
		props.setProperty("mail.pop3.port", D.s(cfg.get("server_port")));
		props.setProperty("mail.pop3.connectiontimeout", D.s(timeout));
		props.setProperty("mail.pop3.timeout", D.s(timeout));
		// A true attr2 switches the POP3 connection to SSL from the start.
		if (D.x(cfg.get("attr2"))) {
			props.setProperty("mail.pop3.ssl.enable", "true");
		}
		return props;
	}
}
