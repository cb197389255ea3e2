/*
 * Holds the change metadata of a form field, read from attributes.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Attribute;

/**
 * Id and time of the last change of a form field.
 */
public class Meta {
    @Attribute(name = "uniqueId", required = false)
    UniqueId uniqueId;

    /**
     * Read and written through FormTransformMatcher's DateTransform.
     */
    @Attribute(name = "timestamp", required = false)
    DateTransform timestamp;
}
