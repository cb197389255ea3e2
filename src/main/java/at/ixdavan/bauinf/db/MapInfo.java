/*
 * Carries a map's id, name, description and dates through ContentInfo; DbMap.toInfo builds it.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;

/** The id, name, description and dates of a map. */
public class MapInfo extends ContentInfo {

    MapInfo(Integer id, String name, String description, Date createdDate, Date modifiedDate) {
        super(id, name, description, createdDate, modifiedDate);
    }
}
