/*
 * Makes up the tree of a form: it holds its child fields in document order, and some of those
 * children can be subforms themselves. During the read, Simple XML picks each child's class by its
 * element name through the union below. Both to and replyTo become EmailField, so once read, the
 * class alone no longer tells the two apart.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * A form field made of other fields; a whole form is one. Each field is named by its type's XML
 * name (see FieldTypes).
 */
@Root(name = "subform")
public class SubformField extends AbstractFormField {
    /**
     * Inline entries sit directly under subform and may come in any order and mix. The entries
     * here must match the XML names in FieldTypes.
     */
    @ElementListUnion({
            @ElementList(entry = "text", type = TextField.class, inline = true, required = false),
            @ElementList(entry = "number", type = NumberField.class, inline = true, required = false),
            @ElementList(entry = "location", type = LocationField.class, inline = true, required = false),
            @ElementList(entry = "timePoint", type = TimePointField.class, inline = true, required = false),
            @ElementList(entry = "subform", type = SubformField.class, inline = true, required = false),
            @ElementList(entry = "binary", type = BinaryField.class, inline = true, required = false),
            @ElementList(entry = "repetitionElement", type = RepetitionElementField.class, inline = true, required = false),
            @ElementList(entry = "to", type = EmailField.class, inline = true, required = false),
            @ElementList(entry = "replyTo", type = EmailField.class, inline = true, required = false),
    })
    private List<AbstractFormField> fields;

    /**
     * Gives the field's own list, not a copy.
     */
    public List<AbstractFormField> getFields() {
        return fields;
    }
}
