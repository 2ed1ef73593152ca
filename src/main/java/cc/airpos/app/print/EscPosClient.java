/*
 * Opens a fresh TCP connection for each buffer, writes the bytes, flushes and closes the socket,
 * and passes any connect or write failure to the caller as IOException.
 */
package cc.airpos.app.print;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Raw ESC/POS over TCP to a network thermal printer (conventionally port 9100). */
public final class EscPosClient {
    private EscPosClient() {}

    public static void send(String host, int port, byte[] escpos, int timeoutMs) throws IOException {
        Socket socket = new Socket();
        try {
            // timeoutMs bounds this connect and, through setSoTimeout, socket reads; it does not
            // bound writes.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            out.write(escpos);
            out.flush();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // best-effort close
            }
        }
    }
}
