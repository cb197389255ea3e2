/*
 * Maps the android element of an app action: a required className, checked against the allowed
 * package prefixes while it is converted, and an optional actionName.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "android")
public class AndroidAction {
    @Attribute(name = "className", required = true)
    public ActionClassName className;

    @Attribute(name = "actionName", required = false)
    public String actionName;


    @Override
    public String toString() {
        return "className: " + className + ", actionName: " + actionName;
    }
}
