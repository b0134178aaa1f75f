package portalhost;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.FileResourceSet;

/**
 * Starts Apache Pluto's portal at /pluto and the JSF portlet web application at /jsf-portlet on
 * embedded Tomcat, on 127.0.0.1. The portal's page configuration is this module's
 * pluto-portal-driver-config.xml, laid over the war's own. The portal's FORM login takes the user
 * pluto with password pluto.
 */
public final class PortalLauncher {

    private static final String DRIVER_CONFIG = "pluto-portal-driver-config.xml";

    private PortalLauncher() {
    }

    /**
     * Starts the portal on the port (0 for a free one), with the wars from the folder and Tomcat's
     * work files under the base folder.
     */
    public static Tomcat start(int port, File wars, File base) throws Exception {
        // The JAXB inside the portal cannot optimize its accessors on this JDK.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        new File(base, "webapps").mkdirs();
        tomcat.addUser("pluto", "pluto");
        tomcat.addRole("pluto", "pluto");
        tomcat.addRole("pluto", "tomcat");

        Context portal = tomcat.addWebapp("/pluto", new File(wars, "pluto-portal.war").getAbsolutePath());
        portal.setCrossContext(true);
        final File driverConfig = new File(base, DRIVER_CONFIG);
        try (InputStream in = PortalLauncher.class.getResourceAsStream("/" + DRIVER_CONFIG)) {
            Files.copy(in, driverConfig.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        portal.addLifecycleListener(event -> {
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
                WebResourceRoot resources = portal.getResources();
                resources.addPreResources(new FileResourceSet(resources, "/WEB-INF/" + DRIVER_CONFIG,
                        driverConfig.getAbsolutePath(), "/"));
            }
        });

        Context portlets = tomcat.addWebapp("/jsf-portlet", new File(wars, "jsf-portlet.war").getAbsolutePath());
        portlets.setCrossContext(true);
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Tomcat tomcat = start(port, new File("target/wars"), new File("target/tomcat"));
        System.out.println("Portal at http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/pluto/portal (user pluto, password pluto)");
        tomcat.getServer().await();
    }
}
