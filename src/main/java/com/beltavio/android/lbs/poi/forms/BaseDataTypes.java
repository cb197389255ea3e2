/*
 * Holds the log tag under which DateTransform logs its warnings and errors.
 */
package com.beltavio.android.lbs.poi.forms;

public class BaseDataTypes {

    static final String TAG = BaseDataTypes.class.getSimpleName();

}
