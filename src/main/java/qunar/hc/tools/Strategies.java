package qunar.hc.tools;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

public class Strategies {

    /**
     * Keeps a connection alive as long as the server's Keep-Alive header says, else for millis.
     */
    public static void keepAlive(AbstractHttpClient client, final long millis) {
        client.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                long duration = super.getKeepAliveDuration(response, context);
                return duration < 0 ? millis : duration;
            }
        });
    }
}
