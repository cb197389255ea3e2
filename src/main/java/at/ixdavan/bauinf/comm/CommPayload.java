package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.utils.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What a client has for the position receiver and not yet sent: one text line per position, the
 * client's id, the time in ms, latitude and longitude in degrees and the height in m (NaN when
 * unknown), separated by tabs.
 */
public class CommPayload {
    private final UUID clientId;
    private final List<String> entries = new ArrayList<String>();

    public CommPayload(UUID clientId) {
        this.clientId = clientId;
    }

    public List<String> getEntries() {
        return entries;
    }

    public void add(GeoPoint position, long timeMillis) {
        entries.add(clientId + "\t" + timeMillis + "\t" + position.getLatitude() + "\t"
                + position.getLongitude() + "\t" + position.getZ());
    }
}
