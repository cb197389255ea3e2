/*
 * Simple XML fills these from attributes of a field's display element.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Attribute;

/**
 * How a form field is shown: its label and whether it is hidden.
 */
public class DisplayOptions {
    @Attribute(name = "label", required = false)
    private String label;

    /**
     * Primitive, so a missing attribute leaves the field visible (false).
     */
    @Attribute(name = "hidden", required = false)
    private boolean hidden;

    public String getLabel() {
        return label;
    }

    public boolean isHidden() {
        return hidden;
    }
}
