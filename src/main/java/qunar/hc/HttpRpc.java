/*
 * Gives blocking JSON calls on top of QunarAsyncClient. Each get or post hands the request to the
 * async client with a fresh TextHandler, blocks on future.get(), and binds the returned text to
 * the requested type through JsonMapper. The handler aborts on any status but 200, picks the body
 * charset from Content-Type with GB18030 as the default, and collects the body bytes into a buffer
 * it sizes from Content-Length when that header is present. The V2 variants expect a JsonV2
 * envelope and hand back its data only when its status is 0.
 */
package qunar.hc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ning.http.client.AsyncHandler;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.HttpResponseStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.api.json.JsonMapper;
import qunar.api.pojo.exception.RuntimeErrorMessage;
import qunar.api.pojo.json.JsonV2;

public class HttpRpc {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpRpc.class);

    private QunarAsyncClient client;
    private JsonMapper mapper;

    public HttpRpc(QunarAsyncClient client, JsonMapper mapper) {
        this.client = client;
        this.mapper = mapper;
    }

    /**
     * Blocks the calling thread until the response is complete; failures on the async side come
     * out of future.get() as ExecutionException, and binding failures come out as IOException.
     */
    public <T> T get(String url, TypeReference<T> type)
            throws IOException, ExecutionException, InterruptedException {
        Future<String> future = client.get(url, new TextHandler(url));
        return mapper.readValue(future.get(), type);
    }

    /**
     * charset is handed to the async client along with the form parameters; the reply is decoded
     * by the handler's own charset rules.
     */
    public <T> T post(String url, Map<String, String> params, String charset, TypeReference<T> type)
            throws IOException, ExecutionException, InterruptedException {
        Future<String> future = client.post(url, params, charset, new TextHandler(url));
        return mapper.readValue(future.get(), type);
    }

    /**
     * The type names the whole envelope, so get binds the envelope first and unwrap then picks out
     * data.
     */
    public <T> T getV2(String url, TypeReference<JsonV2<T>> type)
            throws IOException, ExecutionException, InterruptedException {
        return unwrap(get(url, type));
    }

    public <T> T postV2(String url, Map<String, String> params, String charset, TypeReference<JsonV2<T>> type)
            throws IOException, ExecutionException, InterruptedException {
        return unwrap(post(url, params, charset, type));
    }

    /**
     * Status 0 is success and returns data; any other status becomes an exception carrying status
     * and message, e.g. status 3 with message "bad city" throws RuntimeErrorMessage(3, "bad
     * city").
     */
    private static <T> T unwrap(JsonV2<T> json) {
        if (json.status != 0) {
            throw new RuntimeErrorMessage(json.status, json.message);
        }
        return json.data;
    }

    /**
     * Used when the reply has no Content-Type header or the header names no charset.
     */
    private static final Charset DEF_CHARSET = Charset.forName("GB18030");
    /**
     * Initial buffer size in bytes when no Content-Length arrives. The buffer still grows past it.
     */
    private static final int DEF_CONTENT_LEN = 500000;

    /**
     * One handler per request. The fields are volatile so that a value written in one callback is
     * visible to whichever thread runs a later one.
     */
    private static class TextHandler implements AsyncHandler<String> {
        private final String url;

        private volatile Charset charset = DEF_CHARSET;
        private volatile ByteArrayOutputStream buffer;

        public TextHandler(String url) {
            this.url = url;
        }

        @Override
        public STATE onStatusReceived(HttpResponseStatus status) throws Exception {
            // Anything else, including 204 and redirects, ends the request with no body buffered.
            if (status.getStatusCode() != 200) {
                LOGGER.info("url[{}] status({}) is not 200, abort!",
                        status.getUrl(), status.getStatusCode());
                return STATE.ABORT;
            }
            return STATE.CONTINUE;
        }

        @Override
        public STATE onHeadersReceived(HttpResponseHeaders headers) throws Exception {
            // For example, "application/json; charset=UTF-8" gives UTF-8, while plain
            // "application/json" falls back to GB18030.
            Charset charset = null;
            String stype = headers.getHeaders().getFirstValue("Content-Type");
            if (stype != null) {
                ContentType contentType = ContentType.parse(stype);
                if (contentType.getCharset() != null)
                    charset = contentType.getCharset();
            }
            if (charset == null)
                charset = DEF_CHARSET;
            this.charset = charset;
            // A non-numeric Content-Length makes Integer.valueOf throw NumberFormatException. A
            // length of 0 or less aborts, and a positive one sizes the buffer exactly, so it does
            // not need to grow.
            if (headers.getHeaders().getFirstValue("Content-Length") != null) {
                int contentLength = Integer.valueOf(headers.getHeaders().getFirstValue("Content-Length"));
                if (contentLength <= 0) {
                    return STATE.ABORT;
                }
                buffer = new ByteArrayOutputStream(contentLength);
            }
            return STATE.CONTINUE;
        }

        @Override
        public STATE onBodyPartReceived(HttpResponseBodyPart bodyPart) throws Exception {
            // The buffer is created lazily here only when no Content-Length arrived.
            if (buffer == null) {
                buffer = new ByteArrayOutputStream(DEF_CONTENT_LEN);
            }
            buffer.write(bodyPart.getBodyPartBytes());
            return STATE.CONTINUE;
        }

        @Override
        public void onThrowable(Throwable t) {
            LOGGER.warn("url[{}] get error", url, t);
        }

        @Override
        public String onCompleted() throws Exception {
            // null when no body bytes were ever received, for instance after an early abort;
            // otherwise the bytes are decoded in one pass with the charset chosen from the
            // headers.
            if (buffer == null)
                return null;
            return buffer.toString(charset.name());
        }
    }
}
