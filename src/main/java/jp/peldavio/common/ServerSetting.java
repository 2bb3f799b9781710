package jp.peldavio.common;

import java.net.InetAddress;

/**
 * The one setting that points the game's servers at another machine: the system property
 * "nora.server" ("host:port"). Unset, every address stays as the code names it. Set, every HTTP(S)
 * URL goes to http://host:port/&lt;original host&gt;/&lt;path&gt;, and every UDP server address to host, its
 * ports 50010 (matching), 51000 (relay), 50011 (check) and 55554 (item check) to port, port+1,
 * port+2 and port+3. Peers keep their own addresses.
 */
public class ServerSetting {

    private static final int[] UDP_PORTS = {50010, 51000, 50011, 55554};

    public static String get() {
        return System.getProperty("nora.server");
    }

    public static String url(String url) {
        String server = get();
        if (server == null || url == null) {
            return url;
        }
        return url.replaceFirst("^https?://", "http://" + server + "/");
    }

    public static String host(String ip) {
        String server = get();
        return server == null ? ip : server.substring(0, server.lastIndexOf(':'));
    }

    public static int port(InetAddress address, int port) {
        String server = get();
        if (server == null || address == null || !address.getHostAddress().equals(host(null))) {
            return port;
        }
        for (int i = 0; i < UDP_PORTS.length; i++) {
            if (UDP_PORTS[i] == port) {
                return Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)) + i;
            }
        }
        return port;
    }
}
