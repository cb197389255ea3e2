/*
 * Keeps an action class name read from XML only if it starts with one of the prefixes in
 * VALID_PACKAGES. Otherwise it logs an error and stores null, which toString then reports as a
 * fixed placeholder text.
 */
package com.beltavio.android.backend.launchConfiguration;

import android.util.Log;

public class ActionClassName
{
    public static final String[] VALID_PACKAGES = {"com.beltavio.android.lbs.activities"};
    public final String value;


    ActionClassName(String value)
    {
        boolean valid = false;
        for (String pkg : VALID_PACKAGES)
        {
            if (value.startsWith(pkg))
            {
                valid = true;
                break;
            }
        }

        if (!valid)
        {
            Log.e(LaunchConfiguration.TAG, "invalid app action: " + value);
        }

        // A rejected name leaves value null, so a rejected action is not the same as a missing
        // attribute.
        this.value = (valid ? value : null);
    }


    @Override
    public String toString()
    {
        return (value != null ? value : "invalid-action-class");
    }
}
