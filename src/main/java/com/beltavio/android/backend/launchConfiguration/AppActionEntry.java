/*
 * Maps an appAction item, which inherits item id, label, icon and language code and must hold both
 * an iOS and an android element.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * an app action entry
 * 
 */
@Root(name = "appAction")
public class AppActionEntry extends LocalizedItem {
    @Element(name = "iOS", required = true)
    public IosAction iOS;

    @Element(name = "android", required = true)
    public AndroidAction android;

}
