/*
 * Stand-in for the shop's AirPOS server, which can't be had here: a small HTTP server on
 * loopback that keeps a queue of print jobs per printer token. POST /api/v1/bridge/<token> queues
 * the request's body as one job, as the POS does when a receipt is printed; GET on the same path
 * hands out the oldest waiting job (200 with its bytes), or 204 when none waits.
 *
 * Run: java stubs/ShopServer.java PORT
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ShopServer implements Runnable {

    private static final String BRIDGE = "/api/v1/bridge/";

    private final ServerSocket socket;
    private final Map<String, Queue<byte[]>> jobs = new ConcurrentHashMap<>();

    public ShopServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = new ShopServer(Integer.parseInt(args[0]));
        System.out.println("shop server: http://127.0.0.1:" + server.port() + BRIDGE + "<token>");
        server.run();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    /** Queues one print job for the printer that this token pairs. */
    public void queue(String token, byte[] job) {
        jobs.computeIfAbsent(token, t -> new ConcurrentLinkedQueue<>()).add(job);
        System.out.println("shop server: queued " + job.length + " bytes for " + token);
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(new DataInputStream(client.getInputStream()), client.getOutputStream());
            } catch (IOException e) {
                if (!socket.isClosed()) System.out.println("shop server: " + e);
            }
        }
    }

    private void answer(DataInputStream in, OutputStream out) throws IOException {
        String[] request = line(in).split(" ");
        int length = 0;
        for (String header; !(header = line(in)).isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
        }
        byte[] body = new byte[length];
        in.readFully(body);
        if (request.length < 2 || !request[1].startsWith(BRIDGE)) {
            respond(out, "404 Not Found", new byte[0]);
        } else if ("POST".equals(request[0])) {
            queue(request[1].substring(BRIDGE.length()), body);
            respond(out, "202 Accepted", new byte[0]);
        } else {
            Queue<byte[]> waiting = jobs.get(request[1].substring(BRIDGE.length()));
            byte[] job = waiting == null ? null : waiting.poll();
            if (job == null) respond(out, "204 No Content", new byte[0]);
            else respond(out, "200 OK", job);
        }
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** One header line, without its line end. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
