/*
 * A Simple XML Matcher is asked for each attribute type it reads or writes. This one hands out the
 * form's own converters for ids and timestamps and leaves every other type to Simple's built-in
 * transforms.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * The transforms of the form attributes that are not plain values; give it to the Persister that
 * reads a form.
 */
public class FormTransformMatcher implements Matcher {

    @SuppressWarnings("rawtypes")
    public Transform match(Class type) {
        // The instance returned serves only as the converter; its read method returns a new
        // UniqueId for each attribute.
        if (type.equals(UniqueId.class)) return new UniqueId(null);
        // The cast selects DateTransform's String constructor.
        if (type.equals(DateTransform.class)) return new DateTransform((String) null);
        // Returning null tells Simple to use its own transform for this type.
        return null;
    }
}
