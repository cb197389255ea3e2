/*
 * Simple XML reads these from a field's options element; every part is optional.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * What a form field takes: whether a value is required, the values to choose from and the choices.
 */
public class DataOptions {
    /**
     * Boxed, so a missing attribute stays null, which is not the same as false.
     */
    @Attribute(name = "required", required = false)
    Boolean required;

    @Element(name = "optionSet", required = false)
    OptionSet optionSet;

    @ElementList(name = "choices", entry = "choice", required = false)
    List<Choice> choices;
}
