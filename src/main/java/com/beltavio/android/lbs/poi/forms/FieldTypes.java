/*
 * Pairs each XML element name of a form field with the Java class it is read into. These are the
 * same pairs that SubformField's element union declares. Because toString gives the XML name, a
 * constant prints as its element name.
 */
package com.beltavio.android.lbs.poi.forms;

/**
 * Enumeration of field types, useful for instanceof associations
 *
 * New typenames can be added to the FieldTypes enum
 *
 */
public enum FieldTypes {

    /**
     * Fallback for any field class that no other constant names exactly.
     */
    UNKNOWN ("unknown", Object.class),
    /**
     * These names must match the entry names in SubformField's field list. A name changed in only
     * one of the two places no longer links that element to its class.
     */
    REPETITION_ELEMENT_TYPE ("repetitionElement", RepetitionElementField.class),
    TEXT_TYPE ("text", TextField.class),
    NUMBER_TYPE ("number", NumberField.class),
    LOCATION_TYPE ("location", LocationField.class),
    TIMEPOINT_TYPE ("timePoint", TimePointField.class),
    SUBFORM_TYPE ("subform", SubformField.class),
    BINARY_TYPE ("binary", BinaryField.class),

    /**
     * Two constants share EmailField. The type lookup takes the first exact match, so an
     * EmailField always gets TO_EMAIL_FIELD_TYPE, and reordering these changes that.
     */
    TO_EMAIL_FIELD_TYPE ("to", EmailField.class),
    REPLYTO_EMAIL_FIELD_TYPE ("replyTo", EmailField.class),
    ;

    /**
     * The field's element name in form XML, which toString also returns.
     */
    private final String xmlTypeName;
    /**
     * A raw Class: UNKNOWN holds Object.class, and every other constant holds a field class.
     */
    private final Class javaClass;

    private FieldTypes(String xmlTypeName, Class c) {
        this.xmlTypeName = xmlTypeName;
        this.javaClass = c;
    }

    public String getXmlTypeName() {
        return xmlTypeName;
    }

    public Class getJavaClass() {
        return javaClass;
    }

    /**
     * Gives the XML name, e.g. "repetitionElement".
     */
    @Override
    public String toString() {
        return this.getXmlTypeName();
    }
}
