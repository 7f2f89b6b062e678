/*
 * Tests the IMAP wrapper against the local Dovecot on port 10143. Each test first replaces alice's
 * INBOX through MailServers.fill, so no test depends on another's mail or order. The messages are
 * appended at noon of their day, which is the date the searches filter on. Assertions compare
 * exact texts, which works because ResManager returns texts as written.
 */
package kd.isc.iscb.platform.core.connector.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.util.except.IscBizException;

class ImapConnectionWrapperTest {

	/**
	 * A different mailbox from the POP3 tests, so their fills do not remove each other's mail.
	 */
	private static final String USER = "alice@localhost";

	@BeforeAll
	static void startDovecot() throws Exception {
		// MailServers starts Dovecot once for the whole run, however many test classes call this.
		MailServers.startDovecot();
	}

	private static ImapConnectionWrapper wrapper(DynamicObject cfg) {
		return new ImapConnectionWrapper(new ConnectionFactory(), cfg);
	}

	@Test
	void testConnectsAndReportsAWrongPassword() {
		// The good configuration must connect before the wrong password is tried on a fresh
		// configuration.
		wrapper(MailServers.cfg(10143, USER)).test();
		DynamicObject cfg = MailServers.cfg(10143, USER);
		cfg.set("newpwd", "wrong");
		IscBizException e = assertThrows(IscBizException.class, () -> wrapper(cfg).test());
		// Only the prefix is checked, since the rest is the server's reason; the POP3 test
		// compares Dovecot's full reply.
		assertTrue(e.getMessage().startsWith("邮件连接失败，原因是："), e.getMessage());
	}

	@Test
	void searchFindsMessageIdsByReceivedDateAndReadFlag() throws Exception {
		// Three messages: read on 10 Jan, unread on 20 Jan, and unread on 10 Mar.
		MailServers.fill(USER, MailServers.message("read@jan", "10 Jan 2026", true, "", "a"),
				MailServers.message("unread@jan", "20 Jan 2026", false, "", "b"),
				MailServers.message("unread@mar", "10 Mar 2026", false, "", "c"));
		ImapConnectionWrapper imap = wrapper(MailServers.cfg(10143, USER));
		// An empty status ignores the read flag, so both January messages come back, in mailbox
		// order and with angle brackets.
		assertEquals(Arrays.asList("<read@jan>", "<unread@jan>"), imap.search("", "2026-01-01", "2026-01-31"));
		// The status "false" selects unread mail only, which leaves one January message.
		assertEquals(Collections.singletonList("<unread@jan>"), imap.search("false", "2026-01-01", "2026-01-31"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The typed overload with true keeps only the read message in 1 to 20 January.
		assertEquals(Collections.singletonList("<read@jan>"), imap.search(true, day.parse("2026-01-01"), day.parse("2026-01-20")));
		// A null dateTo leaves the range open, so the March message is included from 15 January
		// on.
		assertEquals(Arrays.asList("<unread@jan>", "<unread@mar>"), imap.search("false", "2026-01-15", null));
		// An empty dateFrom is refused with a fixed message rather than searching everything.
		IscBizException e = assertThrows(IscBizException.class, () -> imap.search("", "", "2026-01-31"));
		assertEquals("开始日期dateFrom不能为空。", e.getMessage());
	}

	@Test
	void receiveReturnsTheMessageAndMarksItRead() throws Exception {
		// The unread "other" message shows by the final search that receive marked only the
		// requested message as read.
		MailServers.fill(USER, MailServers.message("other@jan", "9 Jan 2026", false, "", "other"),
				MailServers.message("report@jan", "10 Jan 2026", false,
						"To: alice@localhost\r\nCc: bob@localhost, carol@localhost\r\nSubject: =?UTF-8?B?5pyI5bqm5oql6KGo?=\r\n"
								+ "Content-Type: multipart/mixed; boundary=b\r\n",
						"--b\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nSee the report.\r\n"
								+ "--b\r\nContent-Type: text/csv; name=report.csv\r\nContent-Disposition: attachment; filename=report.csv\r\n\r\n"
								+ "month,total\r\n--b\r\nContent-Type: text/plain; name=notes.txt\r\n\r\nfirst note\r\n--b--\r\n"));
		DynamicObject cfg = MailServers.cfg(10143, USER);
		// attr8 set to READ_WRITE lets receive set the read flag that the last assertion relies
		// on.
		cfg.set("attr8", "READ_WRITE");
		ImapConnectionWrapper imap = wrapper(cfg);
		Map<String, Object> message = imap.receive("<report@jan>");
		assertEquals("月度报表", message.get("subject"));
		assertEquals("sender@localhost", message.get("from"));
		assertEquals("alice@localhost", message.get("to"));
		// Several Cc addresses are joined with ", ".
		assertEquals("bob@localhost, carol@localhost", message.get("cc"));
		List<Map<String, Object>> contents = (List<Map<String, Object>>) message.get("contents");
		assertEquals("See the report.", contents.get(0).get("text"));
		assertEquals(true, contents.get(0).get("isPlain"));
		List<Map<String, Object>> attachments = (List<Map<String, Object>>) message.get("attachments");
		assertEquals("report.csv", attachments.get(0).get("fileName"));
		// fileByte holds the decoded part without the CRLF that comes before the boundary.
		assertArrayEquals("month,total".getBytes(), (byte[]) attachments.get(0).get("fileByte"));
		assertEquals("notes.txt", attachments.get(1).get("fileName"));
		assertArrayEquals("first note".getBytes(), (byte[]) attachments.get(1).get("fileByte"));
		// Only the received message now carries the read flag.
		assertEquals(Collections.singletonList("<report@jan>"), imap.search("true", "2026-01-01", null));
	}

	@Test
	void receiveRefusesAnAttachmentOverTheConfiguredCap() throws Exception {
		// 1100 * 1024 = 1126400 characters of 'x', more than the 1048576 bytes of a 1 MB cap.
		char[] big = new char[1100 * 1024];
		Arrays.fill(big, 'x');
		MailServers.fill(USER, MailServers.message("big@jan", "10 Jan 2026", false, "Content-Type: multipart/mixed; boundary=b\r\n",
				"--b\r\nContent-Type: text/plain\r\n\r\nbig\r\n--b\r\nContent-Type: application/octet-stream; name=big.bin\r\n"
						+ "Content-Disposition: attachment; filename=big.bin\r\n\r\n" + new String(big) + "\r\n--b--\r\n"));
		DynamicObject cfg = MailServers.cfg(10143, USER);
		// attr5 is the cap in megabytes; "1" matches the 1048576 bytes in the expected message.
		cfg.set("attr5", "1");
		IscBizException e = assertThrows(IscBizException.class, () -> wrapper(cfg).receive("<big@jan>"));
		// A prefix match, since the text may continue after the file name.
		assertTrue(e.getMessage().startsWith("最大支持获取文件大小为[1048576 字节], 文件名为[big.bin]"), e.getMessage());
	}
}
