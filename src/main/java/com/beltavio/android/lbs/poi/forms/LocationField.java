package com.beltavio.android.lbs.poi.forms;

/**
 * A form field holding a position.
 */
public class LocationField extends AbstractFormField {
}
