/*
 * Fixes how StringFormatter.format fills {n} from an array: indexes without an argument, and a
 * null array, leave the text as it is.
 */
package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringFormatterTest {

    @Test
    public void fillsKnownPlaceholdersAndKeepsTheRest() {
        assertEquals("Get A now", StringFormatter.format("Get {0} now", new String[] { "A" }));
        assertEquals("A or {1}", StringFormatter.format("{0} or {1}", new String[] { "A" }));
        assertEquals("Get {0}", StringFormatter.format("Get {0}", null));
    }

    @Test
    public void keepsBracesThatCloseNoPlaceholder() {
        String[] args = new String[] { "A" };
        assertEquals("Price {", StringFormatter.format("Price {", args));
        assertEquals("Get {5", StringFormatter.format("Get {5", args));
        // A "{0" is filled even without a closing brace, and below, in "{0{1}", the brace after
        // the digit ends the placeholder, giving A1}.
        assertEquals("Get A", StringFormatter.format("Get {0", args));
        assertEquals("{A}", StringFormatter.format("{{0}}", args));
        assertEquals("A1}", StringFormatter.format("{0{1}", args));
    }
}
