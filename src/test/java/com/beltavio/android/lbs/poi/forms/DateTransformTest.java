/*
 * Exercises DateTransform's parsing in both directions: a padded date-time and a bare date are
 * read into Dates, a Date is written back as date-time text, and text it cannot parse yields a
 * null date but is kept and written unchanged.
 */
package com.beltavio.android.lbs.poi.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTransformTest {

    @Test
    public void readsDateTimeAndDateOnlyAndKeepsUnparsableText() {
        // read trims the spaces around the text before parsing it, so the hour still comes out as
        // 12.
        DateTransform full = (DateTransform) new DateTransform((String) null).read(" 2016-05-01T12:30:00 ");
        Calendar c = Calendar.getInstance();
        c.setTime(full.getDate());
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
        assertEquals("2016-05-01T12:30:00", new DateTransform(full.getDate()).getDateText());

        c.setTime(new DateTransform("2016-05-01").getDate());
        assertEquals(1, c.get(Calendar.DAY_OF_MONTH));

        DateTransform bad = new DateTransform("01.05.2016");
        assertNull(bad.getDate());
        assertEquals("01.05.2016", bad.write(bad));
    }
}
