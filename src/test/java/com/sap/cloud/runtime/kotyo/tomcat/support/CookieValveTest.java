/*
 * Checks a cookie valve against a running embedded Tomcat by reading the raw Set-Cookie header
 * lines of real HTTP responses. The /app context uses default session settings and puts a second
 * valve behind the valve under test, so that valve builds cookie strings on the response it is
 * handed. The /lax context stacks the valve twice, uses a processor that writes SameSite=Lax, and
 * renames the session cookie. The tests expect the session, tenant and domain cookies to end with
 * the SameSite=None and Partitioned attributes, and other cookies to be left as they are.
 */
package com.sap.cloud.runtime.kotyo.tomcat.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CookieValveTest {
    /**
     * The suffix each cookie the valve handles must end with, counted from the start of the
     * attribute list.
     */
    private static final String ATTRIBUTES = "; SameSite=None; Partitioned";
    private static final String CHROME_120 = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/120.0.0.0 Safari/537.36";

    private static Tomcat tomcat;

    /** Makes a session, changes its id when asked, and adds the cookies the valve looks at and one it leaves. */
    public static class CookieServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            // Creating a session makes Tomcat add the session cookie, so each response carries one
            // more cookie than the five the servlet adds.
            request.getSession();
            if (request.getParameter("change") != null) {
                request.changeSessionId();
            }
            // The first three names are the ones the valve is expected to change; "other" never
            // matches, and "mysid" matches only in the /lax context, where it equals the session
            // cookie name apart from case.
            for (String name : new String[] {"JTENANTSESSIONID_x", "sso_domains1", "slo_domains1", "other", "mysid"}) {
                response.addCookie(new Cookie(name, "v"));
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        tomcat = EmbeddedTomcat.create();

        Context app = tomcat.addContext("/app", null);
        // It is added before the anonymous valve, so the later valve receives whatever response
        // this valve passes on.
        app.getPipeline().addValve(new CookieValve());
        // A later valve that builds cookie strings through the response it is handed.
        app.getPipeline().addValve(new ValveBase() {
            @Override
            public void invoke(Request request, Response response) throws IOException, ServletException {
                // The output of generateCookieString lands in a header, so the test can see it
                // directly: slo_domains2 should get the attributes and other should not.
                response.setHeader("X-Generated", response.generateCookieString(new Cookie("slo_domains2", "v"))
                        + " | " + response.generateCookieString(new Cookie("other", "v")));
                // Without this call the request never reaches the servlet, and no session or
                // servlet cookies are sent.
                getNext().invoke(request, response);
            }
        });
        Tomcat.addServlet(app, "cookies", new CookieServlet());
        app.addServletMappingDecoded("/", "cookies");

        // The valve twice, a processor that writes SameSite=Lax, and a session cookie named as web.xml names it.
        Context lax = tomcat.addContext("/lax", null);
        lax.getPipeline().addValve(new CookieValve());
        lax.getPipeline().addValve(new CookieValve());
        Rfc6265CookieProcessor processor = new Rfc6265CookieProcessor();
        processor.setSameSiteCookies("lax");
        lax.setCookieProcessor(processor);
        // The initializer runs at start and sets the session cookie name to MYSID, so "mysid"
        // differs from it only in case.
        lax.addServletContainerInitializer((classes, servletContext) ->
                servletContext.getSessionCookieConfig().setName("MYSID"), null);
        Tomcat.addServlet(lax, "cookies", new CookieServlet());
        lax.addServletMappingDecoded("/", "cookies");

        tomcat.start();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void sessionTenantAndDomainCookiesGetSameSiteNoneAndPartitioned() throws IOException {
        // A null user agent sends no User-Agent header. The test expects the same result as Chrome
        // 120 in that case.
        for (String userAgent : new String[] {CHROME_120, null}) {
            String response = EmbeddedTomcat.get(tomcat, "/app/", userAgent);
            List<String> cookies = setCookies(response);

            // Six cookies: JSESSIONID plus the five from the servlet.
            assertEquals(6, cookies.size(), response);
            for (String name : new String[] {"JSESSIONID", "JTENANTSESSIONID_x", "sso_domains1", "slo_domains1"}) {
                assertTrue(cookie(cookies, name).endsWith(ATTRIBUTES), response);
            }
            assertEquals("other=v", cookie(cookies, "other"));
            // In /app the session cookie is JSESSIONID, so mysid gets no attributes there.
            assertEquals("mysid=v", cookie(cookies, "mysid"));
            assertTrue(response.contains("X-Generated: slo_domains2=v" + ATTRIBUTES + " | other=v\r\n"), response);
        }
    }

    @Test
    void changedSessionIdLeavesOneSessionCookie() throws IOException {
        List<String> cookies = setCookies(EmbeddedTomcat.get(tomcat, "/app/?change", CHROME_120));

        // Changing the session id must still leave exactly one JSESSIONID header, and it must
        // carry the attributes.
        assertEquals(1, cookies.stream().filter(c -> c.startsWith("JSESSIONID=")).count());
        assertTrue(cookie(cookies, "JSESSIONID").endsWith(ATTRIBUTES));
    }

    @Test
    void laxIsReplacedOnceWhenTheValveStandsTwiceAndTheSessionNameMatchesInAnyCase() throws IOException {
        String response = EmbeddedTomcat.get(tomcat, "/lax/", CHROME_120);
        List<String> cookies = setCookies(response);

        for (String name : new String[] {"MYSID", "mysid", "sso_domains1"}) {
            String cookie = cookie(cookies, name);
            // cookie() matches names case-sensitively, so "MYSID" finds the session cookie and
            // "mysid" finds the servlet cookie. Both must end with the suffix.
            assertTrue(cookie.endsWith(ATTRIBUTES), response);
            assertEquals(cookie.indexOf("Partitioned"), cookie.lastIndexOf("Partitioned"), cookie);
        }
        // A cookie the valve ignores keeps the Lax value the processor wrote.
        assertEquals("other=v; SameSite=Lax", cookie(cookies, "other"));
    }

    @Test
    void userAgentThatCannotTakeSameSiteNoneGetsNoSameSite() throws IOException {
        String response = EmbeddedTomcat.get(tomcat, "/app/",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 12_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko)");

        assertEquals(6, setCookies(response).size(), response);
        // /app has no processor that writes SameSite, so neither word may appear anywhere once the
        // valve decides this iOS 12 agent is unsupported.
        assertFalse(response.contains("SameSite"), response);
        assertFalse(response.contains("Partitioned"), response);
    }

    private static List<String> setCookies(String response) {
        List<String> cookies = new ArrayList<>();
        for (String line : response.split("\r\n")) {
            // The first empty line ends the headers, so nothing in the body is counted.
            if (line.isEmpty()) {
                return cookies;
            }
            if (line.startsWith("Set-Cookie: ")) {
                cookies.add(line.substring("Set-Cookie: ".length()));
            }
        }
        return cookies;
    }

    private static String cookie(List<String> cookies, String name) {
        // The name plus "=" stops "JSESSIONID" from matching a longer name. On a miss it returns a
        // "missing" text that shows up in the failed assertion.
        return cookies.stream().filter(c -> c.startsWith(name + "=")).findFirst().orElse("missing " + name);
    }
}
