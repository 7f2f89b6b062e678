/*
 * Static helpers for the mail connectors. They turn a received message into a map of header
 * fields, text bodies and attachment bytes, and they build the flag-and-date search terms for POP3
 * and IMAP queries. They also attach bill files to an outgoing multipart and open and close mail
 * sessions. Parsing walks the MIME tree twice, once for text bodies and once for attachments, and
 * both passes recurse through multipart and message/rfc822 parts. ImapConnectionWrapper uses them
 * in order: it gets a Session here, connects, searches with the built terms, parses the chosen
 * message and finishes with close, which logs close failures instead of throwing them.
 */
package kd.isc.iscb.platform.core.connector.email;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.HttpDownloadFile;

public class EmailUtil {
    /**
     * Hard ceiling of 3 MiB (3,145,728 bytes) per attachment; handleEmailAtt applies the smaller
     * of this and the configured limit.
     */
    private static final long MAX_SIZE = 3 * 1024 * 1024L; // 附件支持最大3M

    private static final Log LOG = LogFactory.getLog(EmailUtil.class);
    
    /**
     * POP3协议：解析邮件信息
     */
    public static Map<String, Object> parsePop3Message(Message message, String maxSize) throws MessagingException, IOException {
        // Null input yields null rather than an empty map. Otherwise the map holds messageID, the
        // header fields and a contents list, which may be empty. An attachments list is added only
        // when at least one attachment was found, so callers must treat a missing attachments key
        // as none.
        if (message == null) {
        	return null;
        }
        Map<String, Object> msg = new HashMap<>();
        // The cast assumes a MIME message; any other Message subclass raises ClassCastException
        // here.
        MimeMessage mimeMessage = (MimeMessage) message;
        String messageID = mimeMessage.getMessageID();
        msg.put("messageID", messageID);
        getEmailHead(msg, mimeMessage);

        List<Map<String,Object>> contents = new ArrayList<>();
        getEmailContents(message, contents);
        msg.put("contents", contents);

        List<Map<String,Object>> attachments = new ArrayList<>();
        getEmailAtts(mimeMessage, attachments, maxSize);
        if (!attachments.isEmpty()) {
            msg.put("attachments", attachments);
        }

        return msg;
    }
    
    /**
     * IMAP协议
     */
    public static Map<String, Object> parseImapMessage(Message message, String maxSize) throws MessagingException, IOException {
    	
    	if (message == null) {
    		return null;
    	}
    	
    	// IMAP messages are parsed exactly like POP3 ones; the null check above only repeats the
    	// one in parsePop3Message.
    	return parsePop3Message(message, maxSize);
    }
    
    /**
     * 邮件内容
     */
    private static void getEmailContents(Part part, List<Map<String, Object>> contents) throws MessagingException, IOException {
        // A content type mentioning "name" after its first character, such as text/plain with a
        // name parameter, marks a plain-text part that is really a file, so it is left to the
        // attachment pass. HTML parts are not tested this way and are always kept as body text.
        boolean isContainTextAttach = part.getContentType().indexOf("name") > 0;
        if (part.isMimeType("text/plain") && !isContainTextAttach) {
            handleContent(contents, D.s(part.getContent()), true);
        } else if (part.isMimeType("text/html")) {
            handleContent(contents, D.s(part.getContent()), false);
        } else if (isMimeType(part)) {
            // An embedded message/rfc822 part is unwrapped and its bodies are collected into the
            // same list, so a forwarded mail's text sits alongside the outer text.
            getEmailContents((Part) part.getContent(), contents);
        } else if (isMultipart(part)) {
            // Every child of a multipart is visited in order, so for multipart/alternative both
            // the plain and the HTML version end up in contents, each tagged by isPlain.
            Multipart multipart = (Multipart) part.getContent();
            int partCount = multipart.getCount();
            for (int i = 0; i < partCount; i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                getEmailContents(bodyPart, contents);
            }
        }
    }

    /**
     * 邮件头
     */
    private static void getEmailHead(Map<String, Object> msg, MimeMessage mimeMessage) throws MessagingException {
        // 获取邮件主题
        msg.put("subject", mimeMessage.getSubject());

        // 获取邮件发件人
        Address[] from = mimeMessage.getFrom();
        // Addresses are stored as one joined Unicode string rather than as an array.
        msg.put("from", InternetAddress.toUnicodeString(from));

        // 获取邮件收件人
        Address[] to = mimeMessage.getRecipients(Message.RecipientType.TO);
        msg.put("to", InternetAddress.toUnicodeString(to));

        // 获取邮件抄送
        Address[] cc = mimeMessage.getRecipients(Message.RecipientType.CC);
        msg.put("cc", InternetAddress.toUnicodeString(cc));

        // 获取邮件发送时间
        msg.put("sentDate", mimeMessage.getSentDate());
    }
    
