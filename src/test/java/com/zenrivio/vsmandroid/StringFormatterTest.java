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
}
