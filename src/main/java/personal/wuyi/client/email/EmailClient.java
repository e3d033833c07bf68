/*
 * Sends SMTP email through JavaMail: a client holds the server host, an optional port and a debug
 * flag, and each send call turns an EmailJob into a MimeMessage. Both send paths build a fresh
 * Session per call, then run the same helpers in order: sender and recipients, subject and date,
 * then a multipart body whose first part is the HTML text and whose later parts are the
 * attachments. Any MessagingException, including a malformed address, is logged and rethrown as
 * EmailException.
 */
package personal.wuyi.client.email;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

import personal.wuyi.client.email.datasource.ByteArrayDataSourceX;
import personal.wuyi.client.email.datasource.HTMLDataSource;

public class EmailClient {

    private String host;
    /**
     * Zero means no port was given; sendEmail then leaves mail.smtp.port unset so JavaMail falls
     * back to its default SMTP port.
     */
    private int port = 0;
    /**
     * Passed to Session.setDebug on every send.
     */
    private boolean debug;

    private Logger logger = Logger.getLogger(getClass());
    private String errorMsg = "Error occurred when sending an email";

    /**
     * Port stays 0 and debug stays off.
     */
    public EmailClient(String host) {
        this(host, false);
    }

    public EmailClient(String host, int port) {
        this(host, port, false);
    }

    public EmailClient(String host, boolean debug) {
        this.host = host;
        this.debug = debug;
    }

    public EmailClient(String host, int port, boolean debug) {
        this.host = host;
        this.port = port;
        this.debug = debug;
    }

    /**
     * Delivers through the static Transport.send, which saves the message's changes and sends to
     * every TO, CC and BCC recipient set on it. Authentication and STARTTLS are turned on only by
     * the job's flags; the Authenticator reads the job's user name and password when the session
     * asks for them.
     */
    public void sendEmail(final EmailJob job) throws EmailException {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);

        if (job.isUseAuth()) {
            props.put("mail.smtp.auth", "true");
        }

        // Only a positive port overrides the default.
        if (port > 0) {
            props.put("mail.smtp.port", String.valueOf(port));
        }

        if (job.isUseStarttls()) {
            props.put("mail.smtp.starttls.enable", "true");
        }

        Session session;

