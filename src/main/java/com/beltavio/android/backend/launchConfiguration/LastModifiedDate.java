/*
 * Holds a lastModified or published timestamp as its raw text plus the Date that
 * DateUtils.parseDate makes of it. It is the Transform for these attributes, and
 * LaunchConfiguration uses it to pick the newer of two configurations.
 */
package com.beltavio.android.backend.launchConfiguration;

import android.util.Log;

import java.util.Date;

import at.ixdavan.bauinf.utils.DateUtils;
import org.simpleframework.xml.transform.Transform;

public class LastModifiedDate implements Transform<LastModifiedDate> {
    public final String value;
    Date date;

    @Override
    public LastModifiedDate read(String value) {
        return parse(value);
    }

    @Override
    public String write(LastModifiedDate value) {
        return format(value);
    }

    public LastModifiedDate(String value) {
        this.value = value;
        if (value != null) {
            // A null result is only logged, so date can stay null while value holds the text.
            date = DateUtils.parseDate(value);
            if (date == null) {
                Log.e(LaunchConfiguration.TAG, "unparsable dateString: '" + value + "'");
            }
        }
    }

    public LastModifiedDate parse(String s) {
        return new LastModifiedDate(s.trim());
    }

    public String format(LastModifiedDate dateString) {
        return dateString.value;
    }

    /**
     * Compares the parsed date, so it needs a constructor that produced a non-null date. isAfter
     * has the same requirement.
     */
    public boolean isBefore(Date d) {
        return this.date.before(d);
    }

    public boolean isAfter(Date d) {
        return this.date.after(d);
    }

    public Date getDate() {
        return date;
    }
}
