package portalhost;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.MultipartConfigElement;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.pluto.container.driver.PlutoServices;
import org.apache.pluto.container.driver.PortletContextService;
import org.apache.catalina.webresources.FileResourceSet;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;

/**
 * Starts Apache Pluto's portal at /pluto and the JSF portlet web application at /jsf-portlet (and
 * again, with the bridge's options set, at /jsf-portlet-renderparams and /jsf-portlet-dev), and
 * its CDI form at /jsf-portlet-cdi, on embedded Tomcat, on 127.0.0.1. The portal's page
 * configuration and its list of supported container runtime options are this module's, laid over
 * the war's own. The portal's FORM login under /portal takes the user pluto with password pluto;
 * under /public the pages are open.
 */
public final class PortalLauncher {

    /** The portal's configuration files laid over the war's: this module's resource, its place in the war. */
    private static final String[][] PORTAL_CONFIG = {
        { "pluto-portal-driver-config.xml", "/WEB-INF/pluto-portal-driver-config.xml" },
        { "pluto-configuration.properties", "/WEB-INF/classes/org/apache/pluto/driver/container/pluto-configuration.properties" },
    };

    /**
     * The portlet web applications' deployments: the war, the context path, then the context
     * parameters that set some of the bridge's options, names and values. An application whose
     * anonymous users get no session keeps its JSF state on the client.
     */
    private static final String[][] DEPLOYMENTS = {
        { "jsf-portlet", "/jsf-portlet" },
        { "jsf-portlet-cdi", "/jsf-portlet-cdi" },
        { "jsf-portlet", "/jsf-portlet-renderparams",
            "com.ibm.faces.portlet.USE_RENDER_PARAMETERS", "true",
            "com.ibm.faces.portlet.CREATE_SESSION_FOR_ANONYMOUS_USER", "false",
            "javax.faces.STATE_SAVING_METHOD", "client" },
        { "jsf-portlet", "/jsf-portlet-dev",
            "com.ibm.faces.portlet.UPDATE_LOCALE", "false",
            "com.ibm.faces.portlet.RENDER_UNHANDLED_FACES_MESSAGES", "true",
            "javax.faces.PROJECT_STAGE", "Development" },
    };

    private PortalLauncher() {
    }

    /**
     * Starts the portal on the port (0 for a free one), with the wars from the folder and Tomcat's
     * work files under the base folder.
     */
    public static Tomcat start(int port, File wars, File base) throws Exception {
        // The JAXB inside the portal cannot optimize its accessors on this JDK.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        // The portal server's naming, which the portlet applications hold: their java:comp/BeanManager.
        System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.ibm.ws.portletcontainer.core.JavaCompContextFactory");
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Portlet state carried in render parameters makes long portal URLs.
        tomcat.getConnector().setProperty("maxHttpHeaderSize", "262144");
        new File(base, "webapps").mkdirs();
        tomcat.addUser("pluto", "pluto");
        tomcat.addRole("pluto", "pluto");
        tomcat.addRole("pluto", "tomcat");

        Context portal = tomcat.addWebapp("/pluto", new File(wars, "pluto-portal.war").getAbsolutePath());
        portal.setCrossContext(true);
        for (String[] config : PORTAL_CONFIG) {
            File file = new File(base, config[0]);
            try (InputStream in = PortalLauncher.class.getResourceAsStream("/" + config[0])) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            portal.addLifecycleListener(event -> {
                if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
                    WebResourceRoot resources = portal.getResources();
                    resources.addPreResources(new FileResourceSet(resources, config[1], file.getAbsolutePath(), "/"));
                }
            });
        }

        for (String[] deployment : DEPLOYMENTS) {
            Context portlets = tomcat.addWebapp(deployment[1], new File(wars, deployment[0] + ".war").getAbsolutePath());
            portlets.setCrossContext(true);
            for (int i = 2; i < deployment.length; i += 2) {
                ApplicationParameter parameter = new ApplicationParameter();
                parameter.setName(deployment[i]);
                parameter.setValue(deployment[i + 1]);
                parameter.setOverride(false);
                portlets.addApplicationParameter(parameter);
            }
        }
        tomcat.start();
        // The portal's pages are open to anonymous users under /public.
        portal.addServletMappingDecoded("/public/*", "plutoPortalDriver");
        // The portal's servlet takes multipart requests, whose parts the portlets read.
        ((Wrapper) portal.findChild("plutoPortalDriver")).setMultipartConfigElement(new MultipartConfigElement(""));
        for (String[] deployment : DEPLOYMENTS) {
            awaitRegistration(deployment[1]);
        }
        return tomcat;
    }

    /**
     * Waits until the portlet application has registered with the portal's container: one that
     * started before the portal tries again every ten seconds.
     */
    private static void awaitRegistration(String context) throws Exception {
        PortletContextService contexts = PlutoServices.getServices().getPortletContextService();
        for (long deadline = System.currentTimeMillis() + 60000; contexts.getPortletContext(context) == null;) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(context + " did not register with the portal");
            }
            Thread.sleep(200);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Tomcat tomcat = start(port, new File("target/wars"), new File("target/tomcat"));
        System.out.println("Portal at http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/pluto/portal (user pluto, password pluto)");
        tomcat.getServer().await();
    }
}
