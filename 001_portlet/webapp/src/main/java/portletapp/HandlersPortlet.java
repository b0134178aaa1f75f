/*
 * Overrides FacesPortlet's save and restore hooks so that the view state, the view page of each
 * portlet mode, faces messages, request parameters and the local request map last from one request
 * to a later one, each through its own bridge handler. Save hooks receive the FacesContext.
 * Restore hooks that receive only a PortletRequestWrapper look up the current FacesContext
 * themselves. Every handler gets the store that sessionMap picks: null when useRenderParams is
 * set, else the session map.
 */
package portletapp;

import com.ibm.faces20.portlet.FacesPortlet;
import com.ibm.faces20.portlet.handlers.jsf.FacesMessagesHandler;
import com.ibm.faces20.portlet.handlers.jsf.FacesPartialInfoHandler;
import com.ibm.faces20.portlet.handlers.jsf.LocalRequestMapHandler;
import com.ibm.faces20.portlet.handlers.jsf.RequestParameterHandler;
import com.ibm.faces20.portlet.handlers.jsf.ViewPageHandler;
import com.ibm.faces20.portlet.handlers.jsf.ViewStateHandler;
import com.ibm.faces20.portlet.httpbridge.PortletRequestWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.portlet.PortletRequest;

/** FacesPortlet keeping its state between action and render through the bridge's data handlers. */
public class HandlersPortlet extends FacesPortlet {

    /**
     * A map held by this portlet instance and passed to every restoreViewState call; it is
     * concurrent because requests may restore views at the same time.
     */
    private final ConcurrentHashMap<String, Class> classes = new ConcurrentHashMap<String, Class>();

    private Map sessionMap(FacesContext context) {
        return useRenderParams ? null : context.getExternalContext().getSessionMap();
    }

    @Override
    protected void saveViewState(FacesContext context) {
        ViewStateHandler.saveViewState(context, sessionMap(context));
        // The page is saved together with the current portlet mode, so getView can restore the
        // page that belongs to the mode it is asked about.
        ViewPageHandler.savePage(context, ((PortletRequest) context.getExternalContext().getRequest()).getPortletMode().toString());
    }

    @Override
    protected UIViewRoot restoreViewState(FacesContext context) {
        return ViewStateHandler.restoreViewState(context, sessionMap(context), classes);
    }

    @Override
    protected String getView(FacesContext context, String mode) {
        ViewPageHandler.restorePage(context, getPortletConfig(), mode);
        // restorePage must run first, because the view id is read back afterwards from the
        // javax.servlet.include.path_info request attribute; the result is null when that
        // attribute is absent.
        return (String) context.getExternalContext().getRequestMap().get("javax.servlet.include.path_info");
    }

    @Override
    protected void saveFacesMessages(FacesContext context) {
        FacesMessagesHandler.saveFacesMessages(context, sessionMap(context));
    }

    @Override
    protected void restoreFacesMessages(FacesContext context) {
        FacesMessagesHandler.restoreFacesMessages(context, sessionMap(context));
    }

    @Override
    protected void saveRequestParameters(FacesContext context) {
        RequestParameterHandler.saveRequestParameters(context, sessionMap(context));
        // Partial-request information is saved as well, without the session map.
        FacesPartialInfoHandler.save(context);
    }

    @Override
    protected void restoreRequestParameters(PortletRequestWrapper request) {
        // Restore hooks get no FacesContext, so the current one supplies the session map.
        RequestParameterHandler.restoreRequestParameters(request, sessionMap(FacesContext.getCurrentInstance()));
    }

    @Override
    protected void saveLocalRequestMap(FacesContext context) {
        LocalRequestMapHandler.saveLocalRequestMap(context, sessionMap(context));
    }

    @Override
    protected void restoreLocalRequestMap(PortletRequestWrapper request) {
        LocalRequestMapHandler.restoreLocalRequestMap(request, sessionMap(FacesContext.getCurrentInstance()));
    }
}
