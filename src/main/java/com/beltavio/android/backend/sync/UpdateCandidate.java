/*
 * Names a database whose remote URL is polled, along with the Last-Modified value to send and a
 * handler fixed at submission. equals and hashCode use only dbId. Because of that, the checker's
 * list holds at most one candidate per database, and removing an equal candidate matches on id
 * alone.
 */
package com.beltavio.android.backend.sync;

import java.net.URL;
import java.util.UUID;

// immutable element
public class UpdateCandidate {
    public final URL url;
    public final String lastModified;
    public final UUID dbId;
    UpdateHandler handler;

    public UpdateCandidate(URL url, String lastModified, UUID dbId) {
        this.url = url;
        this.lastModified = lastModified;
        this.dbId = dbId;
    }

    final void setHandler(UpdateHandler handler) {
        if (this.handler != null) throw new IllegalStateException("handler can only be set once");
        this.handler = handler;
    }
    @SuppressWarnings("unused")
    private UpdateHandler getHandler() { return handler; }

    @Override
    public boolean equals(Object other) {
        if (other instanceof UpdateCandidate) {
            UpdateCandidate oc = (UpdateCandidate)other;
            return dbId.equals(oc.dbId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return dbId.hashCode();
    }

    @Override
    public String toString() {
        return "dbId=" + dbId + ", lastModified: '" + lastModified + "', url: " + url;
    }
}
