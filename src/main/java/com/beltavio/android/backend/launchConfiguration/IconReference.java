/*
 * Maps an iconReference element, whose refId selects a sharedIcon by its id within the same
 * ScreenEntry.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "iconReference")
public class IconReference {
    @Attribute(name = "refId", required = true)
    public int refId;
}
