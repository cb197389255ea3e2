/*
 * Acts both as the value of a field id and as Simple XML's converter for it. FormTransformMatcher
 * hands out an instance whose read makes a fresh UniqueId from the attribute text. Equality and
 * hashing go by the text, so ids can be used as map keys.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.transform.Transform;

/**
 * The id of a form field, as the uniqueName attribute and the meta of a field carry it.
 */
public class UniqueId implements Transform<UniqueId> {
    public final String value;

    public UniqueId(String value) {
        this.value = value;
    }

    @Override
    public UniqueId read(String text) {
        // Whitespace around the attribute text is cut off, so " a1 " and "a1" read as the same id.
        return new UniqueId(text.trim());
    }

    @Override
    public String write(UniqueId id) {
        return id.value;
    }

    @Override
    public boolean equals(Object other) {
        // String.valueOf turns a null value into the text "null", so an id holding null equals an
        // id holding "null".
        return other instanceof UniqueId && String.valueOf(value).equals(String.valueOf(((UniqueId) other).value));
    }

    @Override
    public int hashCode() {
        // Uses the same String.valueOf form as equals, so ids that are equal hash alike.
        return String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        // Returns null when the id holds null.
        return value;
    }
}
