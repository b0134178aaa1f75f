/*
 * Runs the bridge's features end to end through the one portal that PortalClient starts and shares
 * across all tests, with a fresh logged-in or anonymous session per scenario. Each test finds a
 * form, link or mode URL in the returned HTML, posts or follows it, and reads the result from a
 * span whose id ends with the given component id. Several tests run the same steps against the
 * plain deployment and one of those PortalLauncher sets up with bridge context parameters, and
 * expect different results. One helper reads Tomcat's session manager directly through
 * PortalClient.tomcat.
 */
package portalhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.apache.catalina.Context;
import org.apache.catalina.Manager;
import org.junit.jupiter.api.Test;

/** FacesPortlet's events, uploads, action scopes, property broker wiring and options, through the running portal. */
class PortalFeaturesTest {

    /**
     * Loads the portal page, then follows the first mode option whose URL ends in "_view", so the
     * portlet is rendered through its view-mode URL rather than the page's default link.
     */
    private static String view(PortalClient client, String page) throws Exception {
        String portal = client.get(page).body();
        return client.get(PortalClient.find(portal, "<option value=\"([^\"]*_view)\"")).body();
    }

    /**
     * The id pattern allows any prefix before ":" plus the id, which covers the portlet namespace
     * and form id. The text stops at the first '<', so a span with markup inside does not match,
     * and find then throws AssertionError with the page.
     */
    private static String span(String page, String id) {
        return PortalClient.find(page, "<span id=\"[^\"]*:" + id + "\">([^<]*)</span>");
    }

    @Test
    void eventPublishedByTheOtherPortletIsShownByTheJsfView() throws Exception {
        PortalClient client = PortalClient.login();
        String page = client.get("/pluto/portal/JSF").body();
        // The sender is a plain HTML form with the fixed id "sender", not a JSF form, so its
        // action is read directly and only "message" is posted; the JSF view then shows the event
        // it received.
        String after = client.post(PortalClient.find(page, "<form id=\"sender\" method=\"post\" action=\"([^\"]*)\""),
                PortalClient.form("message", "hello event")).body();
        assertEquals("hello event", span(after, "event"));
    }

    @Test
    void multipartFormBringsTheFileAndTheFieldToTheBean() throws Exception {
        PortalClient client = PortalClient.login();
        String page = view(client, "/pluto/portal/JSF");
        // The JSF fields (view state, the "_SUBMIT" marker, the button and "comment") go in as
        // parts, plus a file part named with the form's client id plus ":file". The expected 22
        // bytes are 10 for "first line", 1 for the newline and 11 for "second line".
        String uploaded = client.postMultipart(PortalClient.action(page, "upload"), PortalClient.fields(page, "upload", "send",
                "comment", "a comment"), PortalClient.formId(page, "upload") + ":file", "notes.txt", "first line\nsecond line").body();
        assertEquals("notes.txt (22 bytes): first line", span(uploaded, "file"));
        assertEquals("a comment", span(uploaded, "comment"));
    }

    @Test
    void nextActionDestroysTheRequestBeansOfThePreviousActionScope() throws Exception {
        PortalClient client = PortalClient.login();
        // A random value, so that the "destroyed" span cannot already contain it from another
        // action on the shared server; only the second action is expected to destroy the first
        // one's request beans.
        String first = "first-" + UUID.randomUUID();
        String page = client.submit(view(client, "/pluto/portal/JSF"), "scope", "keep", "value", first).body();
        assertFalse(span(page, "destroyed").contains(first));
        page = client.submit(page, "scope", "keep", "value", "second").body();
        assertTrue(span(page, "destroyed").contains(first), page);
    }

    @Test
    void propertyBrokerActionPutsTheWiredValuesIntoTheViewFields() throws Exception {
        PortalClient client = PortalClient.login();
        String page = view(client, "/pluto/portal/JSF");
        // This posts only the property broker action, the "customer" value and the view state,
        // with no "_SUBMIT" marker or button, to the form's action URL; the test expects name
        // "Ada" and city "Wired" back in the text fields.
        String wired = client.post(PortalClient.action(page, "form"),
                PortalClient.form("com.ibm.portal.propertybroker.action", "showCustomer", "customer", "Ada", "javax.faces.ViewState",
                        PortalClient.find(page, "name=\"javax.faces.ViewState\" id=\"[^\"]*\" value=\"([^\"]*)\""))).body();
        assertEquals("Ada", PortalClient.find(wired, ":form:name\" type=\"text\" value=\"([^\"]*)\""));
        assertEquals("Wired", PortalClient.find(wired, ":form:city\" type=\"text\" value=\"([^\"]*)\""));
    }

    /** Sets the conversation bean's value, and with begin makes the conversation long-running, on the page. */
    private static void assertConversationKept(String page) throws Exception {
        // Each button gets its own logged-in session and value, so "begin" never sees state left
        // by "set"; longRunning is expected to be "true" only for "begin".
        for (String button : new String[] { "set", "begin" }) {
            PortalClient client = PortalClient.login();
            String value = button + "-" + UUID.randomUUID();
            String after = client.submit(view(client, page), "conversation", button, "value", value).body();
            assertEquals(value, span(after, "shown"), button);
            assertEquals(String.valueOf(button.equals("begin")), span(after, "longRunning"), button);
        }
    }

    @Test
    void conversationBeanKeepsItsValueFromActionToRender() throws Exception {
        assertConversationKept("/pluto/portal/CDI");
    }

    @Test
    void conversationDataHandlerKeepsTheConversationFromActionToRender() throws Exception {
        assertConversationKept("/pluto/portal/CDIHandlers");
    }

