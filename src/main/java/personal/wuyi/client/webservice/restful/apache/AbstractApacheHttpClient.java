/*
 * Builds URIs, request bodies and headers for HTTP calls to the host given at construction, then
 * sends GET or POST requests and returns responses whose bodies are already held in memory. A
 * subclass builds a URI with buildURI and, if needed, a text or multipart body. It passes both to
 * sendPostRequest or sendGetRequest. Every multipart builder shares addParts for plain string
 * fields. Both send methods route through a local proxy and hand off to executeAndClose, which
 * owns and closes the client made for that call.
 */
package personal.wuyi.client.webservice.restful.apache;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

public class AbstractApacheHttpClient {

    /**
     * Host name placed in every URI built by buildURI; the scheme and path are given per call.
     */
    protected String host;

    protected Logger logger;
    
    private static final String PROXY_IP = "127.0.0.1";

    protected AbstractApacheHttpClient(String host) {
        this.host = host;
        logger = Logger.getLogger(getClass());
    }

    protected URI buildURI(String scheme, String path, Map<String, String> parametersMap) throws URISyntaxException {
        URIBuilder builder = new URIBuilder();
        builder.setScheme(scheme);
        builder.setHost(host);
        builder.setPath(path);

        if (parametersMap != null) {
            for (Entry<String, String> entry : parametersMap.entrySet()) {
                builder.setParameter(entry.getKey(), entry.getValue());
            }
        }

        return builder.build();
    }

    /**
     * Encodes the text as UTF-8 bytes with no content type set on the entity; null text throws
     * NullPointerException.
     */
    protected HttpEntity buildTextRequestBody(String text) throws UnsupportedEncodingException {
        return new ByteArrayEntity(text.getBytes("UTF-8"));
    }

    protected HttpEntity buildMimeRequestBody(Map<String, String> partsMap) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        addParts(builder, partsMap);
        return builder.build();
    }

    protected HttpEntity buildMimeRequestBodyForFile(String filePath, Map<String, String> partsMap) {
        return buildMimeRequestBodyForFile(new File(filePath), partsMap);
    }

    protected HttpEntity buildMimeRequestBodyForFile(File file, Map<String, String> partsMap) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The part name is fixed as "file" and the file name sent comes from the File itself; the
        // file's bytes are read only when the entity is written out, not here.
        builder.addBinaryBody("file", file);

        addParts(builder, partsMap);

        return builder.build();
    }

    protected HttpEntity buildMimeRequestBodyForBinary(byte[] binary, Map<String, String> partsMap) {
        return buildMimeRequestBodyForBinary(binary, null, partsMap);
    }

    protected HttpEntity buildMimeRequestBodyForBinary(byte[] binary, String fileName, Map<String, String> partsMap) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // Without a file name the bytes go out as a part with no filename; with one they are
        // labelled application/octet-stream under that name.
        if (Strings.isNullOrEmpty(fileName)) {
            builder.addBinaryBody("file", binary);
        } else {
            builder.addBinaryBody("file", binary, ContentType.APPLICATION_OCTET_STREAM, fileName);
        }

        addParts(builder, partsMap);

        return builder.build();
    }

    /**
     * Each map entry becomes a text/plain form field named by its key; a null map adds nothing, so
     * callers may pass null when there are no extra fields.
     */
    protected void addParts(MultipartEntityBuilder builder, Map<String, String> partsMap) {
        if (partsMap != null) {
            for (Entry<String, String> entry : partsMap.entrySet()) {
                builder.addPart(entry.getKey(), new StringBody(entry.getValue(), ContentType.TEXT_PLAIN));
            }
        }
    }

    protected HttpResponse sendPostRequest(URI uri, Map<String, String> headersMap, HttpEntity bodyEntity) throws IOException {
    	
    	//加代理
    	HttpHost proxy = new HttpHost(PROXY_IP, 8888);
    	// Every request goes through the proxy at PROXY_IP, port 8888, and a new client is built
    	// for each call and closed by it; if nothing listens there, execute throws IOException.
    	CloseableHttpClient httpClient = HttpClients.custom().setProxy(proxy).build();
    	
    	HttpPost postRequest = new HttpPost(uri);
        // setHeader replaces any header of the same name, so each map key yields exactly one
        // header.
        addMultipleHeadersToRequest(postRequest, headersMap);

        // A null body sends the POST with no entity.
        if (bodyEntity != null) {
            postRequest.setEntity(bodyEntity);
        }

        return executeAndClose(httpClient, postRequest);
    }

    protected HttpResponse sendGetRequest(URI uri, Map<String, String> headersMap) throws IOException {
    	
    	//加代理
    	HttpHost proxy = new HttpHost(PROXY_IP, 8888);
    	CloseableHttpClient httpClient = HttpClients.custom().setProxy(proxy).build();
    	
    	HttpGet getRequest = new HttpGet(uri);
        addMultipleHeadersToRequest(getRequest, headersMap);

        return executeAndClose(httpClient, getRequest);
    }

    /**
     * Whether execute returns or throws, try-with-resources closes the client; the returned
     * response stays readable only because its entity was buffered first.
     */
    private HttpResponse executeAndClose(CloseableHttpClient httpClient, HttpRequestBase request) throws IOException {
        // The body is read into memory first, so that the client and its connections can be closed.
        try (CloseableHttpClient client = httpClient) {
            HttpResponse response = client.execute(request);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }

    /**
     * Copies the response body to the file at path one byte at a time, creating or overwriting it.
     * The response must carry an entity, since getEntity's result is used without a null check.
     * Responses from the send methods can be read here because their bodies are already buffered.
     */
    public static void saveHttpResponseContentAsFile(HttpResponse response, String path) throws IOException {
        HttpEntity resEntity = response.getEntity();
        try (InputStream is = resEntity.getContent(); FileOutputStream fos = new FileOutputStream(new File(path));) {
            int inByte;
            while ((inByte = is.read()) != -1) {
                fos.write(inByte);
            }
        }
    }

    protected void addMultipleHeadersToRequest(HttpRequestBase request, Map<String, String> headersMap) {
        if (headersMap != null) {
            for (Entry<String, String> entry : headersMap.entrySet()) {
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }
}
