/*
 * Stores bitmaps in a DiskLruCache under a "bitmaps" folder, compressing with the format and
 * quality given at construction and decoding on read. open reuses one cache per folder through a
 * shared map, and diskKey shortens long keys before every get and put. When the cache can't be
 * opened, reads return null and writes do nothing.
 */
package com.beltavio.android.backend.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps stored on disk under keys of [a-z0-9_-]{1,120}, least recently used ones dropped first.
 * Caches made for the same folder share one DiskLruCache, which allows only one journal per folder.
 */
public class BitmapDiskCache {
    private static final String TAG = "BitmapDiskCache";
    private static final int MAX_DISK_KEY_LENGTH = 64;
    /**
     * Guarded by the synchronized open; a closed cache in it is replaced by a new one.
     */
    private static final Map<File, DiskLruCache> openCaches = new HashMap<File, DiskLruCache>();

    /**
     * Null when opening failed; this instance never retries.
     */
    private final DiskLruCache cache;
    private final Bitmap.CompressFormat format;
    private final int quality;

    public BitmapDiskCache(Context context, String dirPath, int maxBytes, Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
        this.cache = open(new File(dirPath, "bitmaps"), maxBytes);
    }

    private static synchronized DiskLruCache open(File dir, int maxBytes) {
        DiskLruCache cache = openCaches.get(dir);
        if (cache == null || cache.isClosed()) {
            try {
                // App version 1 and one value per entry, so every entry's bitmap is value 0. A
                // reused cache keeps the maxBytes it was first opened with.
                cache = DiskLruCache.open(dir, 1, 1, maxBytes);
                openCaches.put(dir, cache);
            } catch (IOException e) {
                Log.e(TAG, "bitmap cache not available in " + dir, e);
                cache = null;
            }
        }
        return cache;
    }

    /**
     * DiskLruCache takes keys of at most 64 characters; a longer key is stored under its MD5 sum.
     */
    static String diskKey(String key) {
        // Keys of 64 characters or fewer pass unchanged, so their characters must already suit the
        // cache; a 65-character key becomes 32 lowercase hex digits.
        if (key.length() <= MAX_DISK_KEY_LENGTH) {
            return key;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Java requires MD5 and UTF-8 to be present, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return null if the key is not cached or its bitmap can't be read.
     */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        if (cache != null) {
            try {
                DiskLruCache.Snapshot snapshot = cache.get(diskKey(key));
                if (snapshot != null) {
                    try {
                        // The snapshot is closed even if decoding fails; data that can't be
                        // decoded gives null from decodeStream.
                        bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0));
                    } finally {
                        snapshot.close();
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "could not read cached bitmap " + key, e);
            }
        }
        return bitmap;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (cache != null) {
            try {
                DiskLruCache.Editor editor = cache.edit(diskKey(key));
                // null while another thread writes the same key
                if (editor != null) {
                    OutputStream out = editor.newOutputStream(0);
                    boolean written;
                    try {
                        written = bitmap.compress(format, quality, out);
                    } finally {
                        // The stream is closed before commit or abort, and a failed compression is
                        // aborted so no partial entry stays.
                        out.close();
                    }
                    if (written) {
                        editor.commit();
                    } else {
                        editor.abort();
                    }
                    // Flushing after each put writes the journal at once.
                    cache.flush();
                }
            } catch (IOException e) {
                Log.w(TAG, "could not cache bitmap " + key, e);
            }
        }
    }
}