    /**
     * Wraps one body text in a two-entry map; isPlain is true for text/plain and false for
     * text/html.
     */
    private static void handleContent(List<Map<String,Object>> contents, String content, boolean isPlain) {
    	Map<String,Object> conMap = new HashMap<>(2);
    	conMap.put("text", content);
    	conMap.put("isPlain", isPlain);
        contents.add(conMap);
    }

    /**
     * 邮件附件
     */
    private static void getEmailAtts(Part part, List<Map<String, Object>> attachments, String maxSize) throws MessagingException, IOException {
        // Only multipart and message/rfc822 parts are searched, so a single-part message yields no
        // attachments even if its own disposition is attachment.
        if (isMultipart(part)) {
            Multipart multipart = (Multipart) part.getContent();
            int partCount = multipart.getCount();
            for (int i = 0; i < partCount; i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                String disp = bodyPart.getDisposition();
                // An explicit attachment or inline disposition wins over the type checks, so
                // inline images are collected as attachments too.
                if (disp != null && (disp.equalsIgnoreCase(Part.ATTACHMENT) || disp.equalsIgnoreCase(Part.INLINE))) {
                    handleEmailAtt(bodyPart, attachments, maxSize);
                } else if (isMultipart(bodyPart) || isMimeType(bodyPart)) {
                    getEmailAtts(bodyPart, attachments, maxSize);
                } else {
                    // A part without a disposition is still taken as a file when its content type
                    // mentions "name" or "application". Other parts, such as the text bodies, are
                    // skipped.
                    String contentType = bodyPart.getContentType();
                    if (contentType.contains("name") || contentType.contains("application")) {
                    	handleEmailAtt(bodyPart, attachments, maxSize);
                    }
                }
            }
        } else if (isMimeType(part)) {
            getEmailAtts((Part) part.getContent(), attachments, maxSize);
        }
    }
    
    /**
     * 处理邮件附件
     */
    private static void handleEmailAtt(BodyPart bodyPart, List<Map<String, Object>> attachments, String maxFsize) {
        // The effective limit is the smaller of 3 MiB and the configured limit as parsed by
        // FtpUtil. For example, if the configured limit works out to 5 MiB, the cap stays at
        // 3,145,728 bytes.
        long maxSize = Math.min(MAX_SIZE, FtpUtil.getMaxFileSize(maxFsize));
        try (InputStream in = bodyPart.getInputStream()) {
        	// getSize is the library's size estimate and is -1 when unknown, so an unknown size
        	// passes this check. A single oversized part aborts the whole parse with an
        	// IscBizException that names the file, its size and the limit.
        	if(bodyPart.getSize() > maxSize) {
        		throw new IscBizException(String.format(ResManager.loadKDString("最大支持获取文件大小为[%1$s 字节], 文件名为[%2$s], 实际文件大小为[%3$s 字节]。", "EmailUtil_1", "isc-iscb-connector-email", new Object[0]), maxSize, decodeText(bodyPart.getFileName()), bodyPart.getSize()));
        	}
        	Map<String, Object> files = new HashMap<>(2);
            // File names in RFC 2047 encoded-word form are decoded, and a null or empty name
            // becomes an empty string.
            files.put("fileName", decodeText(bodyPart.getFileName()));
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            // The whole decoded content is buffered in memory before it is stored as a byte array.
            HttpDownloadFile.copyStream(in, byteArray);
            files.put("fileByte", byteArray.toByteArray());
            attachments.add(files);
        } catch (IOException | MessagingException e) {
            // Stream and mail errors are rethrown unchecked as IscBizException, which stops the
            // parse.
            throw new IscBizException(e);
        }
    }

