package com.beltavio.android.lbs.poi.forms;

/**
 * A form field holding a number.
 */
public class NumberField extends AbstractFormField {
}
