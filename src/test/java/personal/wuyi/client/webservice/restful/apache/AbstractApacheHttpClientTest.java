/*
 * Drives AbstractApacheHttpClient through a subclass against an in-test HTTP server. The server
 * records the method, URI and headers of the last request and echoes the request body back.
 * Requests are expected to pass through a proxy, which the GET test confirms from the Via header.
 * The handler overwrites the recorded fields on every request, so each assertion concerns only the
 * request just made. post bundles the common path: send to /post with no headers, check the
 * method, and decode the echoed body as UTF-8.
 */
package personal.wuyi.client.webservice.restful.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * Requests go through tinyproxy on 127.0.0.1:8888 (scripts/start-servers.sh) to a server in the
 * test that answers with the request body.
 */
public class AbstractApacheHttpClientTest {
    /** A caller's subclass, as the library's callers write it. */
    static class EchoClient extends AbstractApacheHttpClient {
        /**
         * The subclass adds nothing, so the tests see only the base class's behaviour.
         */
        EchoClient(String host) {
            super(host);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private EchoClient client;
    private String method;
    private URI uri;
    private Headers headers;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the client is then built with host:port read
        // from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI();
            headers = exchange.getRequestHeaders();
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            // For HttpServer, -1 means there is no response body, which suits an empty echo.
            // Otherwise the fixed length tells the client exactly how many bytes to read.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        client = new EchoClient("127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String post(HttpEntity body) throws Exception {
        HttpResponse response = client.sendPostRequest(client.buildURI("http", "/post", null), null, body);
        assertEquals("POST", method);
        return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }

    @Test
    public void getWithQueryParametersAndHeaders() throws Exception {
        // A TreeMap fixes the parameter order, so the raw query can be compared exactly: page
        // comes before q, and the space in "a b" is encoded as +.
        Map<String, String> parameters = new TreeMap<>();
        parameters.put("q", "a b");
        parameters.put("page", "2");
        URI target = client.buildURI("http", "/search", parameters);
        HttpResponse response = client.sendGetRequest(target, Collections.singletonMap("X-Token", "t1"));

        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("GET", method);
        assertEquals("/search", uri.getPath());
        assertEquals("page=2&q=a+b", uri.getRawQuery());
        assertEquals("t1", headers.getFirst("X-Token"));
        assertTrue(headers.getFirst("Via"), headers.getFirst("Via").contains("tinyproxy"));
    }

    @Test
    public void postTextBody() throws Exception {
        // The non-ASCII é checks that the text body's encoding agrees with the UTF-8 decoding in
        // post.
        assertEquals("héllo", post(client.buildTextRequestBody("héllo")));
    }

    @Test
    public void postMultipartBodies() throws Exception {
        Map<String, String> parts = Collections.singletonMap("title", "report");
        String text = post(client.buildMimeRequestBody(parts));
        assertTrue(text, text.contains("name=\"title\"") && text.contains("report"));

        File file = tmp.newFile("notes.txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        // The file part is expected under the field name file, carrying the local file's name.
        String withFile = post(client.buildMimeRequestBodyForFile(file.getPath(), parts));
        assertTrue(withFile, withFile.contains("name=\"file\"; filename=\"notes.txt\"")
                && withFile.contains("file content") && withFile.contains("report"));

        byte[] binary = "binary bytes".getBytes(StandardCharsets.UTF_8);
        String unnamed = post(client.buildMimeRequestBodyForBinary(binary, parts));
        assertTrue(unnamed, unnamed.contains("binary bytes") && unnamed.contains("name=\"title\""));
        // Without a name the binary part has no filename. With one, and null for the other parts,
        // the filename appears.
        assertFalse(unnamed, unnamed.contains("filename="));
        String named = post(client.buildMimeRequestBodyForBinary(binary, "data.bin", null));
        assertTrue(named, named.contains("name=\"file\"; filename=\"data.bin\"") && named.contains("binary bytes"));
    }

    @Test
    public void repeatedRequestsLeaveNoConnectionsOpen() throws Exception {
        // Counts this process's open file descriptors under Linux /proc before and after 30
        // requests. Fewer than 10 new ones shows that connections are not left open, one per
        // request.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 15; i++) {
            EntityUtils.consume(client.sendGetRequest(client.buildURI("http", "/get", null), null).getEntity());
            post(client.buildTextRequestBody("again"));
        }
        int opened = new File("/proc/self/fd").list().length - openFiles;
        assertTrue(opened + " files opened", opened < 10);
    }

    @Test
    public void saveResponseToFile() throws Exception {
        HttpResponse response = client.sendPostRequest(client.buildURI("http", "/save", null), null,
                client.buildTextRequestBody("saved body"));
        File file = new File(tmp.getRoot(), "response.txt");
        // The static helper works on any response; here the echoed body is written to the file and
        // read back.
        AbstractApacheHttpClient.saveHttpResponseContentAsFile(response, file.getPath());
        assertEquals("saved body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
