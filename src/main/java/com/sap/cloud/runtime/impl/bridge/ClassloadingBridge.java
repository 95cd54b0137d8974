package com.sap.cloud.runtime.impl.bridge;

/**
 * Gives access to the class loader of the implementation.
 */
public final class ClassloadingBridge {

    private ClassloadingBridge() {
    }

    /**
     * Returns the loader that loaded the implementation, that is the one that loaded this class.
     */
    public static ClassLoader getImplClassLoader() {
        return ClassloadingBridge.class.getClassLoader();
    }
}
