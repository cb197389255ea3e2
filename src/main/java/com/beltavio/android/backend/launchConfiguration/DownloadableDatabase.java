/*
 * Maps a downloadableDatabase item: a database entry with a required URL, a publication date
 * parsed the same way as lastModified, and a file size held as an int.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "downloadableDatabase")
public class DownloadableDatabase extends DbEntry {
    // the URL of the DB
    @Attribute(name = "url", required = true)
    public UrlValue url;

    // publication date
    @Attribute(name = "published", required = true)
    public LastModifiedDate published;

    // the file size of the database
    @Attribute(name = "fileSize", required = true)
    public int fileSize;
}
