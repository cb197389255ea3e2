/*
 * Lists the values a field may take, for a choice input.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * The values offered for a form field, and whether other values are allowed too.
 */
public class OptionSet {
    @Attribute(name = "allowsOther", required = false)
    boolean allowsOther;

    /**
     * Inline: option elements sit directly inside optionSet, with no wrapping element.
     */
    @ElementList(entry = "option", inline = true, required = false)
    List<Option> options;
}