    /**
     * 构造POP3请求对象
     */
    public static SearchTerm buildPop3Terms(Object status, Object dateFrom, Object dateTo) {
        // POP3 terms filter on the sent date, while buildImapTerms uses the received date. Both
        // return an AND of an optional SEEN flag term and a date range that always has two bounds.
        List<SearchTerm> termList = new ArrayList<>(3);

        String seen = D.s(status); // 查询已读的邮件 清理已读邮件
        if (!StringUtil.isEmpty(seen)) {
            // A non-empty status adds a SEEN flag term whose expected flag value is derived from
            // the status; an empty status leaves read state unfiltered.
            termList.add(new FlagTerm(new Flags(Flags.Flag.SEEN), D.x(seen)));
        }

        String df = D.s(dateFrom);
        if (StringUtil.isEmpty(df)) {
            throw new IscBizException(ResManager.loadKDString("开始日期dateFrom不能为空。", "EmailUtil_5", "isc-iscb-connector-email", new Object[0]));
        }

        termList.add(new SentDateTerm(SentDateTerm.GE, createDate(df)));

        String dt = D.s(dateTo);
        if (StringUtil.isEmpty(dt)) {
            termList.add(new SentDateTerm(SentDateTerm.LE, new Date()));
        } else {
            // A given dateTo is parsed to the start of that day, so mail sent later on that same
            // day does not match the LE bound. Without dateTo the bound is the moment of the call.
            termList.add(new SentDateTerm(SentDateTerm.LE, createDate(dt)));
        }
        return getSearchTerms(termList);
    }
    
    /**
     * 构造IMAP请求对象
     */
    public static SearchTerm buildImapTerms(Object status, Object dateFrom, Object dateTo) {
    	List<SearchTerm> termList = new ArrayList<>(3);
    	
    	String seen = D.s(status); // 查询已读的邮件 清理已读邮件
    	if (!StringUtil.isEmpty(seen)) {
    		termList.add(new FlagTerm(new Flags(Flags.Flag.SEEN), D.x(seen)));
    	}

    	String df = D.s(dateFrom);
    	if (StringUtil.isEmpty(df)) {
    		throw new IscBizException(ResManager.loadKDString("开始日期dateFrom不能为空。", "EmailUtil_0", "isc-iscb-connector-email", new Object[0]));
    	}
    	
    	// Filters on the received date instead of the sent date; the other rules match
    	// buildPop3Terms, including the current time as the default upper bound.
    	termList.add(new ReceivedDateTerm(ReceivedDateTerm.GE, createDate(df)));
    	
    	String dt = D.s(dateTo);
    	if (StringUtil.isEmpty(dt)) {
    		termList.add(new ReceivedDateTerm(ReceivedDateTerm.LE, new Date()));
    	} else {
    		termList.add(new ReceivedDateTerm(ReceivedDateTerm.LE, createDate(dt)));
    	}
    	return getSearchTerms(termList);
    }
    
