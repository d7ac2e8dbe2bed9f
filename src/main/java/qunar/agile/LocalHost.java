/*
 * Gathers the addresses of every network interface on this machine into one list. Interfaces come
 * in the order the JVM enumerates them, and each interface's addresses follow in turn.
 */
package qunar.agile;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalHost {

    /**
     * Every address of this machine's network interfaces, loopback included.
     */
    public static List<InetAddress> getAll() {
        List<InetAddress> all = new ArrayList<InetAddress>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                all.addAll(Collections.list(ni.getInetAddresses()));
            }
        } catch (SocketException e) {
            // A failure to enumerate the interfaces becomes unchecked, so callers need not declare
            // SocketException.
            throw new IllegalStateException("can't list the network interfaces", e);
        }
        return all;
    }
}
