package com.beltavio.android.backend.utils.imageloader;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads the bitmap of an ImageRequest in the background and shows it in
 * an ImageView, which is only weakly referenced, if the view's tag is unchanged.
 */
class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewRef;
    private final Integer expectedTag;
    final ImageRequest request;

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        showPlaceholder(values);
    }

    // constructor
    public BitmapLoadTask(ImageRequest request, ImageView imageView) {
        this.request = request;
        // The tag is captured now. A view recycled for another row gets a new tag, and this task's
        // results are then ignored. The tag must be an Integer or null.
        this.expectedTag = (Integer) imageView.getTag();
        imageViewRef = new WeakReference<ImageView>(imageView);
    }

    // Decode image in background.
    protected Bitmap loadBitmap(Void... params) {
        // This triggers onProgressUpdate on the UI thread, so the placeholder is shown before the
        // possibly slow decode.
        publishProgress();
        return request.getBitmap();
    }

    // show placeholder
    protected void showPlaceholder(Void... values) {
        super.onProgressUpdate(values);
        ImageView imageView = imageViewRef.get();
        if (imageView != null) {
            Integer tag = (Integer) imageView.getTag();
            // A null expected tag means neither the placeholder nor the bitmap is ever set.
            if(expectedTag != null && expectedTag.equals(tag)) {
                imageView.setImageBitmap(ImageRequest.placeholder);
            }
        }
        return;
    }

    // Once complete, see if ImageView is still around and tag is intact
    // and set bitmap.
    protected void showBitmap(Bitmap bitmap) {
        // A null bitmap, such as from a missing or undecodable file, leaves the current image in
        // place.
        if (imageViewRef != null && bitmap != null) {
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                Integer tag = (Integer) imageView.getTag();
                if(expectedTag != null && expectedTag.equals(tag)) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
