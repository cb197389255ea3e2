/*
 * Orders ImageRequests by the natural string order of their keys; non-ImageRequest arguments fail
 * the cast and null keys fail the comparison.
 */
package com.beltavio.android.backend.utils.imageloader;

import java.util.Comparator;

/**
 * Compares two ImageRequests by their key fields.
 */
public class ImageRequestComparator implements Comparator {
    public ImageRequestComparator() {
    }

    public int compare(Object a, Object b) {
        return compareKeys((ImageRequest) a, (ImageRequest) b);
    }
    public int compareKeys(ImageRequest a, ImageRequest b) {
        return a.getKey().compareTo(b.getKey());
    }
}
