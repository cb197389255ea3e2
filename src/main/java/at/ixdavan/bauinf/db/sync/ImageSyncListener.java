/*
 * Called by ImageSync with the FileStore it has just saved, after the commit.
 */
package at.ixdavan.bauinf.db.sync;

import at.ixdavan.bauinf.db.poi.FileStore;

/** Told of each high-resolution image that an ImageSync has fetched and stored. */
public interface ImageSyncListener {
    void onImageDownloaded(FileStore image);
}
