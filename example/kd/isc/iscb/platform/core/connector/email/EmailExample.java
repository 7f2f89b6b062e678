/*
 * Runs one mail command from the command line against the connector wrappers. main reads the
 * settings file given as args[0] into Properties, copies every entry into a DynamicObject
 * configuration, and hands it to run together with the arguments. run builds the wrapper that the
 * "protocol" setting selects and dispatches on the command in args[1]. main prints whatever run
 * returns. An IscBizException is printed to stderr with exit status 1, while a usage error exits
 * with 2.
 */
package kd.isc.iscb.platform.core.connector.email;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.BillInfo;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.IMapOperations;
import kd.isc.iscb.platform.core.connector.SmtpSender;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Does the platform's part of the start: reads a settings file into the connector configuration,
 * creates the wrapper for its protocol, runs one command and prints what comes back.
 */
public class EmailExample {

	/**
	 * args[0] is the settings file and args[1] the command; the remaining positions are what run
	 * reads for each command.
	 */
	private static final String USAGE = "usage: SETTINGS test | search <status> <dateFrom> [dateTo] | receive <messageID>"
			+ " | send <to> <cc> <subject> <content> [attachment URL...]; - for an empty argument";

	public static void main(String[] args) throws IOException {
		// Two arguments are the minimum, the settings path and a command, so every branch of run
		// can read args[1].
		if (args.length < 2) {
			System.err.println(USAGE);
			System.exit(2);
		}
		Properties settings = new Properties();
		// Reading through a UTF-8 Reader keeps non-ASCII values, which Properties.load on a raw
		// stream would read as ISO-8859-1.
		try (Reader reader = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		// Maven drops an empty argument, so "-" stands for one.
		for (int i = 2; i < args.length; i++) {
			args[i] = "-".equals(args[i]) ? "" : args[i];
		}
		DynamicObject cfg = new DynamicObject();
		for (String name : settings.stringPropertyNames()) {
			// Every value is stored as text, so the wrappers read the same keys that
			// MailServers.cfg sets, such as server_port and newpwd, as strings here.
			cfg.set(name, settings.getProperty(name));
		}
		try {
			System.out.println(run(cfg, args));
		} catch (IscBizException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	private static Object run(DynamicObject cfg, String[] args) {
		ConnectionFactory factory = new ConnectionFactory();
		String protocol = cfg.getString("protocol");
		// Any protocol other than "imap" or "pop3", a missing one included, gives the SMTP
		// wrapper.
		ConnectionWrapper wrapper = "imap".equals(protocol) ? new ImapConnectionWrapper(factory, cfg)
				: "pop3".equals(protocol) ? new Pop3ConnectionWrapper(factory, cfg) : new SmtpConnectionWrapper(factory, cfg);
		// POP3 methods are called on the concrete type; the IMAP wrapper is reached through
		// IMapOperations.
		Pop3ConnectionWrapper pop3 = wrapper instanceof Pop3ConnectionWrapper ? (Pop3ConnectionWrapper) wrapper : null;
		switch (args[1]) {
			case "test":
				wrapper.test();
				return ResManager.loadKDString("邮件连接成功。", "EmailExample_0", "isc-iscb-connector-email", new Object[0]);
			case "search":
				// With only four arguments dateTo is null; for example "search false 2026-01-01"
				// leaves the end of the range open.
				Object dateTo = args.length > 4 ? args[4] : null;
				// Passing Strings picks the Object overload, which parses the status text and the
				// yyyy-MM-dd dates itself.
				return pop3 != null ? pop3.search(args[2], args[3], dateTo) : ((IMapOperations) wrapper).search(args[2], args[3], dateTo);
			case "receive":
				Map<String, Object> message = pop3 != null ? pop3.receive(args[2]) : ((IMapOperations) wrapper).receive(args[2]);
				if (message != null && message.get("attachments") != null) {
					for (Map<String, Object> attachment : (List<Map<String, Object>>) message.get("attachments")) {
						// The bytes are replaced by their count, so printing shows "11 bytes" for
						// "month,total" instead of an array reference; this changes the returned
						// map itself.
						attachment.put("fileByte", ((byte[]) attachment.get("fileByte")).length + " bytes");
					}
				}
				return message;
			case "send":
				// Arguments from index 6 are URLs; "send a b s c u1 u2" calls putBill with {u1,
				// u2}, and without them no bill is attached.
				BillInfo billInfo = args.length > 6 ? putBill(Arrays.copyOfRange(args, 6, args.length)) : null;
				return ((SmtpSender) wrapper).send(args[2], args[3], args[4], args[5], billInfo);
			default:
				// An unknown command returns the usage text, which main prints to stdout with exit
				// status 0.
				return USAGE;
		}
	}

	/**
	 * Puts a bill into the host platform whose attachment panel holds the first URL and whose
	 * multi-select attachment field holds the others.
	 */
	static BillInfo putBill(String[] urls) {
		// urls must hold at least one entry, because urls[0] is read below; run only calls with
		// one or more.
		DynamicObject bill = new DynamicObject();
		// The id is always 1, so every call saves another record under the same key, and the
		// BillInfo below names it as "1".
		bill.set("id", 1L);
		DynamicObjectCollection attachments = new DynamicObjectCollection();
		// Starting at 1 skips the first URL, which goes to the panel instead.
		for (int i = 1; i < urls.length; i++) {
			DynamicObject basedata = new DynamicObject();
			basedata.set("url", urls[i]);
			DynamicObject entry = new DynamicObject();
			// Each entry wraps a base-data object holding the url under fbasedataId, the shape
			// that the attachments field is given here.
			entry.set("fbasedataId", basedata);
			attachments.add(entry);
		}
		bill.set("attachments", attachments);
		// The record is saved before the panel upload, and both use the entity name "example_bill"
		// and primary key 1.
		BusinessDataServiceHelper.save("example_bill", bill);
		Map<String, Object> panelAttachment = new HashMap<>(1);
		panelAttachment.put("relativeUrl", urls[0]);
		AttachmentServiceHelper.upload("example_bill", 1L, "attachmentpanel", panelAttachment);
		return new BillInfo("example_bill", "1", "attachments", "attachmentpanel");
	}
}
