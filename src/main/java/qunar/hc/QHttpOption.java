package qunar.hc;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a request sent through QProxyClient asks for: the headers to add and the HTTP proxy to go
 * through. Without a proxy it goes through the default one (see QProxyOption).
 */
public class QHttpOption {
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    URI proxy;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public URI getProxy() {
        return proxy;
    }

    /**
     * @param hostAndPort the proxy as host:port
     */
    public QHttpOption setProxy(String hostAndPort) {
        proxy = URI.create("http://" + hostAndPort);
        return this;
    }
}
