/*
 * Converts dates to and from text for Simple XML, keeping both forms in one instance. A Date
 * passed in is formatted to text, and a string passed in is parsed to a Date; a null on either
 * side leaves both null and logs a warning.
 */
package com.beltavio.android.lbs.poi.forms;

import android.util.Log;

import at.ixdavan.bauinf.utils.DateUtils;

import java.util.Date;

import org.simpleframework.xml.transform.Transform;

/**
 * <p>Class for converting date strings used in simple serialization/deserialization</p>
 */
public class DateTransform implements Transform {
    public final String dateText;
    private final Date date;

    @Override
    public Object read(String text) {
        return parse(text);
    }

    @Override
    public String write(Object value) {
        // The cast throws ClassCastException unless value is a DateTransform.
        return toText((DateTransform) value);
    }

    public DateTransform(Date date) {
        this.date = date;
        if (date != null) {
            dateText = DateUtils.format(date);
        } else {
            Log.w(BaseDataTypes.TAG, "Date instance is null", new RuntimeException());
            dateText = null;
        }
    }

    public DateTransform(String dateString) {
        this.dateText = dateString;

        if (dateString != null) {
            date = DateUtils.parseDate(dateString);

            // An unparsable string keeps its text but leaves date null, so getDateText still
            // returns the input.
            if (date == null) {
                Log.e(BaseDataTypes.TAG, "unparsable dateString: '" + dateString + "'");
            }
        } else {
            Log.w(BaseDataTypes.TAG, "dateString is null", new RuntimeException());
            date = null;
        }
    }

    public DateTransform parse(String value) {
        // Whitespace is trimmed before parsing; a null value throws NullPointerException here.
        return new DateTransform(value.trim());
    }

    public String toText(DateTransform value) {
        return value.dateText;
    }

    public String getDateText() {
        return dateText;
    }

    public Date getDate() {
        return date;
    }
}
