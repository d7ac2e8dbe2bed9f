/*
 * Builds Apache HttpClient 4 clients whose connections come from a thread-safe pool, so one client
 * can serve many threads at once.
 */
package qunar.hc;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * DefaultHttpClient whose connections are pooled: without a manager of its own it takes a
 * ThreadSafeClientConnManager.
 */
public class QunarClient extends DefaultHttpClient {

    public QunarClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
    }

    public static QunarClient createDefaultClient() {
        // A null manager and null params make DefaultHttpClient create its own: the pooled manager
        // comes from the override below, and the parameters are the defaults.
        return new QunarClient(null, null);
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        return new ThreadSafeClientConnManager(SchemeRegistryFactory.createDefault());
    }
}
