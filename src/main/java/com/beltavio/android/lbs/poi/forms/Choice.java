package com.beltavio.android.lbs.poi.forms;

/**
 * An item of a form field's choices.
 */
public class Choice {
}
