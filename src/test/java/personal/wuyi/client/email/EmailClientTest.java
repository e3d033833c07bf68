/*
 * Sends mail through EmailClient to in-process GreenMail SMTP servers and inspects what each
 * recipient's inbox received. Both servers start before and stop after every test, so each test
 * begins with empty inboxes. sendEmail is pointed at the authenticating server on port 3025.
 * sendEmail2 is given only the host, and the test expects its mail on port 25. The helpers check
 * the shape of the message: the HTML part first, then one part per attachment carrying its file
 * name, Content-ID and bytes.
 */
package personal.wuyi.client.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import personal.wuyi.client.email.datasource.ByteArrayDataSourceX;

/**
 * GreenMail SMTP servers: one on port 3025 with a user, one on port 25 for sendEmail2.
 */
public class EmailClientTest {
    private GreenMail server = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
    private GreenMail port25Server = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));

    @Before
    public void startServers() {
        // These credentials match the setAuthentication call in the first test, so its login
        // succeeds.
        server.setUser("sender@a.test", "mailuser", "mailpass");
        server.start();
        port25Server.start();
    }

    @After
    public void stopServers() {
        server.stop();
        port25Server.stop();
    }

    private static EmailJob job() {
        return new EmailJob().setFrom("sender@a.test").setSubject("Report")
                .setToList(Arrays.asList("to1@b.test", "to2@c.test"))
                .setContent("<p>Hello</p>");
    }

    private static ByteArrayDataSourceX attachment(String name) {
        // The Content-ID is the name in angle brackets and the data is the name's own bytes, so
        // assertAttachment can check all three from the name alone.
        return new ByteArrayDataSourceX(name.getBytes(), "application/octet-stream", name, "<" + name + ">");
    }

    @Test
    public void sendEmailDeliversToEveryRecipientWithAttachments() throws Exception {
        EmailJob job = job().setCcList(Arrays.asList("cc@d.test")).setBccList(Arrays.asList("bcc@e.test"))
                .setAttachmentList(Arrays.asList(attachment("one.bin"), attachment("two.bin")))
                .setAuthentication("mailuser", "mailpass").setUseAuth(true);
        new EmailClient("127.0.0.1", 3025).sendEmail(job);

        // Four deliveries are expected: two To, one Cc and one Bcc. Waiting up to 5000 ms keeps
        // the inboxes from being read before the server has stored the mail.
        assertTrue(server.waitForIncomingEmail(5000, 4));
        for (String address : Arrays.asList("to1@b.test", "to2@c.test", "cc@d.test", "bcc@e.test")) {
            List<StoredMessage> received = inbox(server, address);
            assertEquals(1, received.size());
            assertEquals("Report", received.get(0).getMimeMessage().getSubject());
            MimeMultipart parts = (MimeMultipart) received.get(0).getMimeMessage().getContent();
            // Three parts: the HTML body, then the two attachments in the order they were added.
            assertEquals(3, parts.getCount());
            assertHtmlPart(parts.getBodyPart(0));
            assertAttachment(parts.getBodyPart(1), "one.bin");
            assertAttachment(parts.getBodyPart(2), "two.bin");
        }
        // The port 25 server must receive nothing, showing that sendEmail used only the port it
        // was given.
        assertEquals(0, port25Server.getReceivedMessages().length);
    }

    @Test(expected = EmailException.class)
    public void malformedAddressThrows() throws Exception {
        // The doubled @ and the doubled dot make the address malformed, and sendEmail must report
        // that as an EmailException.
        new EmailClient("127.0.0.1", 3025).sendEmail(job().setToList(Arrays.asList("to@@b..test")));
    }

    @Test
    public void sendEmail2DeliversHtmlWithAndWithoutAttachment() throws Exception {
        EmailClient client = new EmailClient("127.0.0.1");
        client.sendEmail2(job());
        client.sendEmail2(job().setSubject("With attachment")
                .setAttachmentList(Collections.singletonList(attachment("one.bin"))));

        // Two messages, each sent to two recipients, make four deliveries.
        assertTrue(port25Server.waitForIncomingEmail(5000, 4));
        List<StoredMessage> received = inbox(port25Server, "to2@c.test");
        assertEquals(2, received.size());
        for (StoredMessage message : received) {
            assertHtmlPart(((MimeMultipart) message.getMimeMessage().getContent()).getBodyPart(0));
        }
        // The second message stored for the recipient is taken to be the second one sent, the one
        // with the attachment.
        MimeMessage withAttachment = received.get(1).getMimeMessage();
        assertEquals("With attachment", withAttachment.getSubject());
        MimeMultipart parts = (MimeMultipart) withAttachment.getContent();
        assertEquals(2, parts.getCount());
        assertAttachment(parts.getBodyPart(1), "one.bin");
    }

    private static List<StoredMessage> inbox(GreenMail mail, String address) throws Exception {
        return mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUserByEmail(address))
                .getMessages();
    }

    private static void assertHtmlPart(BodyPart part) throws Exception {
        assertTrue(part.getContentType(), part.isMimeType("text/html"));
        assertEquals("<p>Hello</p>", part.getContent());
    }

    private static void assertAttachment(BodyPart part, String name) throws Exception {
        assertEquals(name, part.getFileName());
        assertEquals("<" + name + ">", part.getHeader("Content-ID")[0]);
        assertArrayEquals(name.getBytes(), IOUtils.toByteArray(part.getInputStream()));
    }
}
