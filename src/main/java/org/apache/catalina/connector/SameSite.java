/*
 * Rewrites a cookie header string according to browser SameSite support. UNSUPPORTED returns the
 * header unchanged. NONE forces SameSite=None followed by Partitioned, either by replacing an
 * existing SameSite value found by a whole-string regex or by appending both attributes.
 */
package org.apache.catalina.connector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumeration for SameSite attribute of the cookies
 */
public enum SameSite {

    UNSUPPORTED("") {
        @Override
        public String updateCookieHeader(String cookieHeader) {
            if (logger.isDebugEnabled()) {
                logger.debug("Browser version does not support SameSite attribute and such will not be added");
            }
            return cookieHeader;
        }
    },
    NONE("None") {
        @Override
        public String updateCookieHeader(String cookieHeader) {
        	
            // The leading and trailing ".*" let matches() succeed on the whole header, and the
            // greedy prefix means the last SameSite= value is the one captured. For example,
            // "id=1; SameSite=Lax; Secure" becomes "id=1; SameSite=None; Partitioned; Secure".
            Matcher sameSiteMatcher = SAME_SITE_ATTRIBUTE_PATTERN.matcher(cookieHeader);
            StringBuilder updatedCookieHeader = new StringBuilder(cookieHeader);
            if (sameSiteMatcher.matches()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Replacing SameSite value with None");
                }
                updatedCookieHeader.replace(sameSiteMatcher.start(SAME_SITE_GROUP_ID),
                                            sameSiteMatcher.end(SAME_SITE_GROUP_ID),
                                            SameSite.NONE.toString()+PARTITIONED);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding SameSite with value None");
                }
                // With no SameSite attribute present, "id=1" becomes "id=1; SameSite=None;
                // Partitioned".
                updatedCookieHeader.append(SAME_SITE_NONE);
                updatedCookieHeader.append(PARTITIONED);
            }
            return updatedCookieHeader.toString();

        }

    };

    private static final Pattern SAME_SITE_ATTRIBUTE_PATTERN;
    private static final String SAME_SITE_NONE = "; SameSite=None";
    private static final String PARTITIONED = "; Partitioned";
    /**
     * Group 1 holds only the word after "SameSite=", so the replacement keeps the attribute name.
     */
    private static final int SAME_SITE_GROUP_ID = 1;

    static {
        SAME_SITE_ATTRIBUTE_PATTERN=Pattern.compile(".*SameSite=(\\w+).*");
    }

    private String sameSiteValue;
    private static final Logger logger = LoggerFactory.getLogger(SameSite.class);

    SameSite(String sameSiteValue) {
        this.sameSiteValue = sameSiteValue;
    }


    public abstract String updateCookieHeader(String cookieHeader);

    /**
     * Returns the attribute value given to the constructor, which NONE uses as replacement text.
     */
    @Override
    public String toString() {
        return this.sameSiteValue;
    }

}
