/*
 * Shared by the mail tests. startDovecot runs scripts/dovecot.sh once and registers its stop for
 * JVM exit, guarded by the static started flag. cfg builds the connection configuration the
 * wrappers read. message parses raw header and body text into a MimeMessage with its read flag,
 * and fill replaces a mailbox's INBOX over IMAP. Dovecot must be started before fill is called.
 */
package kd.isc.iscb.platform.core.connector.email;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Starts the local Dovecot of scripts/dovecot.sh once a test run, stops it when the run ends, and
 * fills its mailboxes through IMAP APPEND.
 */
final class MailServers {

	/**
	 * One password for every Dovecot user and for the GreenMail sender.
	 */
	static final String PASSWORD = "secret";

	/**
	 * Read and set only inside the synchronized startDovecot, so concurrent test classes start the
	 * server once.
	 */
	private static boolean started;

	static synchronized void startDovecot() throws Exception {
		if (!started) {
			// inheritIO shows the script's output in the test log; a non-zero exit fails the test
			// class that called this first.
			if (new ProcessBuilder("bash", "scripts/dovecot.sh", "start").inheritIO().start().waitFor() != 0) {
				throw new IllegalStateException("scripts/dovecot.sh start failed");
			}
			// Stopping at JVM exit rather than after each class lets the IMAP and POP3 tests share
			// one server.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					new ProcessBuilder("bash", "scripts/dovecot.sh", "stop").inheritIO().start().waitFor();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}));
			started = true;
		}
	}

	static DynamicObject cfg(int port, String user) {
		DynamicObject cfg = new DynamicObject();
		cfg.set("server_ip", "127.0.0.1");
		// The port is given as text, like every value EmailExample loads from its settings file.
		cfg.set("server_port", String.valueOf(port));
		cfg.set("user", user);
		cfg.set("newpwd", PASSWORD);
		cfg.set("attr1", "10");
		return cfg;
	}

	/**
	 * A message from the given headers and body, sent (and so appended) at noon of the day, such
	 * as "10 Jan 2026".
	 */
	static MimeMessage message(String messageID, String day, boolean seen, String headers, String body) throws Exception {
		// The Message-ID gets its angle brackets here, which is why searches return "<read@jan>".
		// Noon UTC keeps the date on the same day for any offset up to twelve hours. The blank
		// line ends the headers, so each header passed in must end with CRLF.
		String raw = "Message-ID: <" + messageID + ">\r\nDate: " + day + " 12:00:00 +0000\r\nFrom: sender@localhost\r\nMIME-Version: 1.0\r\n" + headers + "\r\n" + body;
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
		// The flag travels with the message into the IMAP APPEND, which is how a message arrives
		// already read.
		message.setFlag(Flags.Flag.SEEN, seen);
		return message;
	}

	/**
	 * Empties the user's INBOX, then appends the messages.
	 */
	static void fill(String user, Message... messages) throws Exception {
		Properties props = new Properties();
		props.setProperty("mail.imap.host", "127.0.0.1");
		// Always the IMAP port, also for the POP3 tests, which read the same Dovecot mailboxes.
		props.setProperty("mail.imap.port", "10143");
		Store store = Session.getInstance(props).getStore("imap");
		store.connect(user, PASSWORD);
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			for (Message old : inbox.getMessages()) {
				// Marking as deleted and then closing with expunge true empties the INBOX before
				// the append, so old messages never show up in a search.
				old.setFlag(Flags.Flag.DELETED, true);
			}
			inbox.close(true);
			// APPEND runs on the closed folder and keeps the messages in the order given.
			inbox.appendMessages(messages);
		} finally {
			store.close();
		}
	}
}
