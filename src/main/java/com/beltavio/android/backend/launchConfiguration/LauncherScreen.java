/*
 * Root object for the full launcherScreen document as the XML mapper reads it. It holds the schema
 * version, the last modification time, an optional URL of a newer version, and the list of screen
 * entries. parseScreen fills only the three attributes.
 */
package com.beltavio.android.backend.launchConfiguration;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * the launcher screen (list of entries)
 * 
 */
@Root(name = "launcherScreen")
@Namespace(reference = "http://apps.example/player-configuration")
public class LauncherScreen {

    @Attribute(name = "schemaVersion", required = true)
    public SchemaVersion schemaVersion;

    @Attribute(name = "lastModified", required = true)
    public LastModifiedDate lastModified;

    @Attribute(name = "currentVersionUrl", required = false)
    public UrlValue currentVersionUrl;

    @ElementList(entry = "screenEntry", inline = true, required = true)
    public List<ScreenEntry> screenEntries;
}
