/*
 * Sends a plain-text mail, optionally with one attached file, over SMTP with SSL and password
 * login. The sender address, password, host, port and trust setting all come from Config. withSSL
 * is the form without attachment and logs failures as errors. withSSLAndAttachment throws them as
 * MessagingException, including a missing sender and an unreadable attachment.
 */
package org.dorbeza.feelingbetter.io;

import java.io.File;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dorbeza.feelingbetter.io.Config.C;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Mails the developer over SMTP with SSL, from the configured sender account.
 */
public class GmailSendMail {

	/**
	 * Private constructor: only the static methods are used.
	 */
	private GmailSendMail() {
	}

	/**
	 * Sends the mail, logging a failure instead of throwing it.
	 */
	public static void withSSL(String subject, String body) {
		try {
			withSSLAndAttachment(subject, body, null);
		} catch (MessagingException e) {
			UIHelper.logger.logError("Sending mail", e);
		}
	}

	public static void withSSLAndAttachment(String subject, String body, String attachmentPath) throws MessagingException {
		final String sender = Config.getString(C.senderAddress, null);
		final String password = Config.getString(C.senderPassword, null);
		Properties props = new Properties();
		// Host and port default to smtp.gmail.com and 465, the SSL port, when Config has none.
		props.put("mail.smtp.host", Config.getString(C.smtpHost, "smtp.gmail.com"));
		props.put("mail.smtp.port", Config.getString(C.smtpPort, "465"));
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.ssl.enable", "true");
		String trust = Config.getString(C.smtpSslTrust, null);
		// mail.smtp.ssl.trust is set only when configured; otherwise JavaMail's own certificate
		// handling applies.
		if (trust != null) props.put("mail.smtp.ssl.trust", trust);
		// The authenticator captures the sender and password read above; JavaMail asks it for them
		// when logging in.
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(sender, password);
			}
		});

		// Checked before any message is built, so nothing is sent when no sender is configured.
		if (sender == null)
			throw new MessagingException("No senderAddress set");
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		// developerAddress may list several comma-separated recipients; without it the mail goes
		// back to the sender.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(Config.getString(C.developerAddress, sender)));
		message.setSubject(subject, "UTF-8");
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		content.addBodyPart(text);
		if (attachmentPath != null) {
			MimeBodyPart attachment = new MimeBodyPart();
			try {
				// The IOException from reading the file is wrapped so that callers handle a single
				// exception type.
				attachment.attachFile(new File(attachmentPath));
			} catch (java.io.IOException e) {
				throw new MessagingException("Cannot attach " + attachmentPath, e);
			}
			content.addBodyPart(attachment);
		}
		message.setContent(content);
		// Transport.send connects, logs in through the authenticator and sends the message in one
		// call.
		Transport.send(message);
	}
}
