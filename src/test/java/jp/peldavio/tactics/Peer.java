package jp.peldavio.tactics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Another player's device in a tactics battle: a UDP socket on 127.0.0.1 that keeps what it gets. */
final class Peer implements AutoCloseable {
    final DatagramSocket socket;
    final List<String> received = new ArrayList<>();

    Peer() throws IOException {
        // Port 0 lets the system pick a free port; port() reads it back so the device under test
        // can be told where to send.
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        Thread t = new Thread(() -> {
            // One buffer serves every receive, and each packet is turned into a String before the
            // next receive overwrites it; datagrams longer than 2048 bytes arrive cut short.
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    synchronized (received) {
                        received.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // close() makes the blocked receive throw, which ends the thread here.
                    return;
                }
            }
        }, "tactics-peer");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    boolean got(String start) {
        synchronized (received) {
            for (String r : received) {
                if (r.startsWith(start)) {
                    return true;
                }
            }
        }
        return false;
    }

    void send(int port, String data) throws IOException {
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
    }

    @Override
    public void close() {
        socket.close();
    }
}
