/*
 * Builds a JavaMail SMTP session from system properties, then sends one UTF-8 HTML message to the
 * given recipient.
 */
package com.beltarel.romin.email;

import android.content.Context;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends HTML mail over SMTP. The server and account are the System properties romin.smtp.host
 * (smtp.gmail.com), romin.smtp.port (587, STARTTLS when offered), romin.smtp.user and
 * romin.smtp.password (none; log in only when a user is set) and romin.smtp.from (the user).
 */
public class GMailSender {

    public void sendMail(Context context, String subject, String body, String senderName, String recipient) throws Exception {
        final String user = System.getProperty("romin.smtp.user", "");
        final String password = System.getProperty("romin.smtp.password", "");
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("romin.smtp.host", "smtp.gmail.com"));
        props.put("mail.smtp.port", System.getProperty("romin.smtp.port", "587"));
        props.put("mail.smtp.starttls.enable", "true");
        // SMTP login is turned on only when a user name is set; the authenticator below is
        // consulted only then.
        props.put("mail.smtp.auth", String.valueOf(!user.isEmpty()));
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
        MimeMessage message = new MimeMessage(session);
        // The display name is the caller's senderName, encoded as UTF-8.
        message.setFrom(new InternetAddress(System.getProperty("romin.smtp.from", user), senderName, "UTF-8"));
        // The recipient string is parsed as an address list, so every comma-separated address gets
        // the mail; a malformed one throws.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
        message.setSubject(subject, "UTF-8");
        message.setContent(body, "text/html; charset=utf-8");
        // Blocks on network I/O and throws on any delivery failure; on Android this must run off
        // the main thread.
        Transport.send(message);
    }
}
