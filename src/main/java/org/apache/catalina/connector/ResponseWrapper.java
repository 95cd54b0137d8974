/*
 * Tomcat connector Response that forwards almost every call to a wrapped Response and steps in
 * only on cookie output. It passes the Set-Cookie text of the session cookie, tenant session
 * cookies and the two domain cookie families through SameSite.updateCookieHeader. The SameSite
 * value comes from the request's User-Agent; it is computed on first need and stored as a request
 * note for later cookies on that request. getResponse builds the delegate's facade around this
 * wrapper, so application cookie calls reach these overrides. Living in Tomcat's connector package
 * gives it access to the delegate's facade and included fields.
 */
package org.apache.catalina.connector;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.coyote.ContinueResponseTiming;
import org.apache.tomcat.util.http.MimeHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper to the original Tomcat Response.
 *
 * Its responsibility is to override cookie creation so that the "SameSite"
 * attribute of the session, tenant session and domain cookies is set according
 * to the detected user-agent.
 */
public class ResponseWrapper extends Response {
    /**
     * Tenant session cookies are matched by this prefix, so any name starting with it, including
     * one with a suffix, qualifies.
     */
    static final String JTENANTSESSIONID_COOKIE_NAME = "JTENANTSESSIONID";
    static final String USER_AGENT_HEADER_NAME = "User-Agent";
    /**
     * Request note key under which the computed SameSite value is cached for the rest of the
     * request.
     */
    static final String SAMESITE_NOTE_NAME = "SameSite_attr";
    /**
     * Prefixes matched with startsWith in shouldAddSameSiteNone, together with the tenant session
     * prefix.
     */
    static final String DOMAIN_COOKIE_PREFIX = "sso_domains";
    static final String DOMAIN_LOGOUT_COOKIE_PREFIX = "slo_domains";
    private static final String SET_COOKIE_HEADER_NAME = "Set-Cookie";

    private static final Logger logger = LoggerFactory.getLogger(ResponseWrapper.class);

    /**
     * Compared case-insensitively in shouldAddSameSiteNone; it must be non-null, which CookieValve
     * ensures by falling back to the default name.
     */
    private final String sessionCookieName;
    /**
     * The Tomcat response every overridden method here forwards to, so status, headers, buffers
     * and commit state live there.
     */
    private final Response delegate;

    public ResponseWrapper(Response response, String sessionCookieName) {
        this.sessionCookieName = sessionCookieName;
        this.delegate = response;
    }

    /**
     * Lifecycle setters forward to the delegate, so connector and coyote state are held only
     * there.
     */
    @Override
    public void setConnector(Connector connector) {
        delegate.setConnector(connector);
    }

    @Override
    public void setCoyoteResponse(org.apache.coyote.Response coyoteResponse) {
        delegate.setCoyoteResponse(coyoteResponse);
    }

    @Override
    public org.apache.coyote.Response getCoyoteResponse() {
        return delegate.getCoyoteResponse();
    }

    @Override
    public Context getContext() {
        return delegate.getContext();
    }

    @Override
    public void recycle() {
        // Recycles the delegate only; CookieValve creates a fresh wrapper for each request it
        // wraps.
        delegate.recycle();
    }

    @Override
    public List<Cookie> getCookies() {
        return delegate.getCookies();
    }

    @Override
    public long getContentWritten() {
        return delegate.getContentWritten();
    }

    @Override
    public long getBytesWritten(boolean flush) {
        return delegate.getBytesWritten(flush);
    }

    @Override
    public void setAppCommitted(boolean appCommitted) {
        delegate.setAppCommitted(appCommitted);
    }

    @Override
    public boolean isAppCommitted() {
        return delegate.isAppCommitted();
    }

    @Override
    public Request getRequest() {
        return delegate.getRequest();
    }

    @Override
    public void setRequest(Request request) {
        delegate.setRequest(request);
    }

    @Override
    public HttpServletResponse getResponse() {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getResponse() of ResponseWrapper instance [" + this + "].");
        }

        // The facade is created lazily and wraps this wrapper rather than the delegate, so
        // application calls such as addCookie on it route through the overrides below; if the
        // delegate already has a facade, that one is returned unchanged.
        if (delegate.facade == null) {
            delegate.facade = new ResponseFacade(this);
            delegate.setResponse(delegate.facade);
        }

