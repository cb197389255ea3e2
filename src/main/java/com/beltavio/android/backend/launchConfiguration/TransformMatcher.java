/*
 * Tells the XML mapper which Transform converts each custom attribute type. It returns null for
 * every other type, so the mapper uses its own conversion for those.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * custom matcher
 * 
 */
public class TransformMatcher implements Matcher {

  @SuppressWarnings("rawtypes")
  public Transform match(Class type) {
    // The returned objects act only as converters. read builds a new instance from the text, so
    // these null-valued objects never end up in a parsed document.
    if (type.equals(UuidValue.class)) return new UuidValue(null);
    if (type.equals(SchemaVersion.class)) return new SchemaVersion(null);
    if (type.equals(LastModifiedDate.class)) return new LastModifiedDate(null);
    if (type.equals(AvailabilityDate.class)) return new AvailabilityDate(null);

    // For the enums any constant works as the converter, because read uses the static valueOf and
    // write uses the argument, never the receiver.
    if (type.equals(LaunchConfiguration.SecurityModeType.class)) return LaunchConfiguration.SecurityModeType.NONE;
    if (type.equals(LaunchConfiguration.ScreenEntryType.class)) return LaunchConfiguration.ScreenEntryType.APP_ACTION;

    if (type.equals(LabelText.class)) return new LabelText(null);
    if (type.equals(LocaleValue.class)) return new LocaleValue(null);
    
    if (type.equals(UrlValue.class)) return new UrlValue(null);
    
    // ActionClassName has a separate converter class, because its constructor is package-private
    // and logs rejected names.
    if (type.equals(ActionClassName.class)) return new ActionTransform();

    return null;
  }
}
