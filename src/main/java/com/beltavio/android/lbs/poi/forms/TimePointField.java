package com.beltavio.android.lbs.poi.forms;

/**
 * A form field holding a date and time.
 */
public class TimePointField extends AbstractFormField {
}