    @Test
    void dataHandlersKeepTheStateFromActionToRender() throws Exception {
        PortalClient client = PortalClient.login();
        String page = view(client, "/pluto/portal/Handlers");
        // "note" is put in without the form's id prefix, so it is posted as a bare request
        // parameter and still expected back on the next render.
        Map<String, String> fields = PortalClient.fields(page, "form", "save", "name", "Ada", "city", "Rome");
        fields.put("note", "kept");
        String next = client.post(PortalClient.action(page, "form"), fields).body();
        assertEquals("Ada from Rome", span(next, "saved"));
        assertEquals("kept", span(next, "note"));

        PortalClient other = PortalClient.login();
        // A second session posts an empty name; the page must show the required-field message and
        // keep "Rome" in the city field.
        String back = other.submit(view(other, "/pluto/portal/Handlers"), "form", "save", "name", "", "city", "Rome").body();
        assertTrue(back.contains(">Name is required</span>") && back.contains("value=\"Rome\""), back);
    }

    @Test
    void useRenderParametersCarriesTheStateInTheRenderUrl() throws Exception {
        PortalClient client = PortalClient.login();
        HttpResponse<String> next = client.submit(view(client, "/pluto/portal/JSF"), "form", "save", "name", "Ada", "city", "Oslo");
        assertEquals("Ada from Oslo", span(next.body(), "saved"));
        // On the plain deployment, the URL after the action's redirect must not carry the encoded
        // view state.
        assertFalse(next.uri().toString().contains("com.ibm.faces.VIEW_STATE"));
        // Pluto 2.0.3 decodes 0x1 to 0xc anywhere in a render parameter as its own escapes, so
        // an encoded state that happens to hold one is spoiled; the state differs each time.
        String saved = null;
        // At most three tries, each with a new login, stopping as soon as the saved text matches.
        for (int attempt = 0; attempt < 3 && !"Ada from Oslo".equals(saved); attempt++) {
            client = PortalClient.login();
            next = client.submit(view(client, "/pluto/portal/RenderParams"), "form", "save", "name", "Ada", "city", "Oslo");
            assertTrue(next.uri().toString().contains("com.ibm.faces.VIEW_STATE"));
            // A spoiled state may give a non-200 status or a page without the saved span; saved is
            // then null and the loop tries again rather than failing in span.
            saved = next.statusCode() == 200 && next.body().contains(":saved\">") ? span(next.body(), "saved") : null;
        }
        assertEquals("Ada from Oslo", saved);
    }

    /** How many of the portlet application's sessions hold the bridge's entry of the portlet id. */
    private static long sessionsWithThePortletId(String context) {
        // Reads the portlet application's context from the embedded Tomcat host and counts
        // sessions having any attribute name ending in the bridge's key, since the stored name may
        // carry a prefix.
        Manager manager = ((Context) PortalClient.tomcat.getHost().findChild(context)).getManager();
        return Arrays.stream(manager.findSessions()).filter(session -> Collections.list(session.getSession().getAttributeNames())
                .stream().anyMatch(name -> name.endsWith("com.ibm.faces.portlet.CURRENT_PORTLET_ID"))).count();
    }

    @Test
    void anonymousUserGetsNoSessionEntriesFromTheBridgeWhenNotToCreateThem() throws Exception {
        for (String app : new String[] { "JSF", "RenderParams" }) {
            String context = app.equals("JSF") ? "/jsf-portlet" : "/jsf-portlet-renderparams";
            // The count is taken before and compared after, because the shared server already
            // holds sessions from other tests; with no session, the difference is 0.
            long before = sessionsWithThePortletId(context);
            assertTrue(new PortalClient().get("/pluto/public/" + app).body().contains("<h1>View mode</h1>"));
            // An anonymous view creates exactly one such session on "/jsf-portlet", and none on
            // "/jsf-portlet-renderparams", where PortalLauncher sets
            // CREATE_SESSION_FOR_ANONYMOUS_USER to false.
            assertEquals(app.equals("JSF") ? 1 : 0, sessionsWithThePortletId(context) - before, app);
        }
    }

    @Test
    void updateLocaleSetsTheRequestLocaleOnTheRestoredView() throws Exception {
        for (String app : new String[] { "JSF", "Dev" }) {
            PortalClient client = PortalClient.login();
            String form = view(client, "/pluto/portal/" + app);
            HttpResponse<String> next = client.submit(form, "form", "save", "name", "Ada", "city", "Bonn");
            assertEquals("en", span(next.body(), "locale"));
            // The render URL is requested again with Accept-Language "de". The plain deployment
            // switches the locale to "de"; "Dev", where UPDATE_LOCALE is false, stays at "en".
            String again = client.get(next.uri().getRawPath(), "Accept-Language", "de").body();
            assertEquals(app.equals("JSF") ? "de" : "en", span(again, "locale"), app);
        }
    }

    @Test
    void unhandledMessagesAreRenderedWhenAskedFor() throws Exception {
        for (String app : new String[] { "JSF", "Dev" }) {
            PortalClient client = PortalClient.login();
            // An age of -1 fails on the server and the page returns to view mode; "Age is below
            // zero" appears only on "Dev", which sets RENDER_UNHANDLED_FACES_MESSAGES to true.
            String back = client.submit(view(client, "/pluto/portal/" + app), "form", "save", "name", "Ada", "age", "-1").body();
            assertTrue(back.contains("<h1>View mode</h1>"), back);
            assertEquals(app.equals("Dev"), back.contains("Age is below zero"), app);
        }
    }
}
