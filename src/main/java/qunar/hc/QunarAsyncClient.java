package qunar.hc;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Future;

import com.ning.http.client.AsyncHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;

/**
 * Non-blocking HTTP over com.ning's AsyncHttpClient. It honours the JVM's http.proxyHost and
 * http.proxyPort settings as they are when it is created.
 */
public class QunarAsyncClient {
    private final AsyncHttpClient client = new AsyncHttpClient(
            new AsyncHttpClientConfig.Builder().setUseProxyProperties(true).build());

    public <T> Future<T> get(String url, AsyncHandler<T> handler) throws IOException {
        return client.prepareGet(url).execute(handler);
    }

    /**
     * Sends params as a form encoded in charset.
     */
    public <T> Future<T> post(String url, Map<String, String> params, String charset, AsyncHandler<T> handler)
            throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(param.getKey(), charset)).append('=')
                    .append(URLEncoder.encode(param.getValue(), charset));
        }
        return client.preparePost(url)
                .setHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + charset)
                .setBody(body.toString()).execute(handler);
    }

    /**
     * Sends a GET and does not wait for its answer.
     */
    public void getWithoutHandler(String url) throws IOException {
        client.prepareGet(url).execute();
    }
}
