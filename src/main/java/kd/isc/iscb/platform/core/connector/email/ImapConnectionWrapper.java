/*
 * IMAP connector that tests connectivity, lists INBOX Message-IDs within a date range, and fetches
 * one message by its ID as a parsed map. Each operation builds a fresh Session from the connection
 * config through getProps and EmailUtil.getSession, and it connects on every call. It always
 * releases the store and folder in a finally block through EmailUtil.close, without expunging.
 * search and receive share the same setup: an ID command from the attr9 JSON, an ID of "ISC" sent
 * for each folder, then INBOX opened read-write only when attr8 is READ_WRITE.
 */
package kd.isc.iscb.platform.core.connector.email;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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
import kd.isc.iscb.platform.core.connector.IMapOperations;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class ImapConnectionWrapper extends ConnectionWrapper implements IMapOperations {

    private static final Log LOGGER = LogFactory.getLog(ImapConnectionWrapper.class);
    private static final String PROTOCOL = "imap";
    /**
     * Used for both the connect and the read timeout when attr1 is zero or negative.
     */
    private static final int DEFAULT_TIMEOUT = 3000; // 默认超时时间为3000毫秒
    private static final String INBOX = "INBOX";
    
    public ImapConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
    }

    @Override
    public void test() {
        DynamicObject cfg = getConfig();
        Session session = EmailUtil.getSession(getProps(), cfg);
        Store store = null;
        try {
            store = session.getStore();
            // Only opens and closes a connection to prove the settings and credentials; no folder
            // is opened.
            store.connect();
        } catch (MessagingException e) {
            throw new IscBizException(ResManager.loadKDString("邮件连接失败，原因是：", "ImapConnectionWrapper_test", "isc-iscb-connector-email", new Object[0]), e);
        } finally {
        	EmailUtil.close(store, null, false);
        }
    }

	@Override
	public List<String> search(Object status, Object dateFrom, Object dateTo) {
		DynamicObject cfg = getConfig();
		Session session = EmailUtil.getSession(getProps(), cfg);
		Store store = null;
		Folder folder = null;
		try {
			store = session.getStore();
			store.connect();
			Map<String, String> extMap = getExtMap(cfg);
			// The attr9 JSON is sent as IMAP ID parameters before any folder work; getExtMap
			// returns an empty map, not null, when the attr9 string is null.
			if(extMap!=null) ((IMAPStore)store).id(extMap);
			setImapClientId(store);
			folder = store.getFolder(INBOX);
			// Read-only is the default; read-write is needed for receive to set the SEEN flag.
			int type = "READ_WRITE".equals(cfg.getString("attr8")) ? Folder.READ_WRITE : Folder.READ_ONLY;
			folder.open(type);
			Message[] messages = folder.search(EmailUtil.buildImapTerms(status, dateFrom, dateTo));

			// Only Message-IDs are returned; receive later looks each message up again by that ID
			// over a new connection.
			List<String> msgList = new ArrayList<>(messages.length);
			for (Message msg : messages) {
				MimeMessage mimeMsg = (MimeMessage) msg;
				msgList.add(mimeMsg.getMessageID());
			}
			return msgList;
		} catch (MessagingException e) {
			throw new IscBizException(ResManager.loadKDString("邮件查询失败，原因是：", "ImapConnectionWrapper_search", "isc-iscb-connector-email", new Object[0]), e);
		} finally {
			EmailUtil.close(store, folder, false);			
		}
	}
	
	@Override
	public List<String> search(boolean status, Date dateFrom, Date dateTo) {
		// The dates are reduced to yyyy-MM-dd strings, and the Object overload parses them back to
		// midnight; the boolean status is passed as its boxed value.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String from = sdf.format(dateFrom);
		String to = sdf.format(dateTo);
		
		return search(status, from, to);
	}
	
	@Override
	public Map<String, Object> receive(String msgID) {
		DynamicObject cfg = getConfig();
		Session session = EmailUtil.getSession(getProps(), cfg);
		Store store = null;
		Folder folder = null;
		try {
			store = session.getStore();
			store.connect();
			Map<String, String> extMap = getExtMap(cfg);
			if(extMap!=null) ((IMAPStore)store).id(extMap);
			setImapClientId(store);
			folder = store.getFolder(INBOX);
			int type = "READ_WRITE".equals(cfg.getString("attr8")) ? Folder.READ_WRITE : Folder.READ_ONLY;
			folder.open(type);
			// This custom term has no IMAP search key, so matching runs on the client and reads
			// each INBOX message's Message-ID. A header read error counts as no match.
			SearchTerm searchTerm = new SearchTerm() {
				public boolean match(Message msg) {
					try {
						MimeMessage mimeMsg = (MimeMessage) msg;	
						return msgID.equals(mimeMsg.getMessageID());
					} catch (MessagingException e) {
						LOGGER.error("kd.isc.iscb.platform.core.connector.email.ImapConnectionWrapper.receive", e);
						return false;
					}
				}
			};
			Message[] messages = folder.search(searchTerm);
			// An unknown ID yields null instead of an error; if several messages share the ID,
			// only the first is used.
			if (messages.length == 0) {
				return null;
			}
			Message message = messages[0];
			// In read-only mode the message is left unread.
			if (type == Folder.READ_WRITE) { // 设置已读标志
				message.setFlag(Flags.Flag.SEEN, true);
			}
			// attr5 is the configured attachment size limit passed to the parser.
			return EmailUtil.parseImapMessage(message, cfg.getString("attr5"));
		} catch (MessagingException | IOException e) {
			throw new IscBizException(ResManager.loadKDString("邮件接收失败，原因是：", "ImapConnectionWrapper_receive", "isc-iscb-connector-email", new Object[0]), e);
		} finally {
			EmailUtil.close(store, folder, false);			
		}
	}
	
	/**
	 * 对每个IMAP文件夹发送“id（Identification of Client）”命令，向服务器声明客户端标识；
	 * 单个文件夹失败时只记录警告并继续处理其他文件夹。
	 */
	private static void setImapClientId(Store store) throws MessagingException {
		// list("*") matches folders at every level, and only IMAPFolder instances get the ID
		// command.
		Folder defaultFolder = store.getDefaultFolder();
		Folder[] folders = defaultFolder.list("*");
		for (Folder f : folders) {
			if (f instanceof IMAPFolder) {
				IMAPFolder imapFolder = (IMAPFolder) f;
				try {
					imapFolder.doCommand(protocol -> {
						protocol.id("ISC");
						return null;
					});
				} catch (Exception e) {
					String tips = String.format(ResManager.loadKDString("为文件夹%1$s设置客户端标识失败，将继续处理其他文件夹。失败原因：%2$s", "ImapConnectionWrapper_0", "isc-iscb-connector-email", new Object[0]), imapFolder.getName(), e.getMessage());
					LOGGER.warn(tips);
				}
			}
		}
	}
	
	private Map<String, String> getExtMap(DynamicObject cfg) {
		String json = D.s(cfg.get("attr9"));
		if(json!=null) {
			return (Map<String, String>) Json.toObject(json);
		} else {
			return Collections.emptyMap();
		}
	}
	
	/**
	 * 获取imap的配置属性集合
	 */
	private Properties getProps() {
		DynamicObject cfg = getConfig();
		// attr1 is in seconds, so 5 becomes 5000 ms, while 0 or a negative value falls back to
		// 3000 ms.
		int timeout = D.i(cfg.get("attr1")) <= 0 ? DEFAULT_TIMEOUT : D.i(cfg.get("attr1")) * 1000;
		Properties props = new Properties();
		props.setProperty("mail.store.protocol", PROTOCOL);
		// Host and port are taken from server_ip and server_port as given, with no default.
		props.setProperty("mail.imap.host", D.s(cfg.get("server_ip")));
		props.setProperty("mail.imap.port", D.s(cfg.get("server_port")));
		props.setProperty("mail.imap.connectiontimeout", D.s(timeout));
		props.setProperty("mail.imap.timeout", D.s(timeout));
		if (D.x(cfg.get("attr2"))) { // 判断是否使用ssl连接
			props.setProperty("mail.imap.ssl.enable", "true");
		}
		return props;
	}

}
