package com.beltavio.android.lbs.poi.forms;

/**
 * A form field holding free text.
 */
public class TextField extends AbstractFormField {
}
