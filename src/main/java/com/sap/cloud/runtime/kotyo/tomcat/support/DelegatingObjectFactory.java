/*
 * JNDI object factory lookup that gathers ObjectFactory implementations through ServiceLoader from
 * two class loaders: the thread's context loader, taken as the application loader, and an
 * implementation loader obtained from ClassloadingBridge. getObjectFactories(String) returns the
 * app-visible factories first, then the implementation-only ones. The implementation list is held
 * in a static field. It is built once under the class lock on the first call, and that same list
 * is returned on every later call, whatever app loader those calls run with.
 */
package com.sap.cloud.runtime.kotyo.tomcat.support;

import com.sap.cloud.runtime.impl.bridge.ClassloadingBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.naming.spi.ObjectFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingObjectFactory extends com.sap.core.services.accessor.tomcat.support.DelegatingObjectFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(DelegatingObjectFactory.class);
    private static List<ObjectFactory> implObjectFactories = null;

    @SuppressWarnings("squid:S2160")
    // No need to override "equals"
    public DelegatingObjectFactory() {
        osgiSupport = false;
    }

    @Override
    protected List<ObjectFactory> getObjectFactories(String referenceType) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(this + " - Searching for object factories... ");
        }
        List<ObjectFactory> result = new ArrayList<>();

        ClassLoader appClassLoader = Thread.currentThread().getContextClassLoader();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Context classloader is set, we expect to be app classloader " + appClassLoader);
        }

        // The app-visible list is looked up fresh on each call, while the implementation list
        // comes from the static cache.
        List<ObjectFactory> factoriesVisibleFromApp = getObjectFactories(referenceType, appClassLoader);
        List<ObjectFactory> factoriesVisibleOnlyFromImpl = getImplObjectFactories(referenceType, appClassLoader);
        result.addAll(factoriesVisibleFromApp);
        result.addAll(factoriesVisibleOnlyFromImpl);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(this + " - Found object factories visible from app loader " + factoriesVisibleFromApp);
            LOGGER.debug(this + " - Found object factories visible only from impl loader " + factoriesVisibleOnlyFromImpl);
        }
        return result;
    }

    static synchronized List<ObjectFactory> getImplObjectFactories(String referenceType, ClassLoader appClassLoader) {
        // Null means not yet built; once assigned, even an empty list counts as built, so a
        // skipped search or one that found nothing is not retried.
        if (implObjectFactories == null) {
            implObjectFactories = new ArrayList<>();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Initializing impl object factories.");
            }
            ClassLoader implClassLoader = ClassloadingBridge.getImplClassLoader();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Implementation loader to be used " + implClassLoader);
            }
            // The search is skipped when no context loader is set, or when the implementation
            // loader is the app loader itself or its parent, since a ServiceLoader lookup through
            // the app loader already delegates to its parent.
            if (implClassLoader != appClassLoader && appClassLoader != null
                    && implClassLoader != appClassLoader.getParent()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Searching for object factories in impl class loader...");
                }
                List<ObjectFactory> objectFactoriesVisibleFromImplLoader =
                        getObjectFactories(referenceType, implClassLoader);
                for (ObjectFactory factory : objectFactoriesVisibleFromImplLoader) {
                    if (!factory.getClass().getClassLoader().equals(appClassLoader.getParent())) {
                        implObjectFactories.add(factory);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(factory + " added");
                        }
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(factory + " ignored as it's accessible from app loader");
                        }
                    }
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Skipping search from impl loader " + implClassLoader
                            + "since it's either app loader or it's parent " + appClassLoader);
                }
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Implementation factories already initialized " + implObjectFactories);
            }
        }
        return implObjectFactories;
    }

    static List<ObjectFactory> getObjectFactories(String referenceType, ClassLoader classLoader) {
        // ServiceLoader instantiates providers lazily while iterating, so a broken provider entry
        // raises ServiceConfigurationError inside the loop; the error is logged and the factories
        // collected before it are still returned.
        ServiceLoader<ObjectFactory> serviceLoader = ServiceLoader.load(ObjectFactory.class, classLoader);
        List<ObjectFactory> result = new ArrayList<>();

        try {
            for (ObjectFactory factory : serviceLoader) {
                result.add(factory);
            }
        } catch (ServiceConfigurationError e) {
            LOGGER.error("Cannot obtain ObjectFactory for reference " + referenceType, e);
        }
        return result;
    }
}
