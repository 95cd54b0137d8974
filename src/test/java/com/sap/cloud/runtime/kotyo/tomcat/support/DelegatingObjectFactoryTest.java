/*
 * Checks the JNDI factory that picks object factories by a Reference's class name. GreetingFactory
 * and CounterFactory each answer one type and return null for all others, and ImplOnlyFactory
 * answers every type. The first test goes through Tomcat naming and a servlet lookup. The others
 * call the factory directly, with a chosen context class loader in place, as the lookup helper
 * sets it. One test builds a child-first loader so the factory class and its static state are
 * defined again apart from the app loader. The last test points a services file at a class that
 * does not exist and captures the log.
 */
package com.sap.cloud.runtime.kotyo.tomcat.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.junit.jupiter.api.Test;

import com.sap.cloud.runtime.impl.bridge.ClassloadingBridge;

class DelegatingObjectFactoryTest {
    /**
     * The path of a services file that lists ObjectFactory implementations, one class name per
     * line.
     */
    private static final String SERVICES = "META-INF/services/" + ObjectFactory.class.getName();

    /** Listed in src/test/resources: makes a StringBuilder greeting with the Resource's value. */
    public static class GreetingFactory implements ObjectFactory {
        @Override
        public Object getObjectInstance(Object obj, Name name, javax.naming.Context nameCtx, Hashtable<?, ?> env) {
            Reference ref = (Reference) obj;
            // Returning null for any other type lets the delegating factory move on to the next
            // factory in its list.
            return StringBuilder.class.getName().equals(ref.getClassName())
                    ? new StringBuilder("hello " + ref.get("value").getContent()) : null;
        }
    }

    /** Listed in src/test/resources: makes an AtomicInteger. */
    public static class CounterFactory implements ObjectFactory {
        @Override
        public Object getObjectInstance(Object obj, Name name, javax.naming.Context nameCtx, Hashtable<?, ?> env) {
            return AtomicInteger.class.getName().equals(((Reference) obj).getClassName()) ? new AtomicInteger(7) : null;
        }
    }

    /** Seen only by the impl loader that the test builds: answers every type. */
    public static class ImplOnlyFactory implements ObjectFactory {
        @Override
        public Object getObjectInstance(Object obj, Name name, javax.naming.Context nameCtx, Hashtable<?, ?> env) {
            // It never returns null, so it would hide any factory tried after it. The test expects
            // the app factories to come first.
            return "impl " + ((Reference) obj).getClassName();
        }
    }

