/*
 * Wraps an item's label. As a Transform it trims the attribute text on read and writes the stored
 * value back, so whitespace around the label in the XML is dropped.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.transform.Transform;

public class LabelText implements Transform<LabelText> {
    public String value;

    @Override
    public LabelText read(String value) {
        return parse(value);
    }

    @Override
    public String write(LabelText value) {
        return format(value);
    }

    public LabelText(String label) {
        this.value = label;
    }

    public LabelText parse(String s) {
        return new LabelText(s.trim());
    }

    public String format(LabelText labelText) {
        return labelText.value;
    }
}
