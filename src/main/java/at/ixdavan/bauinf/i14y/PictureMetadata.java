/*
 * Holds a picture's name, description, creation time and change time exactly as given to the
 * constructor. Nothing is checked, so any field may be null, and nothing can be changed after
 * construction.
 */
package at.ixdavan.bauinf.i14y;

import java.util.Date;

/**
 * What is known about a picture besides its image data.
 */
public class PictureMetadata {
    private final String name;
    private final String description;
    private final Date created;
    private final Date modified;

    public PictureMetadata(String name, String description, Date created, Date modified) {
        this.name = name;
        this.description = description;
        this.created = created;
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreated() {
        return created;
    }

    /** Null while the picture was never changed. */
    public Date getModified() {
        return modified;
    }
}
