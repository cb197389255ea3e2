package at.ixdavan.bauinf.db;

import java.util.Date;

/** What lists of a location's pictures and maps show of each: id, name, description and dates. */
abstract class ContentInfo {
    private final Integer id;
    private final String name;
    private final String description;
    private final Date createdDate;
    private final Date modifiedDate;

    ContentInfo(Integer id, String name, String description, Date createdDate, Date modifiedDate) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /** Null while the row was never changed. */
    public Date getModifiedDate() {
        return modifiedDate;
    }
}
