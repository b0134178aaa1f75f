/*
 * Checks the bridge's basic portlet work on the portal's "JSF" page. Each test gets its own
 * logged-in session before it runs, and most start from that page's HTML. The tests cover the
 * portlet markup inside the portal window, mode pages, a form action followed by a render, GET
 * navigation, a redirect from an action, an Ajax request through its encoded resource URL,
 * resource URLs and values read from the portlet's maps.
 */
package portalhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FacesPortlet's jobs, through the running portal. */
class PortletJobsTest {

    private PortalClient client;

    /**
     * A new login before every test, so no test sees session state left by another.
     */
    @BeforeEach
    void login() throws Exception {
        client = PortalClient.login();
    }

    /**
     * Fails the test at once unless the portal page answers 200.
     */
    private String view() throws Exception {
        HttpResponse<String> page = client.get("/pluto/portal/JSF");
        assertEquals(200, page.statusCode());
        return page.body();
    }

    @Test
    void viewRendersTheJsfPageInsideThePortletWindow() throws Exception {
        String page = view();
        // (?s) lets the lazy match run across lines, from the window's body div to the first
        // "</html>"; that span is the portlet's own output.
        String portlet = PortalClient.find(page, "(?s)<div class=\"body\">(.*?)</html>");
        // The portlet output must hold a doctype and html tag, then the stylesheet link and jsf.js
        // script that a page head would carry, and then a div starting with the view heading.
        assertTrue(portlet.matches("(?s)\\s*<!DOCTYPE html>\\s*<html[^>]*><link rel=\"stylesheet\" type=\"text/css\" href=\"[^\"]*portlet.css[^\"]*\" />"
                + "<script type=\"text/javascript\" src=\"[^\"]*jsf.js[^\"]*\"></script><div>\\s*<h1>View mode</h1>.*</div>\\s*"), portlet);
        assertTrue(!portlet.contains("<body") && !portlet.contains("<head"), portlet);
    }

    @Test
    void modeLinksRenderTheirOwnPages() throws Exception {
        String page = view();
        // Each mode option's URL ends in "_" plus the mode, and its page heading is the
        // capitalised mode, for example "edit" gives "<h1>Edit mode</h1>".
        for (String mode : new String[] { "edit", "help", "config" }) {
            String link = PortalClient.find(page, "<option value=\"([^\"]*_" + mode + ")\"");
            String title = Character.toUpperCase(mode.charAt(0)) + mode.substring(1);
            assertTrue(client.get(link).body().contains("<h1>" + title + " mode</h1>"), mode);
        }
    }

    @Test
    void formPostRunsTheActionAndTheNextRenderShowsIt() throws Exception {
        String next = client.submit(view(), "form", "save", "name", "Ada", "city", "London").body();
        assertTrue(next.contains("<h1>Next page</h1>"), next);
        assertTrue(next.matches("(?s).*Saved: <span id=\"[^\"]*:saved\">Ada from London</span>.*"), next);

        // A second session posts an empty name: the action must not navigate, the required message
        // shows, and "Paris" stays in its field.
        PortalClient other = PortalClient.login();
        String again = other.submit(other.get("/pluto/portal/JSF").body(), "form", "save", "name", "", "city", "Paris").body();
        assertTrue(again.contains("<h1>View mode</h1>") && again.contains(">Name is required</span>"), again);
        assertTrue(again.contains("value=\"Paris\""), again);
    }

    @Test
    void linkAndButtonNavigateByGet() throws Exception {
        String page = view();
        String link = PortalClient.find(page, "href=\"([^\"]*)\" id=\"[^\"]*:nextLink\"");
        // The button's target is read from the inline script that sets window.location.href, so
        // both the link and the button are followed with a plain GET.
        String button = PortalClient.find(page, "window.location.href = '([^']*)'");
        assertTrue(client.get(link).body().contains("<h1>Next page</h1>"));
        assertTrue(client.get(button).body().contains("<h1>Next page</h1>"));
    }

    @Test
    void redirectFromAnActionLandsOnThePageItNames() throws Exception {
        HttpResponse<String> landed = client.submit(view(), "form", "redirect", "name", "Bob", "city", "Rome");
        // The client follows the redirect, so the final URI is the portal page named by the
        // action, with its space encoded as %20 and the query "from=action".
        assertEquals(client.base + "/pluto/portal/About%20Apache%20Pluto?from=action", landed.uri().toString());
        assertTrue(landed.body().contains("About Apache Pluto"));
    }

    @Test
    void ajaxRequestGoesThroughServeResourceAndUpdatesThePage() throws Exception {
        String page = view();
        String form = PortalClient.find(page, "<form id=\"([^\"]*:ajaxForm)\"");
        // The Ajax post goes to the URL held in the form's javax.faces.encodedURL field, with the
        // Faces-Request header and the partial parameters. It executes echoIn and renders echoOut.
        HttpResponse<String> partial = client.post(PortalClient.find(page, "(?s)ajaxForm\".*?name=\"javax.faces.encodedURL\" value=\"([^\"]*)\""),
                PortalClient.form(form, form, form + ":echoIn", "hello", "javax.faces.ViewState",
                        PortalClient.find(page, "(?s)ajaxForm\".*?name=\"javax.faces.ViewState\" id=\"[^\"]*\" value=\"([^\"]*)\""),
                        "javax.faces.source", form + ":echo", "javax.faces.partial.ajax", "true",
                        "javax.faces.partial.execute", form + ":echoIn", "javax.faces.partial.render", form + ":echoOut"),
                "Faces-Request", "partial/ajax");
        assertTrue(partial.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
        // The partial response must be XML holding an update for echoOut, whose CDATA is the span
        // with the echoed text.
        assertTrue(partial.body().contains("<update id=\"" + form + ":echoOut\"><![CDATA[<span id=\"" + form + ":echoOut\">Echo: hello</span>]]>"),
                partial.body());
    }

    @Test
    void jsfResourceUrlsLoad() throws Exception {
        String page = view();
        for (String url : new String[] { PortalClient.find(page, "href=\"([^\"]*portlet.css[^\"]*)\""),
                PortalClient.find(page, "src=\"([^\"]*jsf.js[^\"]*)\"") }) {
            // Both URLs must point into the portlet application's own faces resource path, so they
            // are fetched from "/jsf-portlet" directly and not through the portal.
            assertTrue(url.startsWith("/jsf-portlet/faces/javax.faces.resource/"), url);
            HttpResponse<String> resource = client.get(url);
            assertEquals(200, resource.statusCode(), url);
            assertTrue(resource.body().length() > 0, url);
        }
    }

    @Test
    void preferencesInitAndRenderParametersAreReadThroughTheMaps() throws Exception {
        String page = view();
        // "blue", "/view.xhtml" and, after the next link, "link" must each appear in the span with
        // the matching id.
        assertTrue(page.matches("(?s).*:color\">blue</span>.*"), page);
        assertTrue(page.matches("(?s).*:viewPage\">/view.xhtml</span>.*"), page);
        String next = client.get(PortalClient.find(page, "href=\"([^\"]*)\" id=\"[^\"]*:nextLink\"")).body();
        assertTrue(next.matches("(?s).*:from\">link</span>.*"), next);
    }
}
