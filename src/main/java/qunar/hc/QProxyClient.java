/*
 * An HTTP client that sends every request through a proxy described by a QProxyOption. Each
 * execute overload first calls setOption, which adds the option's headers to the request and
 * stores its proxy as the request's DEFAULT_PROXY parameter, and only then hands the request to
 * the superclass. The static feedback method reports a domain, proxy id and request URL to a
 * feedback service through a shared async client, choosing the prod or beta endpoint from the type
 * of the current host. appConfig and the async client are both created when the class loads, so
 * ServerManager has to be ready before this class is first touched.
 */
package qunar.hc;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import qunar.AppConfig;
import qunar.AppServer;
import qunar.management.ServerManager;

public class QProxyClient extends QunarClient {

    /**
     * Read once at class load from the ServerManager singleton; feedback uses it to find this
     * server's hostname.
     */
    static final AppConfig appConfig = ServerManager.getInstance().getAppConfig();

    public QProxyClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
    }

    public QProxyClient(HttpParams params) {
        this(null, params);
    }

    public QProxyClient() {
        this(null);
    }

    /**
     * Hides QunarClient.createDefaultClient, so calling it through this class gives a
     * proxy-routing client.
     */
    public static QProxyClient createDefaultClient(){
        return new QProxyClient();
    }

    /**
     * Each overload that takes a QHttpOption applies it. Its twin without one applies a new
     * default QHttpOption, so requests sent through these overloads always get proxy routing;
     * when CloseableHttpClient's own overloads call on into a twin, the option applied first stays.
     */
    public CloseableHttpResponse execute(HttpHost target, HttpRequest request,
                                         HttpContext context, QHttpOption option) throws IOException, ClientProtocolException {
        setOption(request, option);
        return super.execute(target, request, context);
    }

    public CloseableHttpResponse execute(HttpHost target, HttpRequest request,
                                         HttpContext context) throws IOException, ClientProtocolException {
        setOption(request, null);
        return super.execute(target, request, context);
    }

    public CloseableHttpResponse execute(HttpHost target, HttpRequest request, QHttpOption option)
            throws IOException, ClientProtocolException {
        setOption(request, option);
        return super.execute(target, request);
    }

    public CloseableHttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        setOption(request, null);
        return super.execute(target, request);
    }

    public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context,
                                         QHttpOption option) throws IOException, ClientProtocolException {
        setOption(request, option);
        return super.execute(request, context);
    }

    public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
        setOption(request, null);
        return super.execute(request, context);
    }

    public CloseableHttpResponse execute(HttpUriRequest request, QHttpOption option)
            throws IOException, ClientProtocolException {
        setOption(request, option);
        return super.execute(request);
    }

    public CloseableHttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        setOption(request, null);
        return super.execute(request);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
                         QHttpOption option) throws IOException, ClientProtocolException {
        setOption(request, option);
        return super.execute(request, responseHandler);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        setOption(request, null);
        return super.execute(request, responseHandler);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
                         HttpContext context, QHttpOption option) throws IOException, ClientProtocolException {
        setOption(request, option);
        return super.execute(request, responseHandler, context);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
                         HttpContext context) throws IOException, ClientProtocolException {
        setOption(request, null);
        return super.execute(request, responseHandler, context);
    }

    public <T> T execute(HttpHost target, HttpRequest request,
                         ResponseHandler<? extends T> responseHandler, QHttpOption option)
            throws IOException, ClientProtocolException {
        setOption(request, option);
        return super.execute(target, request, responseHandler);
    }

    public <T> T execute(HttpHost target, HttpRequest request,
                         ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        setOption(request, null);
        return super.execute(target, request, responseHandler);
    }

    public <T> T execute(HttpHost target, HttpRequest request,
                         ResponseHandler<? extends T> responseHandler, HttpContext context,
                         QHttpOption option) throws IOException, ClientProtocolException {
        setOption(request, option);
        return super.execute(target, request, responseHandler, context);
    }

    public <T> T execute(HttpHost target, HttpRequest request,
                         ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        setOption(request, null);
        return super.execute(target, request, responseHandler, context);
    }

    // Adds the option's headers and routes the request through its proxy. null stands for the
    // default option, which a request that already has its proxy does not take again.
    private void setOption(HttpRequest request, QHttpOption option) {
        if (option == null) {
            if (request.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY) != null)
                return;
            option = new QHttpOption();
        }
        // getRealOption turns the given option into a concrete QProxyOption that supplies both the
        // extra headers and the proxy host and port.
        final QProxyOption realOption = QProxyOption.getRealOption(option);
        for (Map.Entry<String, String> entry: realOption.getHeaders().entrySet()) {
            // addHeader appends, so a header the request already has keeps its value and gains a
            // second one with the same name.
            request.addHeader(entry.getKey(), entry.getValue());
        }
        // HttpHost(host, port) uses the http scheme. Setting this parameter is also the mark that
        // later null-option calls check, so the default option is not applied again.
        request.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                new HttpHost(realOption.getProxy().getHost(), realOption.getProxy().getPort()));
    }

    /**
     * One async client shared by every feedback call for the life of the class; nothing here
     * closes it.
     */
    private static QunarAsyncClient qac = new QunarAsyncClient();

    public static void feedback(String domain, int proxyID, String requestURL) throws IOException {
        // Only a prod host type selects the prod endpoint; every other type goes to beta.
        final AppServer.Type hostType = AppServer.typeOf(appConfig.getServer().getHostname());
        String url;
        if (hostType == AppServer.Type.prod) {
            url = "http://feedback.prod.example:8081/user/feedback?";
        } else
            url = "http://feedback.beta.example/user/feedback?";

        // domain and proxyID are appended as given. requestURL goes through URI.create, which
        // throws IllegalArgumentException on an invalid URI, then toASCIIString, which escapes
        // non-ASCII: "é" becomes "%C3%A9"; it is then encoded whole as one parameter value.
        url += "domain=" + domain + "&QProxy-Router=" + proxyID + "&requestURL="
                + URLEncoder.encode(URI.create(requestURL).toASCIIString(), "UTF-8");
        // The result of getWithoutHandler is not kept, so the caller learns nothing about whether
        // the report arrived.
        qac.getWithoutHandler(url);
    }
}
