/*
 * Stand-in for the portal server's web container ServletContext: a ServletContext that also
 * tells how its web application is configured.
 */
package com.ibm.wsspi.webcontainer.servlet;

import javax.servlet.ServletContext;

public interface IServletContext extends ServletContext {

    WebAppConfig getWebAppConfig();

    /** The configuration of the web application. */
    interface WebAppConfig {

        /** Whether the web application runs CDI: it does when it holds WEB-INF/beans.xml. */
        boolean isJCDIEnabled();
    }
}
