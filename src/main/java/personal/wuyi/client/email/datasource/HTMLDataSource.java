/*
 * Wraps a fixed HTML string as a read-only activation DataSource, so a mail part can carry it as
 * text/html; each read gives a fresh stream over the string's UTF-8 bytes.
 */
package personal.wuyi.client.email.datasource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.activation.DataSource;

/**
 * Serves the HTML text it is built with as text/html.
 */
public class HTMLDataSource implements DataSource {
    private String html;

    public HTMLDataSource(String html) {
        this.html = html;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A new stream per call lets the content be read more than once, and UTF-8 here must agree
        // with the charset in getContentType.
        return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("HTMLDataSource is read-only");
    }

    @Override
    public String getContentType() {
        return "text/html; charset=UTF-8";
    }

    @Override
    public String getName() {
        return "HTMLDataSource";
    }
}
