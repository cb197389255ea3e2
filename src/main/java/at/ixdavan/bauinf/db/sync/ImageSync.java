/*
 * Downloads pending high-resolution images one at a time. run first reads every pending id and
 * URL. Then, for each image, it fetches it over HTTP, saves it as a FileStore, links it to its
 * high_res_image row, commits and notifies the listeners. An image counts as pending while its
 * file_store_id is NULL, and the count and size queries measure the same set. stop may be called
 * from another thread: it sets a flag checked before each image and aborts the getter.
 */
package at.ixdavan.bauinf.db.sync;

import at.ixdavan.bauinf.comm.HttpGetter;
import at.ixdavan.bauinf.comm.HttpResult;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.util.QueryRunner;

import java.net.URL;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Fetches the high-resolution images that the database lists in high_res_image and does not hold
 * yet, stores each one in file_store and tells the listeners. A run ends when none is left or on
 * stop; the images still pending are fetched by a later run.
 */
public class ImageSync implements Runnable {
    private static final Logger LOG = Logger.getLogger(ImageSync.class);

    /**
     * Shared tail of the pending queries, so count, size and run agree on which images are
     * pending.
     */
    private static final String PENDING = " FROM high_res_image WHERE file_store_id IS NULL";

    private final CadmsDB db;
    private final HttpGetter getter;
    private final List<ImageSyncListener> listeners = new CopyOnWriteArrayList<ImageSyncListener>();
    private volatile boolean stopped = false;

    public ImageSync(CadmsDB db, HttpGetter getter) {
        this.db = db;
        this.getter = getter;
    }

    public void addListener(ImageSyncListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ImageSyncListener listener) {
        listeners.remove(listener);
    }

    /** Ends the run after the image being fetched. */
    public void stop() {
        stopped = true;
        getter.abort();
    }

    public int getPendingCount() {
        // A one-element array, because the lambda cannot assign to a local variable.
        final int[] count = new int[1];
        QueryRunner.select("SELECT COUNT(*) AS n" + PENDING, row -> count[0] = row.getInteger("n"));
        return count[0];
    }

    public long getPendingBytes() {
        final long[] bytes = new long[1];
        // SUM over no rows is NULL, so COALESCE turns an empty set into 0.
        QueryRunner.select("SELECT COALESCE(SUM(size), 0) AS n" + PENDING, row -> bytes[0] = row.getDouble("n").longValue());
        return bytes[0];
    }

    @Override
    public void run() {
        final Map<Integer, String> pending = new LinkedHashMap<Integer, String>();
        // Reading all rows before any download keeps this query apart from the updates below. The
        // linked map keeps the id order.
        QueryRunner.select("SELECT id, url" + PENDING + " ORDER BY id", row -> pending.put(row.getInteger("id"), row.getString("url")));
        for (Map.Entry<Integer, String> image : pending.entrySet()) {
            if (stopped) {
                break;
            }
            try {
                HttpResult result = getter.fetchData(new URL(image.getValue()));
                if (!result.isSuccess()) {
                    LOG.warn("high-resolution image not fetched: " + image.getValue() + " " + result.getError());
                    // The row stays pending and is tried again by a later run.
                    continue;
                }
                String url = image.getValue();
                // The name is the part of the URL after the last slash, so "images/a.jpg" gives
                // "a.jpg". With no slash, the name is the whole URL.
                FileStore file = new FileStore(url.substring(url.lastIndexOf('/') + 1), result.getData(), CadmsDB.imageType(result.getData()));
                file.save();
                QueryRunner.update("UPDATE high_res_image SET file_store_id = ? WHERE id = ?", file.getId(), image.getKey());
                // Listeners are told only after this commit succeeds.
                db.commit();
                for (ImageSyncListener listener : listeners) {
                    listener.onImageDownloaded(file);
                }
            } catch (Exception e) {
                // A failure on one image is logged, and the loop goes on with the next image.
                LOG.error("could not store high-resolution image " + image.getValue(), e);
            }
        }
    }
}
