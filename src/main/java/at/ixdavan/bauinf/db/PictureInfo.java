/*
 * Carries an image row's id, name, description and dates through ContentInfo; only code in this
 * package constructs it.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;

/** The id, name, description and dates of a picture (a row of image). */
public class PictureInfo extends ContentInfo {

    PictureInfo(Integer id, String name, String description, Date createdDate, Date modifiedDate) {
        super(id, name, description, createdDate, modifiedDate);
    }
}
