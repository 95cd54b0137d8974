/*
 * Tomcat valve that, once per request, swaps the response for a ResponseWrapper built with the
 * context's session cookie name, then passes control to the next valve. A request note records
 * that the wrapping happened, so a second pass through this valve for the same request forwards
 * the existing response unchanged instead of wrapping it twice.
 */
package com.sap.cloud.runtime.kotyo.tomcat.support;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.connector.ResponseWrapper;
import org.apache.catalina.valves.ValveBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieValve extends ValveBase {
    private static Logger logger = LoggerFactory.getLogger(CookieValve.class);
    static final String DEFAULT_SESSION_COOKIE_NAME = "JSESSIONID";
    static final String RESPONSE_WRAPPED_NOTE_NAME = "response_wrapped";

    public CookieValve() {
        // Passing true declares the valve as supporting asynchronous requests.
        super(true);
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        if (request.getNote(RESPONSE_WRAPPED_NOTE_NAME) != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Original Tomcat response is already wrapped");
            }
            getNext().invoke(request, response);
        } else {
            String sessionCookieName = getSessionCookieName(request);
            Response wrapper = new ResponseWrapper(response,
                    sessionCookieName);
            // Setting the wrapper on the request makes it the response the request refers to from
            // here on, not only the object handed down the pipeline.
            request.setResponse(wrapper);
            if (logger.isDebugEnabled()) {
                logger.debug("Original Tomcat response wrapped in [" + wrapper + "].");
            }

            request.setNote(RESPONSE_WRAPPED_NOTE_NAME, new Object());

            getNext().invoke(request, wrapper);
        }
    }

    String getSessionCookieName(Request request) {
        // Uses the name configured in the servlet context's SessionCookieConfig; when none is set,
        // the Tomcat default name is returned, so the wrapper always receives a non-null name.
        String sessionCookieName = request.getServletContext().getSessionCookieConfig().getName();
        if (sessionCookieName == null) {
            return DEFAULT_SESSION_COOKIE_NAME;
        }

        return sessionCookieName;
    }
}
