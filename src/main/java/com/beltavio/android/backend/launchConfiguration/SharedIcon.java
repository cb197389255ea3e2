package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;

/**
 * a shared icon that may be used via icon references
 * 
 */
public class SharedIcon extends IconText {
    // the id of the shared icon (referred to by the "refId" attribute)
    @Attribute(name = "id", required = true)
    public Integer id;
}