        if (job.isUseAuth()) {
            session = Session.getInstance(
                    props,
                    new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(job.getUserName(), job.getPassword());
                        }
                    });
        } else {
            session = Session.getInstance(props);
        }

        session.setDebug(debug);

        try {
            Message msg = new MimeMessage(session);
            setSenderAndReceivers(msg, job);
            setSubject(msg, job);
            setContent(msg, job);
            Transport.send(msg);
        } catch (MessagingException mex) {
            logger.error(errorMsg, mex);
            throw new EmailException(errorMsg, mex);
        }
    }
    
    
    /**
     * Opens one Transport explicitly and closes it through try-with-resources. Only the host is
     * set, so the client's port and the job's auth and STARTTLS flags are not applied on this
     * path, and the body comes from setContent2. sendMessage is given just the TO addresses as its
     * delivery list.
     */
    public void sendEmail2(final EmailJob job) throws EmailException {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);

        Session session  = Session.getInstance(props);
        
        session.setDebug(debug);

        try (Transport bus = session.getTransport("smtp")) {
        	bus.connect();
            Message msg = new MimeMessage(session);
            setSenderAndReceivers(msg, job);
            setSubject(msg, job);
            setContent2(msg, job);
            // sendMessage does not update the headers itself, unlike Transport.send, so
            // saveChanges has to run before it.
            msg.saveChanges();
            bus.sendMessage(msg, transformEmailAddressList(job.getToList()));
        } catch (MessagingException mex) {
            logger.error(errorMsg, mex);
            throw new EmailException(errorMsg, mex);
        }
    }

    /**
     * TO is always set, even from an empty list; CC and BCC headers are added only when their
     * lists are non-empty. None of the three lists may be null, since isEmpty and the loop are
     * called on them directly.
     */
    protected void setSenderAndReceivers(Message msg, EmailJob job)
            throws MessagingException {
        msg.setFrom(new InternetAddress(job.getFrom()));
        msg.setRecipients(Message.RecipientType.TO,
                transformEmailAddressList(job.getToList()));
        if (!job.getCcList().isEmpty()) {
            msg.setRecipients(Message.RecipientType.CC,
                    transformEmailAddressList(job.getCcList()));
        }
        if (!job.getBccList().isEmpty()) {
            msg.setRecipients(Message.RecipientType.BCC,
                    transformEmailAddressList(job.getBccList()));
        }
    }

    /**
     * Transform a list of string-typed email address to an array of
     * {@link InternetAddress} which can be used to set sender and receivers.
     *
     * @param addressStringList
     * @return
     * @throws AddressException
     */
    protected InternetAddress[] transformEmailAddressList(
            List<String> addressStringList) throws AddressException {
        // Each string is parsed by the InternetAddress constructor, which throws AddressException
        // on a malformed entry and so stops the whole send; an empty list yields an empty array.
        List<InternetAddress> internetAddressList = new ArrayList<>();
        for (String addressStr : addressStringList) {
            internetAddressList.add(new InternetAddress(addressStr));
        }
        return internetAddressList.toArray(new InternetAddress[internetAddressList
                .size()]);
    }

    /**
     * Set subject
     *
     * @param msg
     * @param job
     * @throws MessagingException
     */
    protected void setSubject(Message msg, EmailJob job)
            throws MessagingException {
        msg.setSubject(job.getSubject());
        // The sent date is stamped when the message is built, not when the server accepts it.
        msg.setSentDate(new Date());
    }

    /**
     * Set content
     *
     * @param msg
     * @param job
     * @throws MessagingException
     */
    protected void setContent(Message msg, EmailJob job)
            throws MessagingException {
        // Part order is fixed: the text part first, then the attachments in list order.
        Multipart multipart = new MimeMultipart();

        setText(multipart, job);

        if (!job.getAttachmentList().isEmpty()) {
            setAttachments(multipart, job);
        }

        msg.setContent(multipart);
    }
    
    
    /**
     * Same part layout as setContent, but the first part gets its content through a DataHandler
     * over an HTMLDataSource built from the job's content.
     */
    protected void setContent2(Message msg, EmailJob job)
            throws MessagingException {

        Multipart multipart = new MimeMultipart();

        MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setDataHandler( new DataHandler( new HTMLDataSource( job.getContent() ) ) );
        multipart.addBodyPart(htmlPart);

        if (!job.getAttachmentList().isEmpty()) {
            setAttachments(multipart, job);
        }

        msg.setContent(multipart);
    }

    /**
     * Add a text part to {multipart}
     *
     * @param multipart
     * @param job
     * @throws MessagingException
     */
    protected void setText(Multipart multipart, EmailJob job)
            throws MessagingException {
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        // The content is always labelled text/html, so plain text is rendered as HTML.
        messageBodyPart.setContent(job.getContent(), "text/html");
        multipart.addBodyPart(messageBodyPart);
    }

    /**
     * Batch setting attachments from {attachmentList} to {multipart}
     *
     * @param multipart
     * @param job
     * @throws MessagingException
     */
    protected void setAttachments(Multipart multipart, EmailJob job)
            throws MessagingException {
        for (ByteArrayDataSourceX attachment : job.getAttachmentList()) {
            setAttachment(multipart, attachment);
        }
    }

    /**
     * Add an attachment as the next part of {multipart}
     *
     * @param multipart
     * @param attachment
     * @throws MessagingException
     */
    protected void setAttachment(Multipart multipart,
                                 ByteArrayDataSourceX attachment) throws MessagingException {
        MimeBodyPart att = new MimeBodyPart();
        att.setDataHandler(new DataHandler(attachment));
        // The Content-ID header lets an HTML part refer to this attachment by ID; the file name is
        // what the recipient sees.
        att.setHeader("Content-ID", attachment.getContentId());
        att.setFileName(attachment.getFileName());
        multipart.addBodyPart(att);
    }
}
