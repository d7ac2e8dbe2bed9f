package qunar.hc;

/**
 * The option that QProxyClient applies: the caller's headers, and its proxy or else the default
 * proxy, host:port in the system property qunar.hc.proxy (localhost:8080, the proxy web app, when
 * unset).
 */
public class QProxyOption extends QHttpOption {

    public static QProxyOption getRealOption(QHttpOption option) {
        QProxyOption real = new QProxyOption();
        real.headers.putAll(option.headers);
        if (option.proxy != null)
            real.proxy = option.proxy;
        else
            real.setProxy(System.getProperty("qunar.hc.proxy", "localhost:8080"));
        return real;
    }
}
