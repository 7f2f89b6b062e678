/*
 * Sends mail over SMTP using settings from the connection config. test opens and closes a
 * transport to confirm the server can be reached. Both send overloads end in send(Map, Map), which
 * builds a MimeMessage with buildMessage, connects with the configured user and newpwd, and sends
 * to all recipients. Each call creates its own session and transport from getProps and releases
 * the transport in closeTransport, so nothing is shared between calls. Failures surface as
 * IscBizException, and a successful send returns true.
 */
package kd.isc.iscb.platform.core.connector.email;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.BillInfo;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.SmtpSender;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;

public class SmtpConnectionWrapper extends ConnectionWrapper implements SmtpSender {

	/**
	 * Used when the config's charset field is empty.
	 */
	private static final String DEFAULT_CHARSET = "utf-8";

	private static final int DEFAULT_TIMEOUT = 3000;

	private static final String PROTOCOL = "smtp";

	public SmtpConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	@Override
	public void test() {
		Transport ts = null;
		DynamicObject cfg = getConfig();
		Session session = EmailUtil.getSession(getProps(), cfg);
		try {
			ts = session.getTransport();
			// Calls connect with no arguments, unlike send, which passes user and newpwd
			// explicitly.
			ts.connect();
		} catch (MessagingException e) {
			throw new IscBizException(ResManager.loadKDString("邮件连接失败，原因是：", "SmtpConnectionWrapper_test", "isc-iscb-connector-email", new Object[0]), e);
		} finally {
			closeTransport(ts);
		}
	}

	/**
	 * The message is fully built before any connection opens, so a missing recipient or a bad
	 * address fails without contacting the server. getAllRecipients collects the To and CC
	 * addresses together, so both receive the message.
	 */
	@Override
	public boolean send(Map<String, Object> toEmailMap, Map<String, String> billMap) {
		DynamicObject cfg = getConfig();
		Session session = EmailUtil.getSession(getProps(), cfg);
		Transport ts = null;
		try {
			MimeMessage message = buildMessage(session, toEmailMap, billMap);
			ts = session.getTransport();
			ts.connect(cfg.getString("user"), cfg.getString("newpwd"));
			ts.sendMessage(message, message.getAllRecipients());
			return true;
		} catch (MessagingException e) {
			throw new IscBizException(ResManager.loadKDString("邮件发送失败，原因是：", "SmtpConnectionWrapper_send", "isc-iscb-connector-email", new Object[0]), e);
		} finally {
			closeTransport(ts);
		}
	}

	/**
	 * Packs the four fields under the keys buildMessage reads. A null billInfo yields an empty
	 * bill map, which means no attachments.
	 */
	@Override
	public boolean send(String to, String cc, String subject, String content, BillInfo billInfo) throws IscBizException {
		Map<String, Object> toEmailMap = new HashMap<>(4);
		toEmailMap.put("to", to);
		toEmailMap.put("cc", cc);
		toEmailMap.put("subject", subject);
		toEmailMap.put("content", content);
		Map<String, String> billMap = convertBillInfoToMap(billInfo);
		return send(toEmailMap, billMap);
	}

	/**
	 * 将BillInfo转换成Map
	 */
	private Map<String, String> convertBillInfoToMap(BillInfo billInfo) {
		// Stays empty for a null billInfo; otherwise it holds all four values, any of which may be
		// null.
		Map<String, String> map = new HashMap<>(4);
		if (billInfo != null) {
			map.put("entityName", billInfo.getEntityName());
			map.put("id", billInfo.getId());
			map.put("attField", billInfo.getAttField());
			map.put("attPanel", billInfo.getAttPanel());
		}
		return map;
	}

