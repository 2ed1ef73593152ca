/*
 * Stand-in for a network thermal printer, a device: it listens on a loopback TCP port, as a
 * printer's raw port 9100 does, and writes out each job it receives, printable bytes as text and
 * ESC/POS control bytes as dots.
 *
 * Run: java stubs/Printer.java PORT
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class Printer {

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("printer: listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket job = server.accept()) {
                    byte[] bytes = job.getInputStream().readAllBytes();
                    String text = new String(bytes, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e\\n]", ".");
                    System.out.println("printer: job of " + bytes.length + " bytes\n" + text);
                }
            }
        }
    }
}
