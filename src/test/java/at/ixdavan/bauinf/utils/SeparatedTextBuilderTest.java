/*
 * Checks that appended fields are cut to their limits and that the overall length cap still keeps
 * every separator.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SeparatedTextBuilderTest {

    @Test
    public void fieldsAreCutAndATooLongTextKeepsEverySeparator() {
        SeparatedTextBuilder b = new SeparatedTextBuilder(";", 16, " ", false, true, true);
        b.append("HC").append("123456789", 4).append("a;b").append(null).append("Long Street 5");
        // Trace: "123456789" is cut to 4 characters, the ';' inside "a;b" becomes a space, null
        // gives an empty field, and the 16-character cap cuts "Long Street 5" to "Lon".
        assertEquals("HC;1234;a b;;Lon", b.build());
        assertEquals(16, b.build().length());

        SeparatedTextBuilder tight = new SeparatedTextBuilder(";", 6, " ", false, true, true);
        tight.append("abc").append("def").append("ghi");
        // With a cap of 6, "def" shrinks to "d" so that the separator still fits, and "ghi" is
        // dropped.
        assertEquals("abc;d;", tight.build());
    }
}
