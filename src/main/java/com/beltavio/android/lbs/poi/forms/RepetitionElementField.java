/*
 * Adds bounds to a field that repeats within a form.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Attribute;

/**
 * A form field that is repeated, with the range of how often.
 */
public class RepetitionElementField extends AbstractFormField {
    /**
     * Boxed, so a missing bound reads as null and not as 0.
     */
    @Attribute(name = "rangeStart", required = false)
    private Integer rangeStart;

    @Attribute(name = "rangeEnd", required = false)
    private Integer rangeEnd;

    public Integer getRangeStart() {
        return rangeStart;
    }

    public Integer getRangeEnd() {
        return rangeEnd;
    }
}