    /** Looks up java:comp/env/{name} as a webapp does. */
    public static class LookupServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                response.getWriter().print(new InitialContext().lookup("java:comp/env/" + request.getParameter("name")));
            } catch (NamingException e) {
                // It writes the failure into the body, so a failed lookup still gives a 200
                // response that the test can read.
                response.getWriter().print("failed: " + e.getMessage());
            }
        }
    }

    @Test
    void resourceLookupIsAnsweredByTheAppFactoryForItsType() throws Exception {
        Tomcat tomcat = EmbeddedTomcat.create();
        // Without naming enabled, java:comp/env lookups in the webapp would not resolve.
        tomcat.enableNaming();
        Context app = tomcat.addContext("/app", null);
        addResource(app, "greeting", StringBuilder.class.getName());
        addResource(app, "counter", AtomicInteger.class.getName());
        // No test factory answers java.util.Properties, so this lookup is expected to fail.
        addResource(app, "nobody", "java.util.Properties");
        Tomcat.addServlet(app, "lookup", new LookupServlet());
        app.addServletMappingDecoded("/", "lookup");
        tomcat.start();
        try {
            // The body comes after the blank line that ends the headers. Connection: close lets
            // get read the whole response.
            assertTrue(EmbeddedTomcat.get(tomcat, "/app/?name=greeting", null).endsWith("\r\n\r\nhello x"));
            assertTrue(EmbeddedTomcat.get(tomcat, "/app/?name=counter", null).endsWith("\r\n\r\n7"));
            assertTrue(EmbeddedTomcat.get(tomcat, "/app/?name=nobody", null).contains("\r\n\r\nfailed: "));
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    void factoriesSeenOnlyByTheImplLoaderAnswerAfterTheAppOnes() throws Exception {
        // The impl loader defines the factory, its bridge and ImplOnlyFactory itself, so the static cache is new
        // and the impl loader is neither the app loader nor its parent.
        Path implDir = Files.createTempDirectory("impl");
        String implClass = ImplOnlyFactory.class.getName();
        // The class file goes under its package path in a new directory, so only the impl loader
        // can find it there.
        Path classFile = implDir.resolve(implClass.replace('.', '/') + ".class");
        Files.createDirectories(classFile.getParent());
        // A bare file name resolves relative to the test class's package, which is where the
        // nested class's bytes sit.
        try (InputStream in = ImplOnlyFactory.class.getResourceAsStream(classFile.getFileName().toString())) {
            Files.copy(in, classFile);
        }
        writeServices(implDir, implClass);
        // The directory or jar holding the main classes, so the impl loader defines
        // DelegatingObjectFactory and ClassloadingBridge itself.
        URL classes = ClassloadingBridge.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader implLoader = new ChildFirstClassLoader(new URL[] {classes, implDir.toUri().toURL()});
        // Reflection is needed because this class is defined by implLoader. The cast still works
        // because ObjectFactory is not in those URLs and comes from the system loader.
        ObjectFactory factory = (ObjectFactory) implLoader.loadClass(DelegatingObjectFactory.class.getName())
                .getConstructor().newInstance();

        // It has no URLs of its own, so it sees only what the system loader sees, including the
        // services file in the test resources.
        ClassLoader appLoader = new URLClassLoader(new URL[0], ClassLoader.getSystemClassLoader());
        // String.valueOf turns the StringBuilder into a String so it can be compared with "hello
        // x".
        assertEquals("hello x", String.valueOf(lookup(factory, appLoader, StringBuilder.class.getName())));
        // Only ImplOnlyFactory answers Properties, giving "impl " plus the type name.
        assertEquals("impl java.util.Properties", lookup(factory, appLoader, "java.util.Properties"));
    }

    @Test
    void missingFactoryClassIsLoggedAndTheFactoriesBeforeItStillAnswer() throws Exception {
        Path appDir = Files.createTempDirectory("app");
        writeServices(appDir, "com.example.MissingFactory");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The handler captures the factory's java.util.logging output in memory.
        Handler handler = new StreamHandler(log, new SimpleFormatter());
        Logger logger = Logger.getLogger(DelegatingObjectFactory.class.getName());
        logger.addHandler(handler);
        try {
            ClassLoader appLoader = new URLClassLoader(new URL[] {appDir.toUri().toURL()},
                    ClassLoader.getSystemClassLoader());
            Object result = lookup(new DelegatingObjectFactory(), appLoader, StringBuilder.class.getName());

            assertEquals("hello x", String.valueOf(result));
        } finally {
            // StreamHandler buffers records, so it must be flushed before the log is read.
            // Removing it keeps it out of later tests.
            handler.flush();
            logger.removeHandler(handler);
        }
        assertTrue(log.toString("UTF-8").contains(
                "SEVERE: Cannot obtain ObjectFactory for reference java.lang.StringBuilder"), log.toString("UTF-8"));
    }

    private static void addResource(Context context, String name, String type) {
        ContextResource resource = new ContextResource();
        resource.setName(name);
        resource.setType(type);
        // The factory property makes Tomcat hand the resource's Reference to the delegating
        // factory. The value "x" is what GreetingFactory reads back as "hello x".
        resource.setProperty("factory", DelegatingObjectFactory.class.getName());
        resource.setProperty("value", "x");
        context.getNamingResources().addResource(resource);
    }

    private static void writeServices(Path dir, String factoryClass) throws IOException {
        Path services = dir.resolve(SERVICES);
        Files.createDirectories(services.getParent());
        // Writes a single class name with no trailing newline.
        Files.write(services, factoryClass.getBytes(StandardCharsets.UTF_8));
    }

    /** Calls the factory as Tomcat does, with appLoader as the context class loader. */
    private static Object lookup(ObjectFactory factory, ClassLoader appLoader, String type) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(appLoader);
        try {
            // Name, context and environment are null, so the factories must rely only on the
            // Reference.
            return factory.getObjectInstance(new Reference(type, new StringRefAddr("value", "x")), null, null, null);
        } finally {
            // The finally block restores the caller's loader even when the factory throws, so
            // later code on this thread is unaffected.
            thread.setContextClassLoader(previous);
        }
    }

    /** Defines the classes in its own URLs itself, and asks the system class loader for the rest. */
    private static final class ChildFirstClassLoader extends URLClassLoader {
        ChildFirstClassLoader(URL[] urls) {
            super(urls, ClassLoader.getSystemClassLoader());
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // A class already defined here is returned, because defining it a second time would
            // throw a LinkageError.
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException e) {
                    // Only names not found in its own URLs, such as JDK and test-framework
                    // classes, are delegated to the parent.
                    return super.loadClass(name, resolve);
                }
            }
            return loaded;
        }
    }
}
