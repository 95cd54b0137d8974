package com.sap.core.services.accessor.tomcat.support;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI ObjectFactory that hands each lookup to the factories that {@link #getObjectFactories(String)}
 * returns for the Reference's class name, in their order, and returns the first object made.
 */
public abstract class DelegatingObjectFactory implements ObjectFactory {
    /** Whether factories registered as OSGi services are searched too; nothing here looks them up. */
    protected boolean osgiSupport = true;

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
            throws Exception {
        if (!(obj instanceof Reference)) {
            return null;
        }
        String referenceType = ((Reference) obj).getClassName();
        for (ObjectFactory factory : getObjectFactories(referenceType)) {
            Object result = factory.getObjectInstance(obj, name, nameCtx, environment);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    protected abstract List<ObjectFactory> getObjectFactories(String referenceType);
}
