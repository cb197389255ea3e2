/*
 * Wraps a DbImage for display, reading position, size and rotation straight from the image's
 * fields, and keeps the encoded bytes apart from it, null until setData is called.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.utils.GeoPoint;

/**
 * A georeferenced picture to show: a stored image with its data once loaded
 * (CadmsDB.loadPictureData).
 */
public class Picture {
    final DbImage image;

    private byte[] data;

    public Picture(DbImage image) {
        this.image = image;
    }

    /** The centre of the picture, or null if it has no position. */
    public GeoPoint getPosition() {
        // Both coordinates must be present; if either is missing there is no position.
        return image.latitude == null || image.longitude == null ? null
            : new GeoPoint(image.latitude, image.longitude);
    }

    /** The width on the ground in metres, or null if unknown. */
    public Double getWidth() {
        return image.width;
    }

    /** The height on the ground in metres, or null if unknown. */
    public Double getHeight() {
        return image.height;
    }

    /** Degrees counter-clockwise from north up. */
    public double getRotation() {
        return image.rotation;
    }

    /** The encoded image (PNG or JPEG), or null until loaded. */
    public byte[] getData() {
        return data;
    }

    /**
     * The array is stored as given, not copied.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
