/*
 * Tests the SMTP wrapper against a GreenMail server started fresh for each test, with
 * sender@localhost using the shared password. GreenMail keeps what it receives in memory, so each
 * test reads the delivered mail back and checks recipients, subject, body parts and attachment
 * URLs. A new server per test means received mail never carries over between tests.
 */
package kd.isc.iscb.platform.core.connector.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.util.except.IscBizException;

class SmtpConnectionWrapperTest {

	private GreenMail greenMail;

	private SmtpConnectionWrapper smtp;

	@BeforeEach
	void startGreenMail() {
		// A dynamic port avoids clashing with a server left running or with Dovecot's ports.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		greenMail.setUser("sender@localhost", "sender@localhost", MailServers.PASSWORD);
		// The wrapper uses the same cfg as the other tests, with GreenMail's port in place of
		// Dovecot's.
		smtp = new SmtpConnectionWrapper(new ConnectionFactory(), MailServers.cfg(greenMail.getSmtp().getPort(), "sender@localhost"));
	}

	@AfterEach
	void stopGreenMail() {
		greenMail.stop();
	}

	@Test
	void sendDeliversToEveryRecipient() throws Exception {
		smtp.test();
		assertEquals(true, smtp.send("alice@localhost", "bob@localhost,carol@localhost", "月度报表", "See the report.", null));
		MimeMessage[] received = greenMail.getReceivedMessages();
		// GreenMail stores one copy for each recipient, so one "to" and two "cc" addresses give 3.
		assertEquals(3, received.length);
		MimeMessage message = received[0];
		assertEquals("月度报表", message.getSubject());
		assertEquals("alice@localhost", InternetAddress.toString(message.getRecipients(Message.RecipientType.TO)));
		// The "cc" text "bob@localhost,carol@localhost", written without a space, is split into
		// two addresses.
		assertEquals("bob@localhost, carol@localhost", InternetAddress.toString(message.getRecipients(Message.RecipientType.CC)));
		// Even without attachments the body is multipart, with the text as its first part.
		assertEquals("See the report.", ((MimeMultipart) message.getContent()).getBodyPart(0).getContent());
	}

	@Test
	void sendAddsTheBillsAttachmentUrlsAsParts() throws Exception {
		// The first URL goes to the bill's panel and the other two go to its field; the second URL
		// holds non-ASCII characters and a space.
		smtp.send("alice@localhost", "", "bill", "content", EmailExample.putBill(new String[] { "files/panel.pdf", "files/字段 1.pdf", "files/b.pdf" }));
		MimeMultipart parts = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
		String[] texts = new String[parts.getCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = (String) parts.getBodyPart(i).getContent();
		}
		String base = "http://localhost:8080/attachment/";
		// The panel URL comes before the field URLs; the base is the one used when
		// attachment.url.base is not set.
		assertEquals(Arrays.asList("content", base + "files/panel.pdf", base + "files/字段 1.pdf", base + "files/b.pdf"), Arrays.asList(texts));
	}

	@Test
	void sendRefusesAnEmptyRecipient() {
		IscBizException e = assertThrows(IscBizException.class, () -> smtp.send("", "bob@localhost", "subject", "content", null));
		// The exact text is compared, since ResManager returns it as written.
		assertEquals("邮件发送，收件人邮箱为空。", e.getMessage());
	}
}
