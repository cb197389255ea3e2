/*
 * Adds a required languageCode to a screen item. ScreenEntry.findItemForLocale matches items on
 * its language and country.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;

/**
 * superclass: a localized ScreenItem (weblink, db or app entry)
 * 
 */
public class LocalizedItem extends ScreenItem {
    @Attribute(name = "languageCode", required = true)
    public LocaleValue languageCode;
}
