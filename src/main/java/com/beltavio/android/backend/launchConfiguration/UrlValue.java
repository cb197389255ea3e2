/*
 * Keeps a URL attribute as trimmed text plus a java.net.URL built from it. A malformed URL only
 * prints a stack trace and leaves url null, while value still holds the text.
 */
package com.beltavio.android.backend.launchConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

import org.simpleframework.xml.transform.Transform;

public class UrlValue implements Transform<UrlValue> {
    public String value;
    URL url;

    @Override
    public UrlValue read(String value) {
        return parse(value);
    }

    @Override
    public String write(UrlValue value) {
        return format(value);
    }

    public UrlValue(String url) {
        this.value = url;
        if (value != null) {
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public UrlValue parse(String s) {
        return new UrlValue(s.trim());
    }

    public String format(UrlValue urlValue) {
        return urlValue.value;
    }
}
