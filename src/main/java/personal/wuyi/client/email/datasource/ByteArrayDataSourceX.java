package personal.wuyi.client.email.datasource;

import javax.mail.util.ByteArrayDataSource;

/**
 * An attachment: its bytes and content type, with the file name and the Content-ID that
 * EmailClient puts on the attachment's part.
 */
public class ByteArrayDataSourceX extends ByteArrayDataSource {
    private String fileName;
    private String contentId;

    public ByteArrayDataSourceX(byte[] data, String type, String fileName, String contentId) {
        super(data, type);
        this.fileName = fileName;
        this.contentId = contentId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentId() {
        return contentId;
    }
}
