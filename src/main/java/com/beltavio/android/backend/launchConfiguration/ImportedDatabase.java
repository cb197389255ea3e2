package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * a database entry imported from a URL
 * 
 */
@Root(name = "importedDatabase")
public class ImportedDatabase extends DbEntry {
    // the URL of the DB
    @Attribute(name = "url", required = true)
    public UrlValue url;
}