        return delegate.getResponse();
    }

    @Override
    public void setResponse(HttpServletResponse applicationResponse) {
        delegate.setResponse(applicationResponse);
    }

    @Override
    public void setSuspended(boolean suspended) {
        delegate.setSuspended(suspended);
    }

    @Override
    public boolean isSuspended() {
        return delegate.isSuspended();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public boolean setError() {
        return delegate.setError();
    }

    @Override
    public boolean isError() {
        return delegate.isError();
    }

    @Override
    public boolean isErrorReportRequired() {
        return delegate.isErrorReportRequired();
    }

    @Override
    public boolean setErrorReported() {
        return delegate.setErrorReported();
    }

    @Override
    public void finishResponse() throws IOException {
        delegate.finishResponse();
    }

    @Override
    public int getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public PrintWriter getReporter() throws IOException {
        return delegate.getReporter();
    }

    @Override
    public void flushBuffer() throws IOException {
        delegate.flushBuffer();
    }

    @Override
    public int getBufferSize() {
        return delegate.getBufferSize();
    }

    @Override
    public String getCharacterEncoding() {
        return delegate.getCharacterEncoding();
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    @Override
    public Locale getLocale() {
        return delegate.getLocale();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return delegate.getWriter();
    }

    @Override
    public boolean isCommitted() {
        return delegate.isCommitted();
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public void resetBuffer() {
        delegate.resetBuffer();
    }

    @Override
    public void resetBuffer(boolean resetWriterStreamFlags) {
        delegate.resetBuffer(resetWriterStreamFlags);
    }

    @Override
    public void setBufferSize(int size) {
        delegate.setBufferSize(size);
    }

    @Override
    public void setContentLength(int length) {
        delegate.setContentLength(length);
    }

    @Override
    public void setContentLengthLong(long length) {
        delegate.setContentLengthLong(length);
    }

    @Override
    public void setContentType(String type) {
        delegate.setContentType(type);
    }

    @Override
    public void setCharacterEncoding(String charset) {
        delegate.setCharacterEncoding(charset);
    }

    @Override
    public void setLocale(Locale locale) {
        delegate.setLocale(locale);
    }

    @Override
    public String getHeader(String name) {
        return delegate.getHeader(name);
    }

    @Override
    public Collection<String> getHeaderNames() {
        return delegate.getHeaderNames();
    }

    @Override
    public Collection<String> getHeaders(String name) {
        return delegate.getHeaders(name);
    }

    @Override
    public String getMessage() {
        return delegate.getMessage();
    }

    @Override
    public int getStatus() {
        return delegate.getStatus();
    }

    /**
     * Overrides behavior in ancestor class for cookie creation.
     */
    @Override
    public void addCookie(Cookie cookie) {
        // Cookies are ignored while the response is included or committed; otherwise the delegate
        // writes the Set-Cookie header first, and the matching header is then rewritten in place.
        if (!delegate.included && !delegate.isCommitted()) {
            delegate.addCookie(cookie);
            // The name check runs only after the delegate has accepted the cookie; cookies outside
            // the filtered families are left exactly as the delegate wrote them.
            String cookieName = cookie.getName();
            if (shouldAddSameSiteNone(cookieName)) {
                replaceCookieHeader(cookieName, getSameSite());
            }
        } else if (logger.isDebugEnabled()) {
            logger.debug("Wrapped response is already committed or included [" + delegate.included
                    + "] and cookie with name [" + cookie.getName() + "] cannot be added.");
        }
    }

    private void replaceCookieHeader(String cookieName, SameSite sameSite) {
        // Appending '=' makes the match exact on the name: for cookie JSESSIONID, a header value
        // JSESSIONID=abc; Path=/ matches but JSESSIONID2=xyz does not.
        String startsWith = cookieName + '=';
        // iterate over the headers and modify the cookie header
        MimeHeaders headers = getCoyoteResponse().getMimeHeaders();
        int headersSize = headers.size();
        // Every Set-Cookie header for the name is rewritten, including one added earlier for the
        // same cookie; the header name must match Set-Cookie with that exact case.
        for (int currentHeaderIndex = 0; currentHeaderIndex < headersSize; currentHeaderIndex++) {
            // Names and values are held as MessageBytes and are converted to strings only for the
            // comparison.
            String headerName = headers.getName(currentHeaderIndex).toString();
            String headerValue = headers.getValue(currentHeaderIndex).toString();
            if (headerName.equals(SET_COOKIE_HEADER_NAME) && headerValue.startsWith(startsWith)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "Found cookie with name [" + cookieName + "]; Adding SameSite=None and Partitioned attributes");
                }
                // Writes the new text into the value at the same index, so the header keeps its
                // position among the others.
                headers.getValue(currentHeaderIndex).setString(sameSite.updateCookieHeader(headerValue));
            }
        }
    }

    /**
     * Overrides behavior in ancestor class for session cookie creation.
     */
    @Override
    public void addSessionCookieInternal(Cookie cookie) {
        // Unlike addCookie, there is no included check and no name filter: every session cookie
        // added through this path gets its header rewritten.
        if (!delegate.isCommitted()) {
            delegate.addSessionCookieInternal(cookie);
            replaceCookieHeader(cookie.getName(), getSameSite());
        } else if (logger.isDebugEnabled()) {
            logger.debug("Wrapped response is already committed and session cookie cannot be added.");
        }
    }

    /**
     * Overrides behavior in ancestor class to craft the "SameSite" attribute in the
     * cookie string, according to the user-agent detection.
     */
    @Override
    public String generateCookieString(Cookie cookie) {
        // The delegate builds the base cookie string; the SameSite adjustment is applied only to
        // names accepted by shouldAddSameSiteNone, and others are returned untouched.
        String cookieString = delegate.generateCookieString(cookie);

        if (shouldAddSameSiteNone(cookie.getName())) {
            return getSameSite().updateCookieHeader(cookieString);
        }

        return cookieString;
    }

    /**
     * Whether should add the "SameSite" cookie attribute, depending on the name of
     * the cookie. The session cookie name is compared ignoring case, the other
     * cookies by prefix.
     */
    @SuppressWarnings("squid:S1067")
    boolean shouldAddSameSiteNone(String cookieName) {
        // Null names are rejected before the prefix checks, which call methods on the name.
        if (cookieName == null) {
            return false;
        }

        // session cookie
        if (!sessionCookieName.equalsIgnoreCase(cookieName) &&
        // tenant session cookie
                !cookieName.startsWith(JTENANTSESSIONID_COOKIE_NAME) &&
                // tenant domain cookie
                !cookieName.startsWith(DOMAIN_COOKIE_PREFIX)
                && !cookieName.startsWith(DOMAIN_LOGOUT_COOKIE_PREFIX)) {
            return false;
        }

        return true;
    }

    /**
     * Only called once a cookie name has qualified or a session cookie is added, so requests that
     * set no such cookie never parse the User-Agent.
     */
    private SameSite getSameSite() {
        Request request = delegate.getRequest();

        // A note found here was stored by an earlier call on the same request, so the User-Agent
        // is parsed at most once per request.
        if (request.getNote(SAMESITE_NOTE_NAME) != null) {
            SameSite storedSameSite = (SameSite) request.getNote(SAMESITE_NOTE_NAME);
            if (logger.isDebugEnabled()) {
                logger.debug("Will use already calculated SameSite for request [" + request + "] with value ["
                        + storedSameSite + "]");
            }
            return storedSameSite;
        }

        SameSite sameSite = calculateSameSite(request);
        if (logger.isDebugEnabled()) {
            logger.debug("SameSite attrbute calculated for request [" + request + "] is with value ["
                    + sameSite.toString() + "]");
        }
        // calculateSameSite always returns an enum constant, never null, so the null check above
        // reliably tells a cached value apart from a missing one.
        request.setNote(SAMESITE_NOTE_NAME, sameSite);

        return sameSite;
    }

    private SameSite calculateSameSite(Request request) {
        String userAgent = request.getHeader(USER_AGENT_HEADER_NAME);
        // the User-Agent header may be omitted by clients
        if (isUserAgentPresent(userAgent)) {
            return checkUserAgentSupportForSameSite(userAgent);
        }

        // default when no user-agent is sent
        return SameSite.NONE;
    }

    private boolean isUserAgentPresent(String userAgent) {
        if (userAgent == null || userAgent.isEmpty()) {
            if (logger.isWarnEnabled()) {
                logger.warn("User-Agent header missing");
            }
            return false;
        }
        return true;
    }

    @SuppressWarnings("squid:S1066") // Collapsible "if" statements should be merged
    SameSite checkUserAgentSupportForSameSite(String userAgent) {
        // Any one match selects UNSUPPORTED; for example, an agent containing iPhone OS 12_4
        // yields UNSUPPORTED, while one with Chrome/120 and Mac OS X 10_15_7 yields NONE.
        boolean notSupportsSameSiteNone = isiOS12(userAgent) ||
                isOldChrome(userAgent) ||
                isSafariOnMacOS1014(userAgent) ||
                isWebViewOnMacOS1014(userAgent);

        if (notSupportsSameSiteNone) {
            return SameSite.UNSUPPORTED;
        }

        return SameSite.NONE;
    }

    private boolean isiOS12(String userAgent) {
        // iOS / iPadOS
        boolean isiOS12 = userAgent.contains("iPhone OS 12_") || userAgent.contains("iPad; CPU OS 12_");
        if (logger.isDebugEnabled()) {
            logger.debug("isiOS12: " + isiOS12);
        }
        return isiOS12;
    }

    private boolean isOldChrome(String userAgent) {
        // Chrome / Chromium versions starting with 5 or 6.
        // Example: "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like
        // Gecko) Ubuntu Chromium/6.0.472.53 Chrome/6.0.472.53 Safari/537.36"
        boolean isOldChrome = userAgent.contains("Chromium/5") || userAgent.contains("Chromium/6") ||
                userAgent.contains("Chrome/5") || userAgent.contains("Chrome/6");
        if (logger.isDebugEnabled()) {
            logger.debug("Is old chrome: " + isOldChrome);
        }
        return isOldChrome;
    }

    private boolean isSafariOnMacOS1014(String userAgent) {
        // Safari on macOS 10.14
        boolean isSafariOnMacOS1014 = userAgent.contains(" OS X 10_14_") && userAgent.contains("Version/")
                && userAgent.contains("Safari");
        if (logger.isDebugEnabled()) {
            logger.debug("isSafariOnMacOS1014: " + isSafariOnMacOS1014);
        }
        return isSafariOnMacOS1014;
    }

    private boolean isWebViewOnMacOS1014(String userAgent) {
        // WebViews on macOS 10.14
        boolean isWebViewOnMacOS1014 = userAgent.contains(" OS X 10_14_") && userAgent.endsWith("(KHTML, like Gecko)");
        if (logger.isDebugEnabled()) {
            logger.debug("isWebViewOnMacOS1014: " + isWebViewOnMacOS1014);
        }
        return isWebViewOnMacOS1014;
    }

    @Override
    public void addDateHeader(String name, long value) {
        // Header and redirect methods forward unchanged; only addCookie and
        // addSessionCookieInternal apply SameSite handling, so a Set-Cookie written directly
        // through setHeader or addHeader is not rewritten.
        delegate.addDateHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        delegate.addHeader(name, value);
    }

    @Override
    public void addIntHeader(String name, int value) {
        delegate.addIntHeader(name, value);
    }

    @Override
    public boolean containsHeader(String name) {
        return delegate.containsHeader(name);
    }

    @Override
    public String encodeRedirectURL(String url) {
        return delegate.encodeRedirectURL(url);
    }

    @Override
    @Deprecated
    public String encodeRedirectUrl(String url) {
        return delegate.encodeRedirectUrl(url);
    }

    @Override
    public String encodeURL(String url) {
        return delegate.encodeURL(url);
    }

    @Override
    @Deprecated
    public String encodeUrl(String url) {
        return delegate.encodeUrl(url);
    }

    @Override
    public void sendAcknowledgement() throws IOException {
        delegate.sendAcknowledgement();
    }

    @Override
    public void sendAcknowledgement(ContinueResponseTiming continueResponseTiming) throws IOException {
        delegate.sendAcknowledgement(continueResponseTiming);
    }

    @Override
    public void sendError(int status) throws IOException {
        delegate.sendError(status);
    }

    @Override
    public void sendError(int status, String message) throws IOException {
        delegate.sendError(status, message);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        delegate.sendRedirect(location);
    }

    @Override
    public void sendRedirect(String location, int status) throws IOException {
        delegate.sendRedirect(location, status);
    }

    @Override
    public void setDateHeader(String name, long value) {
        delegate.setDateHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) {
        delegate.setHeader(name, value);
    }

    @Override
    public void setIntHeader(String name, int value) {
        delegate.setIntHeader(name, value);
    }

    @Override
    public void setStatus(int status) {
        delegate.setStatus(status);
    }

    @Override
    @Deprecated
    public void setStatus(int status, String message) {
        delegate.setStatus(status, message);
    }

}
