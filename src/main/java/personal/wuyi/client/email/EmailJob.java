/*
 * Holds everything one email send needs: credentials, sender, TO, CC and BCC address lists,
 * subject, HTML content, attachments and two switches for SMTP authentication and STARTTLS. Every
 * setter returns this, so a job is built by chaining calls and then handed to EmailClient, which
 * only reads it.
 */
package personal.wuyi.client.email;

import java.util.ArrayList;
import java.util.List;

import personal.wuyi.client.email.datasource.ByteArrayDataSourceX;

public class EmailJob {
    private String userName;
    private String password;
    private String from;
    private List<String> toList;
    private List<String> ccList;
    private List<String> bccList;
    private String subject;
    private String content;
    private List<ByteArrayDataSourceX> attachmentList;
    /**
     * Off by default; while false, EmailClient ignores userName and password.
     */
    private boolean useAuth = false;
    private boolean useStarttls = false;

    /**
     * All four lists start empty rather than null, because EmailClient calls isEmpty on CC, BCC
     * and attachments and iterates TO without a null check.
     */
    public EmailJob() {
        toList = new ArrayList<>();
        ccList = new ArrayList<>();
        bccList = new ArrayList<>();
        attachmentList = new ArrayList<>();
    }

    public String getUserName() {
        return userName;
    }

    public EmailJob setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public EmailJob setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public EmailJob setFrom(String from) {
        this.from = from;
        return this;
    }

    /**
     * Returns the live list, so callers may add addresses through it instead of calling setToList.
     */
    public List<String> getToList() {
        return toList;
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show up here; a
     * null list makes sending fail.
     */
    public EmailJob setToList(List<String> toList) {
        this.toList = toList;
        return this;
    }

    public List<String> getCcList() {
        return ccList;
    }

    public EmailJob setCcList(List<String> ccList) {
        this.ccList = ccList;
        return this;
    }

    public List<String> getBccList() {
        return bccList;
    }

    public EmailJob setBccList(List<String> bccList) {
        this.bccList = bccList;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public EmailJob setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getContent() {
        return content;
    }

    public EmailJob setContent(String content) {
        this.content = content;
        return this;
    }

    public List<ByteArrayDataSourceX> getAttachmentList() {
        return attachmentList;
    }

    public EmailJob setAttachmentList(
            List<ByteArrayDataSourceX> attachmentList) {
        this.attachmentList = attachmentList;
        return this;
    }

    public boolean isUseAuth() {
        return useAuth;
    }

    public EmailJob setUseAuth(boolean useAuth) {
        this.useAuth = useAuth;
        return this;
    }

    public boolean isUseStarttls() {
        return useStarttls;
    }

    public EmailJob setUseStarttls(boolean useStarttls) {
        this.useStarttls = useStarttls;
        return this;
    }

    /**
     * Sets both credentials in one call but leaves useAuth unchanged, so setUseAuth(true) is still
     * needed for EmailClient to use them.
     */
    public EmailJob setAuthentication(String userName, String password) {
        this.userName = userName;
        this.password = password;
        return this;
    }
}
