package com.ibm.faces20.portlet.util;

/** What the bridge runs on. */
public class PlatformCheck {

    /** A class that only WebSphere Portal holds: its portlet service home. */
    private static final String PORTAL_CLASS = "com.ibm.portal.portlet.service.PortletServiceHome";

    public static boolean isWebSpherePortalServer() {
        try {
            return loadClass(PORTAL_CLASS) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Loads a class through the thread's context class loader, or else this class's. */
    public static Class loadClass(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(name, false, loader != null ? loader : PlatformCheck.class.getClassLoader());
    }
}
