/*
 * Tests the POP3 wrapper on Dovecot's port 10110 against bob's mailbox, which is refilled over
 * IMAP before each test. The searches filter by the Date header. receive in READ_WRITE mode
 * removes the message from the server, which the last test shows through a second receive and a
 * search.
 */
package kd.isc.iscb.platform.core.connector.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.util.except.IscBizException;

class Pop3ConnectionWrapperTest {

	/**
	 * A separate user from the IMAP tests, so the two classes do not empty each other's INBOX.
	 */
	private static final String USER = "bob@localhost";

	@BeforeAll
	static void startDovecot() throws Exception {
		MailServers.startDovecot();
	}

	private static Pop3ConnectionWrapper wrapper(DynamicObject cfg) {
		return new Pop3ConnectionWrapper(new ConnectionFactory(), cfg);
	}

	@Test
	void testConnectsAndGivesTheServersReasonForAWrongPassword() {
		// The good password must connect first, so the failure below can only come from the wrong
		// one.
		wrapper(MailServers.cfg(10110, USER)).test();
		DynamicObject cfg = MailServers.cfg(10110, USER);
		cfg.set("newpwd", "wrong");
		IscBizException e = assertThrows(IscBizException.class, () -> wrapper(cfg).test());
		// The full text is compared: the wrapper's prefix followed by Dovecot's own reply to the
		// failed login.
		assertEquals("邮件连接失败，原因是：[AUTH] Authentication failed.", e.getMessage());
	}

	@Test
	void searchFindsMessageIdsBySentDate() throws Exception {
		// Every message is unread, so only the dates tell the results apart.
		MailServers.fill(USER, MailServers.message("a@jan", "10 Jan 2026", false, "", "a"),
				MailServers.message("b@jan", "20 Jan 2026", false, "", "b"),
				MailServers.message("c@mar", "10 Mar 2026", false, "", "c"));
		Pop3ConnectionWrapper pop3 = wrapper(MailServers.cfg(10110, USER));
		// Sent on 10 and 20 January, both inside 1 to 31 January.
		assertEquals(Arrays.asList("<a@jan>", "<b@jan>"), pop3.search("", "2026-01-01", "2026-01-31"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// From 15 January to 1 December the later January message and the March one are found.
		assertEquals(Arrays.asList("<b@jan>", "<c@mar>"), pop3.search(false, day.parse("2026-01-15"), day.parse("2026-12-01")));
	}

	@Test
	void receiveInReadWriteModeDeletesTheMessage() throws Exception {
		MailServers.fill(USER, MailServers.message("keep@jan", "10 Jan 2026", false, "Subject: keep\r\n", "keep"),
				MailServers.message("take@jan", "11 Jan 2026", false, "Subject: take\r\n", "take"));
		DynamicObject cfg = MailServers.cfg(10110, USER);
		// READ_WRITE is what makes receive delete the message.
		cfg.set("attr8", "READ_WRITE");
		Pop3ConnectionWrapper pop3 = wrapper(cfg);
		assertEquals("take", pop3.receive("<take@jan>").get("subject"));
		// The deleted message can no longer be received, so the result is null.
		assertNull(pop3.receive("<take@jan>"));
		// A null dateTo leaves the range open, and only the kept message is left.
		assertEquals(Collections.singletonList("<keep@jan>"), pop3.search("", "2026-01-01", null));
	}
}
