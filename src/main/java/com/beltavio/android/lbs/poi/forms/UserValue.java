/*
 * Holds the text a user entered for a field.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Text;

/**
 * The value a user gave to a form field.
 */
public class UserValue {
    /**
     * Taken from the element's text content; an empty element leaves it null.
     */
    @Text(required = false)
    String value;

    /**
     * Simple XML creates the object through this constructor when it reads.
     */
    public UserValue() {
    }

    public UserValue(String value) {
        this.value = value;
    }
}