	/**
	 * 构造要发送的MimeMessage
	 */
	private MimeMessage buildMessage(Session session, Map<String, Object> toEmailMap, Map<String, String> billMap)
			throws MessagingException {
		DynamicObject cfg = getConfig();
		// An empty charset field gives utf-8, which is then used for the sender name, the subject
		// and the body type.
		String charset = StringUtil.isEmpty(cfg.getString("charset")) ? DEFAULT_CHARSET : cfg.getString("charset");
		MimeMessage message = new MimeMessage(session);
		String fromEmail = cfg.getString("user"); 
		String fromName = cfg.getString("attr3");
		try {
			// Without a display name the From header is just the user address; with one, the name
			// is encoded in charset.
			if (StringUtil.isEmpty(fromName)) {
				message.setFrom(new InternetAddress(fromEmail));
			} else {
				message.setFrom(new InternetAddress(fromEmail, fromName, charset));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IscBizException(ResManager.loadKDString("邮件发件人名称设置失败：", "SmtpConnectionWrapper_10", "isc-iscb-connector-email", new Object[0]), e);
		}
		String to = D.s(toEmailMap.get("to"));
		// To is required, while CC is set only when non-empty. InternetAddress.parse accepts a
		// comma-separated list, so several addresses can be given in either field.
		if(StringUtil.isEmpty(to)){
			throw new IscBizException(ResManager.loadKDString("邮件发送，收件人邮箱为空。", "SmtpConnectionWrapper_cc", "isc-iscb-connector-email", new Object[0]));
		}
		String cc = D.s(toEmailMap.get("cc"));
		try {
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			if(!StringUtil.isEmpty(cc)){
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			}
			// Passing null as the encoding lets MimeUtility choose Base64 or quoted-printable for
			// the subject.
			message.setSubject(MimeUtility.encodeText(D.s(toEmailMap.get("subject")), charset, null), charset);
		} catch (UnsupportedEncodingException e) {
			throw new IscBizException(ResManager.loadKDString("邮件标题encode失败是：", "SmtpConnectionWrapper_encode", "isc-iscb-connector-email", new Object[0]), e);
		}
		String type = EmailUtil.getType(charset);
		// 设置邮件正文
		MimeBodyPart content = new MimeBodyPart();
		// The content value becomes text through Json2.toString and is given the MIME type that
		// EmailUtil.getType derives from charset.
		content.setContent(Json2.toString(toEmailMap.get("content")), type);
		MimeMultipart multipart = new MimeMultipart();
		multipart.addBodyPart(content);
		// 设置邮件附件
		if (!billMap.isEmpty()) {
			EmailUtil.buildMultipart(multipart, billMap, charset);
		}
		message.setContent(multipart);
		message.setSentDate(new Date());
		// saveChanges brings headers such as Content-Type in line with the multipart content
		// before the message is sent.
		message.saveChanges();
		return message;
	}

	private Properties getProps() {
		DynamicObject cfg = getConfig();
		// attr1 is in seconds: 10 gives 10000 ms, while 0 or a negative value falls back to 3000
		// ms.
		int timeout = D.i(cfg.get("attr1")) <= 0 ? DEFAULT_TIMEOUT : D.i(cfg.get("attr1")) * 1000;
		String port = D.s(cfg.get("server_port"));
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", PROTOCOL);
		props.setProperty("mail.smtp.host", D.s(cfg.get("server_ip")));
		props.setProperty("mail.smtp.port", port);
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.connectiontimeout", D.s(timeout));
		props.setProperty("mail.smtp.timeout", D.s(timeout));
		// With attr2 set, port 465 uses SSL from the moment of connecting, and any other port uses
		// STARTTLS. Because STARTTLS is marked required, the connection fails when the server
		// cannot upgrade instead of sending in plain text.
		if (D.x(cfg.get("attr2"))) {
			if ("465".equals(port)) {
				// SSL加密
				props.setProperty("mail.smtp.ssl.enable", "true");
				props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				props.setProperty("mail.smtp.socketFactory.fallback", "false");
				props.setProperty("mail.smtp.socketFactory.port", port);
			} else {
				// TLS加密
				props.setProperty("mail.smtp.starttls.enable", "true");
				props.setProperty("mail.smtp.starttls.required", "true");
			}
		}
		return props;
	}

	/**
	 * The transport is null when getTransport failed, and then nothing is closed. A close failure
	 * is thrown as IscBizException, and since this runs in finally it replaces any exception
	 * already thrown from the caller's try block.
	 */
	private void closeTransport(Transport ts) {
		if (ts != null) {
			try {
				ts.close();
			} catch (MessagingException e) {
				throw new IscBizException(ResManager.loadKDString("关闭邮件发送失败，原因是：", "SmtpConnectionWrapper_sendClose", "isc-iscb-connector-email", new Object[0]), e);
			}
		}
	}

}
