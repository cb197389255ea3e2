/*
 * Describes one image for a list or menu: a loader task, a callback task, a key, an optional
 * bitmap or image file, and colors. The loader and callback are only handed to DbTask.deliver,
 * with an optional TaskCallback. The bitmap is decoded from the file the first time it is asked
 * for and kept. showIn shows the shared placeholder and hands the decode to a BitmapLoadTask,
 * which swaps in the real image only if the view's tag is unchanged. Equality and hashing use only
 * key and file.
 */
package com.beltavio.android.backend.utils.imageloader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.beltavio.android.backend.DrawableRes;
import com.beltavio.android.backend.utils.AppUtils;

import java.io.File;

/**
 * ImageRequest holds what is needed to load and show an image: a loader task,
 * a callback task, a key and an optional bitmap or image file.
 *
 * Two ImageRequests are considered equal if they have the same key and file.
 */
public class ImageRequest {
    private static final int DEFAULT_SIZE = 256;
    public static final Integer TRANSPARENT = Color.TRANSPARENT;
    public static final Integer BLACK = Color.BLACK;
    /**
     * Shared by every request and by BitmapLoadTask; the first constructor call loads it from
     * resources, and later calls reuse it.
     */
    static Bitmap placeholder = null;
    private Bitmap bitmap = null;
    private final DbTask loader;
    private final DbTask callback;
    private final String key;
    private final File file;
    private final Integer backgroundColor;
    /**
     * Defaults to black. MenuAdapter applies it only when it is non-null, so passing null leaves
     * the row's text color as it was.
     */
    private Integer textColor = BLACK;

    public ImageRequest(DbTask loader, DbTask callback, String key, Bitmap bitmap, File file, Integer backgroundColor) {
        if(placeholder == null) {
            placeholder = AppUtils.loadResourceBitmap(DrawableRes.loading, DEFAULT_SIZE, DEFAULT_SIZE);
        }
        this.loader = loader;
        this.callback = callback;
        this.key = key;
        this.bitmap = bitmap;
        this.file = file;
        // A null color becomes transparent, so getBackgroundColor never returns null.
        this.backgroundColor = backgroundColor == null ? TRANSPARENT : backgroundColor;
    }

    public ImageRequest(DbTask loader, DbTask callback, String key, Bitmap bitmap, Integer backgroundColor) {
        this(loader, callback, key, bitmap, null, backgroundColor);
    }


    public ImageRequest(DbTask loader, DbTask callback, String key, File file, Integer backgroundColor) {
        this(loader, callback, key, null, file, backgroundColor);
    }

    public ImageRequest(DbTask loader, DbTask callback, String key, File file) {
        this(loader, callback, key, null, file, TRANSPARENT);
    }

    public ImageRequest(DbTask loader, DbTask callback, String key, Bitmap bitmap) {
        this(loader, callback, key, bitmap, null, TRANSPARENT);
    }

    public ImageRequest(DbTask loader, DbTask callback, String key) {
        this(loader, callback, key, null, null, TRANSPARENT);
    }

    public void load() {
        loadWithListener(null);
    }

    public void loadWithListener(TaskCallback listener) {
        if(loader != null) {
            loader.deliver(listener);
        } else {
            // With no loader the request reports itself as not implemented under its key instead
            // of failing.
            AppUtils.showNotImplemented(key);
        }
    }

    public void invokeCallback() {
        invokeCallbackWith(null);
    }
    public void invokeCallbackWith(TaskCallback listener) {
        if(callback != null) {
            callback.deliver(listener);
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * Name of the database file the item stands for; the key unless a subclass knows the file.
     */
    public String getFileName() {
        return key;
    }

    public Bitmap getBitmap() {
        // The decode happens once; later calls return the cached bitmap. A request with neither
        // bitmap nor file returns null. BitmapLoadTask calls this off the main thread.
        if(bitmap == null && file != null) {
            bitmap = AppUtils.loadFileBitmap(file, DEFAULT_SIZE, DEFAULT_SIZE);
        }
        return bitmap;
    }

    public void showIn(ImageView imageView) {
        // With no cached bitmap, the view shows the placeholder while a pool thread decodes the
        // file. The task captures the view's current tag, so callers set the tag before calling
        // this.
        if(bitmap == null) {
            imageView.setImageBitmap(placeholder);
            new BitmapLoadTask(this, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            imageView.setImageBitmap(getBitmap());
        }
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }
    public Integer getTextColor() {
        return textColor;
    }

    /**
     * two image requests are considered equal if they have the same key and the same file
     * @param o - other object (presumed to be an ImageRequest)
     */
    @Override
    public boolean equals(Object o) {
        if(o == null || !(o instanceof ImageRequest)) {
            return false;
        } else {
            ImageRequest that = (ImageRequest) o;
            // Null-safe on both fields: two requests with a null key and a null file are equal.
            return (this.key == that.key || (this.key != null && this.key.equals(that.key)))
                    && (this.file == that.file || (this.file != null && this.file.equals(that.file)));
        }
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only key and file, e.g. key "a" with no file gives 97 * 31 =
        // 3007.
        return (key == null ? 0 : key.hashCode()) * 31 + (file == null ? 0 : file.hashCode());
    }
}
