/*
 * Holds an icon as element text, which ScreenEntry decodes into a bitmap.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Text;

public class IconText {
    // base64-encoded icon image
    @Text(required = true)
    public String text;
}
