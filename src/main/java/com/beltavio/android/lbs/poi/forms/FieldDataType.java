/*
 * Names the kinds of value a form field can carry.
 */
package com.beltavio.android.lbs.poi.forms;

/**
 * The kind of data a form field holds, as the field's type attribute names it.
 */
public enum FieldDataType {
    STRING,
    INTEGER,
    DECIMAL,
    DATE_TIME,
    GEO_POSITION,
    IMAGE,
    EMAIL_ADDRESS
}
