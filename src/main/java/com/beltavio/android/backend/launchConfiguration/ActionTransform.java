/*
 * Converts between the className attribute text and ActionClassName for the XML mapper. read and
 * write delegate to parse and format, and parse applies the package prefix check in the
 * ActionClassName constructor.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.transform.Transform;

public class ActionTransform implements Transform<ActionClassName>
{
    @Override
    public ActionClassName read(String value)
    {
        return parse(value);
    }


    @Override
    public String write(ActionClassName value)
    {
        return format(value);
    }


    public ActionClassName parse(String s)
    {
        return new ActionClassName(s);
    }


    public String format(ActionClassName className)
    {
        // Yields null for a name that was rejected at parse time.
        return className.value;
    }
}
