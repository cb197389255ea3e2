/*
 * Maps a weblink item: a localized screen item plus the required url it points to.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "weblink")
public class Weblink extends LocalizedItem {
    @Attribute(name = "url", required = true)
    public UrlValue url;
}
