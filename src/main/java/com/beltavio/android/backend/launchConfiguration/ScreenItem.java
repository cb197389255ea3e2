/*
 * Base for every item in a screen entry: an itemId that defaultItemId refers to, a trimmed label,
 * and an icon.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;

/**
 * superclass: a weblink, db or app action which is displayed in the screen list
 * 
 */
public class ScreenItem {
    @Attribute(name = "itemId", required = true)
    public int itemId;

    @Attribute(name = "label", required = true)
    public LabelText label;

    // an image reference or an icon bitmap given as text
    @ElementUnion({
        @Element(name = "iconReference", required = true, type = IconReference.class),
        @Element(name = "icon", required = true, type = IconText.class)
        })
    public Object icon;
}
