/*
 * Maps the iOS element of an app action, which holds only its required details attribute as plain
 * text.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "iOS")
public class IosAction {

    @Attribute(name = "details", required = true)
    public String details;
}
