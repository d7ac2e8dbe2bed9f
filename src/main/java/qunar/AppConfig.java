/*
 * Wraps the AppServer for this machine, which ServerManager builds once.
 */
package qunar;

public class AppConfig {
    private final AppServer server;

    public AppConfig(AppServer server) {
        this.server = server;
    }

    public AppServer getServer() {
        return server;
    }
}
