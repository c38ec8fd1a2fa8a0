/*
 * Stand-in for a network receipt printer (网络打印机的替身), as the app's SocketManager talks to one.
 * Run: java stubs/server/printer/PrinterStandIn.java [port] [file]   (defaults 9100 and target/printer.bin)
 * Listens on 127.0.0.1 only.
 *
 * - On the print port every connection is read to its end. The status query GS a 15 (1D 61 0F,
 *   "automatic status back") is answered at once with the status of a ready printer, 14 00 00 0F,
 *   and is not kept; every other byte is appended to the file, as the printer would print it.
 * - On the status port, 4000 (the code's fixed heartbeat port), each ESC v (1B 76, paper sensor
 *   status) is answered with 00: paper present. When 4000 is taken, only the print port runs.
 */
package printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on a loopback print port and, if it can be bound, the status port, serving
 * each on its own daemon thread. Print connections hold up to three bytes to catch the status
 * query, reply to it instead of storing it, and append other bytes to the file under one lock.
 * stop closes both sockets, ending the accept loops.
 */
public class PrinterStandIn {

    public static final int DEFAULT_PORT = 9100;
    public static final int STATUS_PORT = 4000;

    private final ServerSocket printSocket;
    private ServerSocket statusSocket;
    private final File file;

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File file = new File(args.length > 1 ? args[1] : "target/printer.bin");
        PrinterStandIn printer = start(port, file);
        System.out.println("printer stand-in on 127.0.0.1:" + printer.getPort() + ", writing " + file);
        // the server threads are daemons: wait here until the process is stopped
        Thread.currentThread().join();
    }

    public static PrinterStandIn start(int port, File file) throws IOException {
        return new PrinterStandIn(port, file);
    }

    private PrinterStandIn(int port, File file) throws IOException {
        this.file = file;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        printSocket = new ServerSocket(port, 50, loopback);
        accept(printSocket, true);
        try {
            statusSocket = new ServerSocket(STATUS_PORT, 50, loopback);
            accept(statusSocket, false);
        } catch (IOException e) {
            statusSocket = null;
        }
    }

    public int getPort() {
        return printSocket.getLocalPort();
    }

    public void stop() {
        close(printSocket);
        if (statusSocket != null) {
            close(statusSocket);
        }
    }

    private static void close(ServerSocket socket) {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    private void accept(final ServerSocket server, final boolean print) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    Thread worker = new Thread(() -> serve(client, print));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket client, boolean print) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] held = new byte[3];
            int heldCount = 0;
            int b;
            while ((b = in.read()) != -1) {
                if (!print) {
                    // Any 0x76 byte gets the fixed reply 00, with no check for a preceding ESC,
                    // while a real printer answers ESC v with its actual paper state.
                    if (b == 0x76) {
                        out.write(0);
                        out.flush();
                    }
                    continue;
                }
                // Bytes that may start GS a 15 are held until the query is complete or broken.
                held[heldCount++] = (byte) b;
                if (isQueryPrefix(held, heldCount)) {
                    if (heldCount == 3) {
                        out.write(new byte[]{0x14, 0, 0, 0x0F});
                        out.flush();
                        heldCount = 0;
                    }
                } else if (heldCount > 1 && b == 0x1D) {
                    // the last byte may start a new query
                    write(held, heldCount - 1);
                    held[0] = (byte) b;
                    heldCount = 1;
                } else {
                    write(held, heldCount);
                    heldCount = 0;
                }
            }
            write(held, heldCount);
        } catch (IOException ignore) {
        }
    }

    private static boolean isQueryPrefix(byte[] bytes, int count) {
        byte[] query = {0x1D, 0x61, 0x0F};
        for (int i = 0; i < count; i++) {
            if (bytes[i] != query[i]) {
                return false;
            }
        }
        return true;
    }

    private synchronized void write(byte[] bytes, int count) throws IOException {
        if (count == 0) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes, 0, count);
        }
    }
}