    /**
     * 构造日期对象
     */
    private static Date createDate(String dateStr) {
    	// A new formatter is created on each call, so no SimpleDateFormat is shared between
    	// threads. The input must begin with a yyyy-MM-dd date, which is read as midnight in the
    	// default time zone.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	try {
    		return sdf.parse(dateStr);
    	}catch(ParseException e) {
            throw new IscBizException(String.format(ResManager.loadKDString("解析日期%1$s失败，原因是：", "EmailUtil_7", "isc-iscb-connector-email", new Object[0]), dateStr), e);
    	}
    }
    
    /**
     * 构造SearchTerm对象
     */
    private static SearchTerm getSearchTerms(List<SearchTerm> termList) {
    	
    	// Both builders always add two or three terms, so the AndTerm is never built from an empty
    	// array.
    	SearchTerm[] terms = new SearchTerm[termList.size()];
        for (int i = 0; i < termList.size(); i++) {
        	terms[i] = termList.get(i);
        }

        return new AndTerm(terms);
    }
    
    /**
     * 构建邮件多部分信息——增加附件
     */
    public static void buildMultipart(MimeMultipart multipart, Map<String, String> billMap, String charset) throws MessagingException {
    	// Nothing is added when attField is empty, because getDynamicObject then returns null; the
    	// attachment panel is read only for a loaded bill.
    	DynamicObject dynamicObject = getDynamicObject(billMap);
    	if (dynamicObject != null) {
            List<Map<String, Object>> attPanels = AttachmentServiceHelper.getAttachments(billMap.get("entityName"), dynamicObject.getPkValue(), billMap.get("attPanel"));
            for (Map<String, Object> panel : attPanels) {
            	multipartAddPart(multipart, charset, panel.get("relativeUrl"));
            }
            // 多选附件字段
            DynamicObjectCollection attFields = (DynamicObjectCollection) dynamicObject.get(D.s(billMap.get("attField")));
            // attField must name a multi-select attachment field; each entry's fbasedataId base
            // data supplies the stored url.
            for (DynamicObject field : attFields) {
            	DynamicObject basedata = field.getDynamicObject("fbasedataId");
            	multipartAddPart(multipart, charset, basedata.get("url"));
            }
        }
    }
    
    /**
     * 获取指定单据
     */
    private static DynamicObject getDynamicObject(Map<String, String> billMap) {
    	String entityName = D.s(billMap.get("entityName"));
    	if (StringUtil.isEmpty(entityName)) {
    		throw new IscBizException(ResManager.loadKDString("单据标识entityName不能为空。", "EmailUtil_9", "isc-iscb-connector-email", new Object[0]));
    	}
    	
    	//为空表示没有启用该字段
    	if (StringUtil.isEmpty(D.s(billMap.get("attField")))) {
    		return null;
    	}
    	
    	// Only the attField property is loaded, and the bill is selected by its primary key id.
    	QFilter[] filters = { new QFilter("id", "=", D.l(billMap.get("id"))) };
    	return BusinessDataServiceHelper.loadSingle(entityName, D.s(billMap.get("attField")), filters);
    }
    
    /**
     * 构造邮件对象——增加附件Part
     */
    private static void multipartAddPart(MimeMultipart multipart, String charset, Object url) throws MessagingException {
    	// The part's content is the URL-decoded full attachment URL, set as text/plain in the
    	// given charset, so the recipient receives the link text rather than the file bytes.
    	String fileUrl = UrlService.getAttachmentFullUrl(D.s(url));
		MimeBodyPart mbp = new MimeBodyPart();
	    mbp.setContent(decoderUrl(fileUrl, charset), getType(charset));
	    multipart.addBodyPart(mbp);
    }
    
    /**
     * 获取邮件正文媒体类型和字符集
     */
    public static String getType(String charset) {
    	// For example, charset UTF-8 gives text/plain;charset=UTF-8.
    	return "text/plain;charset=" + charset;
    }
    
    /**
     * 是否message/rfc822类型
     */
    private static boolean isMimeType(Part part) throws MessagingException {
        return part.isMimeType("message/rfc822");
    }

    /**
     * 是否multipart/*混合型
     */
    private static boolean isMultipart(Part part) throws MessagingException {
        return part.isMimeType("multipart/*");
    }
    
    private static String decoderUrl(String url, String charset) {
    	try {
			return URLDecoder.decode(url, charset);
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset name becomes a CommonError.INVALID_CHARSET error that carries
			// the charset.
			throw CommonError.INVALID_CHARSET.create(e, new String[]{charset});
		}
    }
    
    private static String decodeText(String encodeText) throws UnsupportedEncodingException {
    	if (encodeText == null || "".equals(encodeText)) {
    		return "";
    	} else {
    		return MimeUtility.decodeText(encodeText);
    	}
    }
    
    /**
     * 获取Session对象
     */
    public static Session getSession(Properties props, DynamicObject cfg) {
    	// Credentials are read from cfg when the session asks for them, not when the session is
    	// built.
    	return Session.getInstance(props, new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication(cfg.getString("user"), cfg.getString("newpwd"));
            }
        });
    }
    
    /**
     * 关闭资源
     */
    public static void close(Store store, Folder folder, boolean isDelMsg) {
    	try {
    		// The folder is closed before the store; passing isDelMsg as true expunges messages
    		// flagged as deleted.
    		if (folder != null && folder.isOpen()) {
    			folder.close(isDelMsg); // true 表示在关闭文件夹时立即从服务器删除邮件
    		}
    	} catch (IllegalStateException e) {
    		// Both handlers only log, so a failed folder close never stops the store close below,
    		// and close itself throws none of these exceptions.
    		LOG.warn(ResManager.loadKDString("忽略文件夹状态异常（163邮箱特性）", "EmailUtil_6", "isc-iscb-connector-email", new Object[0]), e);
    	} catch (MessagingException e) {
        	LOG.warn(ResManager.loadKDString("关闭邮件folder失败，原因是：", "EmailUtil_3", "isc-iscb-connector-email", new Object[0]), e);
    	}
    	
    	try {
    		if (store != null && store.isConnected()) {
    			store.close();
    		}
    	} catch (MessagingException e) {
    		LOG.warn(ResManager.loadKDString("关闭邮件store失败，原因是：", "EmailUtil_4", "isc-iscb-connector-email", new Object[0]), e);
    	}
    }

}
