/*
 * Renders a plain HTML form with no Faces, whose post goes to this portlet's own action URL.
 * processAction then turns the submitted message field into an event under the MESSAGE name.
 */
package portletapp;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.xml.namespace.QName;

/** The second portlet on the page: its action publishes the message it is sent as an event. */
public class EventSenderPortlet extends GenericPortlet {

    /**
     * The event's name, a namespace plus a local part; only portlets that process this same QName
     * receive it.
     */
    static final QName MESSAGE = new QName("urn:jsf-portlet", "message");

    @Override
    protected void doView(RenderRequest request, RenderResponse response) throws IOException {
        response.setContentType("text/html");
        response.getWriter().print("<form id=\"sender\" method=\"post\" action=\"" + response.createActionURL()
                + "\"><input name=\"message\"/><input type=\"submit\" value=\"Send event\"/></form>");
    }

    @Override
    public void processAction(ActionRequest request, ActionResponse response) {
        // The raw request parameter string becomes the event payload, unchanged.
        response.setEvent(MESSAGE, request.getParameter("message"));
    }
}
