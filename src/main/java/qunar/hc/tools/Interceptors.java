package qunar.hc.tools;

import org.apache.http.client.protocol.RequestAcceptEncoding;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.impl.client.AbstractHttpClient;

public class Interceptors {

    /**
     * Switches gzip on or off: when on, the client asks for gzip and hands on bodies decoded.
     */
    public static void gzip(AbstractHttpClient client, boolean on) {
        client.removeRequestInterceptorByClass(RequestAcceptEncoding.class);
        client.removeResponseInterceptorByClass(ResponseContentEncoding.class);
        if (on) {
            client.addRequestInterceptor(new RequestAcceptEncoding());
            client.addResponseInterceptor(new ResponseContentEncoding());
        }
    }
}
