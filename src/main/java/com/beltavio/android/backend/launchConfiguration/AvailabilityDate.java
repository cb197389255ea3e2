/*
 * Holds an availability bound as its raw text plus the Date parsed from it with PATTERN. As a
 * Transform it trims the attribute text before parsing and writes back the stored text unchanged.
 * The one static FORMAT instance is shared by every object of this class.
 */
package com.beltavio.android.backend.launchConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.transform.Transform;

class AvailabilityDate implements Transform<AvailabilityDate> {
    public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static final SimpleDateFormat FORMAT = new SimpleDateFormat(PATTERN);

    public final String value;
    Date date;

    @Override
    public AvailabilityDate read(String value) {
        return parse(value);
    }

    @Override
    public String write(AvailabilityDate value) {
        return format(value);
    }

    public AvailabilityDate(String value) {
        this.value = value;
        if (value != null) {
            try {
                // Text that does not match PATTERN prints a stack trace and leaves date null,
                // while value keeps the text.
                date = FORMAT.parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public AvailabilityDate parse(String s) {
        return new AvailabilityDate(s.trim());
    }

    public String format(AvailabilityDate dateString) {
        return dateString.value;
    }
}
