/*
 * Overrides three of FacesPortlet's save and restore hooks so that ConversationDataHandler carries
 * the CDI conversation from one request to the next. Every call hands the handler the same store,
 * which sessionMap chooses from the inherited useRenderParams flag.
 */
package portletapp.cdi;

import com.ibm.faces20.portlet.FacesPortlet;
import com.ibm.faces20.portlet.handlers.cdi.ConversationDataHandler;
import com.ibm.faces20.portlet.httpbridge.PortletRequestWrapper;

import java.io.IOException;
import java.util.Map;

import javax.faces.context.FacesContext;

/** FacesPortlet keeping the CDI conversation between action and render through the bridge's data handler. */
public class CdiHandlersPortlet extends FacesPortlet {

    /**
     * Gives null when useRenderParams is set and the portlet session map otherwise, so one flag
     * decides the store for every hook.
     */
    private Map sessionMap(FacesContext context) {
        return useRenderParams ? null : context.getExternalContext().getSessionMap();
    }

    @Override
    protected void saveConversationMap(FacesContext context) {
        ConversationDataHandler.saveConversationData(context, sessionMap(context));
    }

    @Override
    protected void restoreRequestParameters(PortletRequestWrapper request) {
        // The inherited restore runs first, and the CDI parameter is restored on top of the
        // parameters it brings back.
        super.restoreRequestParameters(request);
        ConversationDataHandler.restoreCDIRequestParameter(request, sessionMap(FacesContext.getCurrentInstance()));
    }

    @Override
    protected void restoreConversationMap(PortletRequestWrapper request) throws IOException {
        // This hook receives no FacesContext, so the current one is looked up to reach the session
        // map.
        ConversationDataHandler.restoreConversationMap(request, sessionMap(FacesContext.getCurrentInstance()));
    }
}
