/*
 * Checks two decisions of ResponseWrapper that use no request. One maps a User-Agent string to
 * SameSite.UNSUPPORTED or SameSite.NONE. The other decides by cookie name whether SameSite=None is
 * added. The wrapper is built around a bare Response with the session cookie name "MySid".
 */
package org.apache.catalina.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ResponseWrapperTest {
    private final ResponseWrapper wrapper = new ResponseWrapper(new Response(), "MySid");

    @ParameterizedTest
    @ValueSource(strings = {
        "Mozilla/5.0 (iPhone; CPU iPhone OS 12_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148",
        "Mozilla/5.0 (iPad; CPU OS 12_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36",
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chromium/51.0.2704.79 Safari/537.36",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.1.2 Safari/605.1.15",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/605.1.15 (KHTML, like Gecko)"})
    void userAgentsThatCannotTakeSameSiteNoneAreUnsupported(String userAgent) {
        // Old iOS, Chrome 66, Chromium 51 and Safari on macOS 10.14 are all expected to be
        // unsupported.
        assertEquals(SameSite.UNSUPPORTED, wrapper.checkUserAgentSupportForSameSite(userAgent));
    }

    @ParameterizedTest
    @ValueSource(strings = {
        "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Safari/605.1.15",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148"})
    void otherUserAgentsGetNone(String userAgent) {
        // The last agent differs from the last unsupported one only by the trailing Mobile/15E148
        // token, and that token changes the result to NONE.
        assertEquals(SameSite.NONE, wrapper.checkUserAgentSupportForSameSite(userAgent));
    }

    @Test
    void sessionCookieMatchesInAnyCaseAndTheOthersByPrefix() {
        // The session name matches in any case. JTENANTSESSIONID, sso_domains and slo_domains
        // match as prefixes.
        for (String name : new String[] {"MySid", "MYSID", "JTENANTSESSIONID", "JTENANTSESSIONID_t1", "sso_domains",
                "sso_domains42", "slo_domains_x"}) {
            assertTrue(wrapper.shouldAddSameSiteNone(name), name);
        }
        for (String name : new String[] {null, "JSESSIONID", "MySid2", "other", "x_sso_domains", "SSO_DOMAINS",
                "jtenantsessionid"}) {
            // null and JSESSIONID fail because the name given here is MySid. MySid2 fails because
            // the session name must match whole. The last three show that the prefixes match only
            // at the start and only in their exact case.
            assertFalse(wrapper.shouldAddSameSiteNone(name), name);
        }
    }
}
