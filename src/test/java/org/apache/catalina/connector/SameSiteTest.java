/*
 * Checks how SameSite rewrites a header: NONE replaces an existing SameSite value where it stands,
 * or appends both attributes, and UNSUPPORTED leaves the header as it is.
 */
package org.apache.catalina.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SameSiteTest {

    @Test
    void noneReplacesAnExistingValueInPlaceOrAppendsBothAttributes() {
        // The Strict value is swapped for None in place, with Partitioned put right after it.
        assertEquals("a=b; SameSite=None; Partitioned; Path=/; HttpOnly",
                SameSite.NONE.updateCookieHeader("a=b; SameSite=Strict; Path=/; HttpOnly"));
        assertEquals("a=b; Path=/; SameSite=None; Partitioned", SameSite.NONE.updateCookieHeader("a=b; Path=/"));
        assertEquals("a=b; Path=/", SameSite.UNSUPPORTED.updateCookieHeader("a=b; Path=/"));
    }
}
