/*
 * Keeps a languageCode attribute as trimmed text plus the Locale built from it. As a Transform it
 * writes the stored text back unchanged.
 */
package com.beltavio.android.backend.launchConfiguration;

import java.util.Locale;

import org.simpleframework.xml.transform.Transform;

class LocaleValue implements Transform<LocaleValue> {
    public final String value;
    Locale locale;

    @Override
    public LocaleValue read(String value) {
        return parse(value);
    }

    @Override
    public String write(LocaleValue value) {
        return format(value);
    }

    public LocaleValue(String value) {
        this.value = value;
        if (value != null) {
            // Splits on hyphens. For example, "de-AT" gives language "de" and country "AT", while
            // "de" gives a locale with an empty country. Parts after the second are ignored.
            String[] ss = value.split("-");
            if (ss.length > 1) {
                locale = new Locale(ss[0], ss[1]);
            } else {
                locale = new Locale(value);
            }
        }
    }

    public LocaleValue parse(String s) {
        return new LocaleValue(s.trim());
    }

    public String format(LocaleValue localeValue) {
        return localeValue.value;
    }
}
