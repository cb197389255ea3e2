/*
 * Plain JUnit checks of two configuration value parsers: a locale read from a language-country
 * text, and a date read from a fixed timestamp pattern.
 */
package com.beltavio.android.backend.launchConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class ConfigurationValuesTest {

    @Test
    public void localeValueSplitsLanguageAndCountry() {
        // Surrounding spaces are trimmed and the hyphen splits language from country. Text without
        // a hyphen gives a locale with the language only.
        assertEquals(new Locale("de", "AT"), new LocaleValue(null).read(" de-AT ").locale);
        assertEquals(new Locale("en"), new LocaleValue(null).read("en").locale);
    }

    @Test
    public void availabilityDateParsesItsPatternAndLeavesOtherTextUnset() {
        Calendar c = Calendar.getInstance();
        // The parsed timestamp is read back through a Calendar to check its year, month and minute
        // fields.
        c.setTime(new AvailabilityDate(null).read("2016-03-01T12:30:00").date);
        assertEquals(2016, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(30, c.get(Calendar.MINUTE));
        // A dotted day.month.year text given to the constructor does not match the pattern and
        // leaves date null, with no exception.
        assertNull(new AvailabilityDate("01.03.2016").date);
    }
}
