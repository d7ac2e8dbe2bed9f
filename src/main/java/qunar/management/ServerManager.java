package qunar.management;

import java.net.InetAddress;
import java.net.UnknownHostException;

import qunar.AppConfig;
import qunar.AppServer;

/**
 * Holds the configuration of this application on this machine, whose host name it reads once.
 */
public class ServerManager {
    private static final ServerManager instance = new ServerManager();
    private final AppConfig appConfig;

    private ServerManager() {
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = "localhost";
        }
        appConfig = new AppConfig(new AppServer(hostname));
    }

    public static ServerManager getInstance() {
        return instance;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }
}
