package at.ixdavan.bauinf.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a position receiver, the host that collects the positions the app sends
 * (CommChannel), which can't be had. It listens on this machine's loopback address and prints
 * each line a client sends, one client per thread. Run it with
 * {@code java -cp target/classes at.ixdavan.bauinf.comm.PositionReceiver [port]} (7711 by
 * default, the app's General position_receiver_port); the app reaches it at 127.0.0.1.
 */
public class PositionReceiver implements Runnable {
    private final ServerSocket server;
    private final PrintStream out;

    /** Listens on the port, 0 for any free one; prints to out. */
    public PositionReceiver(int port, PrintStream out) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.out = out;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Takes clients until closed. */
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        print(client);
                    }
                }).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void print(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                out.println(line);
            }
            client.close();
        } catch (IOException e) {
            out.println("client lost: " + e);
        }
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        PositionReceiver receiver = new PositionReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 7711, System.out);
        System.out.println("position receiver on 127.0.0.1:" + receiver.getPort());
        receiver.run();
    }
}
