package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.utils.GeoPoint;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A TCP connection to a position receiver. Each position sent becomes an entry of the payload,
 * a line of text (see CommPayload); the entries are written in order and each leaves the payload
 * once written, so those that could not be sent stay there.
 */
public class CommChannel {
    private static final Logger LOG = Logger.getLogger(CommChannel.class);
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final Socket socket = new Socket();
    private final Writer out;
    private final CommPayload payload;

    /** Connects to the receiver; throws when it cannot be reached. */
    public CommChannel(String host, int port, UUID clientId) throws IOException {
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        payload = new CommPayload(clientId);
    }

    public CommPayload getPayload() {
        return payload;
    }

    /** Adds the position to the payload and writes all entries not yet sent. */
    public synchronized void send(GeoPoint position) {
        payload.add(position, System.currentTimeMillis());
        List<String> entries = payload.getEntries();
        try {
            while (!entries.isEmpty()) {
                out.write(entries.get(0) + "\n");
                out.flush();
                entries.remove(0);
            }
        } catch (IOException e) {
            LOG.warn("position receiver not reached, " + entries.size() + " entries kept", e);
        }
    }

    public synchronized void close() {
        try {
            socket.close();
        } catch (IOException e) {
            LOG.warn("could not close the connection to the position receiver", e);
        }
    }
}
