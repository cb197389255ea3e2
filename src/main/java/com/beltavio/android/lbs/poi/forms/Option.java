/*
 * One entry of an OptionSet.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Attribute;

/**
 * One value offered for a form field.
 */
public class Option {
    /**
     * Required by default, so an option element without a value attribute fails the read.
     */
    @Attribute(name = "value")
    String value;
}
