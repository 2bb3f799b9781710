// Stand-in for the game's servers (a game's server is not rebuilt here): one HTTP port that answers
// the paths the app calls from the route files in stubs/routes, a placeholder PNG for any image,
// and the UDP services on the next ports: matching (answers "<port>:<ip>" with the sender's own
// address), relay (forwards "<ip>_<port>_<payload>" as "<payload><sender port>_<sender ip>", the
// sender's port appended as the receivers' last field reads it), check ("udp_recv_ok") and item
// check (":ok,:"). A route with the option png=WxH answers a placeholder PNG of that size (for
// sheets that the app slices). The app reaches it through the setting "nora.server"
// (jp.peldavio.common.ServerSetting). Run: java standin.StandInServer [host] [port].
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StandInServer {

    /** One route: a regex found in "host/path?query", options, and the body with its placeholders. */
    static class Route {
        Pattern pattern;
        Map<String, String> options = new HashMap<>();
        StringBuilder body = new StringBuilder();
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<DatagramSocket> udp = new ArrayList<>();
    private final HttpServer http;
    public final String host;
    public final int port;
    /** Every request line the server took, "host/path?query", for tests to look at. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    public StandInServer(String host, int port, File routeDir) throws IOException {
        loadRoutes(routeDir);
        if (port == 0) {
            port = freePorts(host);
        }
        this.host = host;
        this.port = port;
        http = HttpServer.create(new InetSocketAddress(host, port), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        for (int i = 0; i < 4; i++) {
            final int kind = i;
            final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, port + i));
            udp.add(socket);
            Thread t = new Thread(() -> serveUdp(kind, socket), "standin-udp-" + i);
            t.setDaemon(true);
            t.start();
        }
    }

    /** Starts a server on 127.0.0.2 (peers stay on 127.0.0.1) and points the app's setting at it. */
    public static StandInServer startForApp() throws IOException {
        StandInServer server = new StandInServer("127.0.0.2", 0, new File("stubs/routes"));
        System.setProperty("nora.server", server.setting());
        return server;
    }

    public String setting() {
        return host + ":" + port;
    }

    public void stop() {
        http.stop(0);
        for (DatagramSocket s : udp) {
            s.close();
        }
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.2";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StandInServer server = new StandInServer(host, port, new File("stubs/routes"));
        System.out.println("nora.server=" + server.setting());
    }

    private static int freePorts(String host) throws IOException {
        for (int tries = 0; tries < 50; tries++) {
            int p = 20000 + (int) (Math.random() * 20000);
            try {
                for (int i = 0; i < 4; i++) {
                    new DatagramSocket(new InetSocketAddress(host, p + i)).close();
                }
                new java.net.ServerSocket(p, 1, InetAddress.getByName(host)).close();
                return p;
            } catch (IOException busy) {
                // try another
            }
        }
        throw new IOException("no free ports");
    }

    private void loadRoutes(File dir) throws IOException {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".txt"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            Route route = null;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("@ ")) {
                    route = new Route();
                    String[] parts = line.substring(2).split(" \\| ");
                    route.pattern = Pattern.compile(parts[0].trim());
                    for (int i = 1; i < parts.length; i++) {
                        String[] kv = parts[i].split("=", 2);
                        route.options.put(kv[0].trim(), kv[1].trim());
                    }
                    routes.add(route);
                } else if (route != null && !line.startsWith("#")) {
                    route.body.append(line).append('\n');
                }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().getRawPath().substring(1);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        parseParams(query, params);
        byte[] posted = readAll(ex.getRequestBody());
        String form = new String(posted, StandardCharsets.ISO_8859_1);
        if (form.contains("=") && !form.contains("\n")) {
            parseParams(form, params);
        }
        String key = uri + (query == null ? "" : "?" + query);
        requests.add(key);
        byte[] out = null;
        String type = "text/html; charset=UTF-8";
        for (Route r : routes) {
            if (r.pattern.matcher(key).find()) {
                if (r.options.containsKey("png")) {
                    String[] size = r.options.get("png").split("x");
                    out = placeholderPng(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                    type = "image/png";
                    break;
                }
                String charset = r.options.getOrDefault("charset", "UTF-8");
                String body = fill(r.body.toString().replaceAll("\n$", ""), params);
                out = body.getBytes(charset);
                type = r.options.getOrDefault("type", "text/html") + "; charset=" + charset;
                break;
            }
        }
        if (out == null && uri.matches("(?i).*\\.(png|jpe?g|gif|webp)$")) {
            out = placeholderPng();
            type = "image/png";
        }
        if (out == null) {
            System.err.println("standin: no route for " + key);
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static void parseParams(String s, Map<String, String> params) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IllegalArgumentException | IOException bad) {
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(q|server|now|xor):?([^}]*)\\}");

    /** {q:name} a query or form parameter, {server} host:port, {now} epoch seconds, {xor:HEX:N} N ^ HEX. */
    private String fill(String body, Map<String, String> params) {
        Matcher m = PLACEHOLDER.matcher(body);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v;
            switch (m.group(1)) {
                case "q":
                    v = params.getOrDefault(m.group(2), "");
                    break;
                case "server":
                    v = setting();
                    break;
                case "now":
                    v = Long.toString(System.currentTimeMillis() / 1000);
                    break;
                default:
                    String[] a = m.group(2).split(":");
                    v = Integer.toString((int) Long.parseLong(a[0], 16) ^ Integer.parseInt(a[1]));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void serveUdp(int kind, DatagramSocket socket) {
        byte[] buf = new byte[8192];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String data = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String reply = null;
                InetAddress to = p.getAddress();
                int toPort = p.getPort();
                switch (kind) {
                    case 0: // matching: the sender's own address
                        reply = p.getPort() + ":" + p.getAddress().getHostAddress();
                        break;
                    case 1: { // relay: "<ip>_<port>_<payload>"
                        String[] a = data.split("_", 3);
                        if (a.length == 3) {
                            to = InetAddress.getByName(a[0]);
                            toPort = Integer.parseInt(a[1]);
                            reply = a[2] + p.getPort() + "_" + p.getAddress().getHostAddress();
                        }
                        break;
                    }
                    case 2: // check
                        reply = "udp_recv_ok";
                        break;
                    default: // item check
                        reply = ":ok,:";
                }
                if (reply != null) {
                    byte[] b = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(b, b.length, to, toPort));
                }
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** One plain placeholder image: a 300x400 solid PNG (3:4, so sheets of 3x4 cells slice). */
    static byte[] placeholderPng() throws IOException {
        return placeholderPng(300, 400);
    }

    /** A solid PNG of w x h for a route with the option png=WxH. */
    static byte[] placeholderPng(int w, int h) throws IOException {
        byte[] raw = new byte[h * (1 + w * 4)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = y * (1 + w * 4) + 1 + x * 4;
                raw[o] = (byte) 0x90;
                raw[o + 1] = (byte) 0x60;
                raw[o + 2] = (byte) 0xc0;
                raw[o + 3] = (byte) 0xff;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length];
        int zl = d.deflate(z);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0});
        chunk(png, "IDAT", Arrays.copyOf(z, zl));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int32(data.length));
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }
}
