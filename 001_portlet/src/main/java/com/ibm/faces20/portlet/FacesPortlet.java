/*
 * Bridges portlet requests to a JSF lifecycle, so a Faces application runs inside a portlet. Each
 * portlet phase wraps the portlet request and response in servlet-style wrappers and builds a
 * FacesContext for a Lifecycle obtained through FactoryFinder. processAction and processEvent run
 * lifecycle.execute and then save the view state, faces messages, request parameters, local
 * request map, CDI conversation map and current page. doRender restores them in the same kind of
 * order and calls lifecycle.render. The saved values go into session attributes by default, or
 * into encoded render parameters when useRenderParams is set, and every save/restore pair makes
 * that same choice. restorePage must run before the lifecycle so the view id is in the request
 * map, and each phase releases its FacesContext when it finishes.
 */
package com.ibm.faces20.portlet;

import com.ibm.faces.portlet.internal.security.ObjectInputStreamForDecode;
import com.ibm.faces20.portlet.handlers.AbstractDataHandler;
import com.ibm.faces20.portlet.handlers.jsf.LocalMapWrapper;
import com.ibm.faces20.portlet.handlers.jsf.LocalRequestMapHandler;
import com.ibm.faces20.portlet.handlers.jsf.ViewStateHandler;
import com.ibm.faces20.portlet.httpbridge.ActionRequestWrapper;
import com.ibm.faces20.portlet.httpbridge.ActionResponseWrapper;
import com.ibm.faces20.portlet.httpbridge.EventRequestWrapper;
import com.ibm.faces20.portlet.httpbridge.EventResponseWrapper;
import com.ibm.faces20.portlet.httpbridge.PortletContextWrapper;
import com.ibm.faces20.portlet.httpbridge.PortletExternalContextWrapper;
import com.ibm.faces20.portlet.httpbridge.PortletFacesContextWrapper;
import com.ibm.faces20.portlet.httpbridge.PortletFacesContextWrapper_JSF12;
import com.ibm.faces20.portlet.httpbridge.PortletRequestWrapper;
import com.ibm.faces20.portlet.httpbridge.PortletResource;
import com.ibm.faces20.portlet.httpbridge.PortletResponseWrapper;
import com.ibm.faces20.portlet.httpbridge.RenderRequestWrapper;
import com.ibm.faces20.portlet.httpbridge.RenderResponseWrapper;
import com.ibm.faces20.portlet.httpbridge.ResourceRequestWrapper;
import com.ibm.faces20.portlet.httpbridge.ResourceResponseWrapper;
import com.ibm.faces20.portlet.util.Decoder;
import com.ibm.faces20.portlet.util.Encoder;
import com.ibm.faces20.portlet.util.FaceletParser;
import com.ibm.faces20.portlet.util.FacesServletMappingUtil;
import com.ibm.faces20.portlet.util.PlatformCheck;
import com.ibm.faces20.portlet.util.PortletConstants;
import com.ibm.faces20.portlet.util.ViewStructure;
import com.ibm.ws.portletcontainer.portlet.PortletUtils;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.context.ConversationScoped;
import javax.enterprise.context.spi.Contextual;
import javax.faces.FacesException;
import javax.faces.FactoryFinder;
import javax.faces.application.FacesMessage;
import javax.faces.application.ProjectStage;
import javax.faces.application.Resource;
import javax.faces.component.EditableValueHolder;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.el.ValueBinding;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.ClientWindow;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleFactory;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ClientDataRequest;
import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.WindowState;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.myfaces.config.ManagedBeanDestroyer;
import org.apache.myfaces.config.RuntimeConfig;
import org.apache.myfaces.config.annotation.LifecycleProvider;
import org.apache.myfaces.config.annotation.LifecycleProviderFactory;
import org.apache.webbeans.container.BeanManagerImpl;
import org.apache.webbeans.context.ConversationContext;
import org.apache.webbeans.context.creational.BeanInstanceBag;
import org.apache.webbeans.conversation.ConversationImpl;
import org.apache.webbeans.conversation.ConversationManager;
import org.w3c.dom.Element;

/**
 * Fields set in init configure every later request. isJSF12 and updateLocale are written while
 * requests are handled. classmap is passed to ViewStructure each time a view tree is rebuilt, so
 * one instance serves all concurrent requests of the portlet.
 */
public class FacesPortlet extends GenericPortlet {

    private static final Logger log;
    /** Request attribute with the id of the request's long-running conversation; a transient one sets none. */
    private static final String CURRENT_CONVERSATION_ID = "com.ibm.faces.portlet.currentConversationId";
    /**
     * Set to true in init only when the servlet context is the container's IServletContext and its
     * web app config reports CDI enabled. When false, saveConversationMap and
     * restoreConversationMap do nothing.
     */
    private boolean isCDIEnabled = false;
    /**
     * When true, every save/restore wrapper passes a null session map, so state travels as encoded
     * render parameters on the action or event response instead of session attributes. init
     * defaults it from the platform check, and an explicit context init parameter overrides that.
     */
    protected boolean useRenderParams = false;
    /**
     * From the PROCESSEVENT_RETAIN_RENDERPARAM context parameter. It decides whether
     * GenericPortlet.processEvent runs before the Faces lifecycle (true) or only after the state
     * has been saved on a non-complete response (false).
     */
    protected boolean processEventParam;
    /**
     * Checked in doRender together with the Development project stage before the current phase id
     * is set to RENDER_RESPONSE.
     */
    protected boolean useDebugFacesListener;
    /**
     * Set in init from the action-scoped request attributes runtime option. When true, render and
     * resource requests remember the action scope id, and processAction destroys managed beans
     * cached for the previous action scope.
     */
    protected boolean isAsraActive = false;
    /**
     * Null until the first getFacesContext call, which stores the result of isJSF12() here. That
     * result chooses which FacesContext wrapper class is returned.
     */
    protected Boolean isJSF12 = null;
    /**
     * Reassigned by restoreView whenever a view is rebuilt from saved state. It is true when the
     * UPDATE_LOCALE init parameter is missing or exactly "true".
     */
    protected Boolean updateLocale = null;
    /**
     * String-to-Class map handed to ViewStructure.createComponent and restoreStructure. A
     * concurrent map is used because the single portlet instance rebuilds views for many requests
     * at once.
     */
    private ConcurrentHashMap<String, Class> classmap;
    /**
     * Custom "config" mode, built in the static initializer; doDispatch routes it to doConfigure.
     */
    private static final PortletMode CONFIG_MODE;
    /**
     * Request parameters whose names start with this prefix are written straight to render
     * parameters by saveRequestParameters and are never put in the saved parameter map.
     */
    private static final String AJAX_PARAMETER = "$$ajax";
    /**
     * saveFacesPartialInfo copies every request parameter with this name prefix into a render
     * parameter, so the partial-request parameters survive into the render phase.
     */
    private static final String JAVAX_FACES_PARTIAL_PREFIX = "javax.faces.partial";
    /**
     * Request header whose value isAJAX and isPartial compare, ignoring case, with the two values
     * below.
     */
    private static final String FACES_REQUEST = "Faces-Request";
    private static final String AJAX_REQUEST = "partial/ajax";
    private static final String PARTIAL_REQUEST = "partial/process";
    /**
     * Local request map keys starting with this prefix are left out of the saved map by
     * isDebugInfo.
     */
    private static final String DEBUG_INFO = "org.apache.myfaces.debug.DEBUG_INFO";
    private static final String FLASH_PREFIX = "oam.Flash";
    /**
     * Session key for the flash render-map token. processAction creates a random token only when
     * none is stored yet, so there is one token per session.
     */
    static final String FLASH_RENDER_MAP_TOKEN = "oam.Flash.RENDERMAP.TOKEN";
    /**
     * Session key under which processAction stores the resource library contracts and doRender
     * reads them back.
     */
    private static final String RESOURCE_LIBRARY_CONTRACTS = "rc";

    /**
     * Session key for the wrapped ClientWindow that addClientWindowInSession stores and
     * addClientWindowFromSession reads.
     */
    private static final String CURRENT_CLIENT_WINDOW_ID = "CurrentClientWindowId";
    /**
     * Container runtime option name that init reads to set isAsraActive.
     */
    private static final String ACTIONSCOPED_REQUESTATTRIBUTE = "javax.portlet.actionScopedRequestAttributes";

    public FacesPortlet() {
        // The arguments are initial capacity 1024, load factor 0.75 and concurrency level 16,
        // sized for many cached classes and concurrent render threads.
        this.classmap = new ConcurrentHashMap(1024, 0.75F, 16);
    }

    /**
     * Adds a stylesheet link element to the portal page head for each stylesheet found in the
     * configured view page. JSP pages are skipped because only Facelet markup is parsed.
     */
    protected void doHeaders(RenderRequest renderRequest, RenderResponse renderResponse
    ) {
        PortletRequestWrapper request = new RenderRequestWrapper(renderRequest);
        request.setPortletContext(getPortletContext());
        PortletResponseWrapper response = new RenderResponseWrapper(renderResponse);
        Lifecycle lifecycle = null;
        FacesContext context = null;
        FaceletParser fp;
        try {
            // doHeaders declares no checked exceptions, so a PortletException from building the
            // lifecycle or context is rethrown as an unchecked IllegalStateException.
            lifecycle = this.getLifecycle(request);
            context = this.getFacesContext(request, response, lifecycle);
        } catch (PortletException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }

        try {
            // The extension is everything after the first dot. For example, "/pages/main.jsp"
            // gives "jsp", and "/a.b.xhtml" gives "b.xhtml", so only a single-dot JSP name returns
            // early. A name starting with a dot (index 0) gets no extension.
            String fileName = this.getPortletConfig().getInitParameter("com.ibm.faces.portlet.page.view");
            String extension = null;
            if (fileName != null) {
                int index = fileName.indexOf(".");
                if (index > 0) {
                    extension = fileName.substring(index + 1);
                }

                // This return happens inside the try block, so the finally block still releases
                // the context.
                if (extension != null && extension.equals("jsp")) {
                    return;
                }
            }

            fp = new FaceletParser(context.getExternalContext().getResourceAsStream(fileName));
            // Each entry is a list whose positions 0, 1 and 2 are read below as the link id,
            // resource name and library. A null position is left unset.
            ArrayList styleList = fp.getStyleSheetList();

            for (int i = 0; i < styleList.size(); ++i) {
                List styleSheet = (List) styleList.get(i);
                String id = null;
                String name = null;
                String library = null;
                if (styleSheet.get(0) != null) {
                    id = (String) styleSheet.get(0);
                }

                if (styleSheet.get(1) != null) {
                    name = (String) styleSheet.get(1);
                }

                if (styleSheet.get(2) != null) {
                    library = (String) styleSheet.get(2);
                }

                // createElement and the "javax.portlet.markup.head.element" property are the
                // Portlet API's way to contribute elements to the page head. One link element is
                // added per stylesheet entry.
                Element e = renderResponse.createElement("link");
                e.setAttribute("rel", "stylesheet");
                e.setAttribute("type", "text/css");
                if (id != null) {
                    e.setAttribute("id", id);
                }

                // The resource is created through the application's ResourceHandler with type
                // text/css. PortletResource then supplies the href, so the link points at the
                // resource rather than at a plain file path.
                Resource stylesheetResource = context.getApplication().getResourceHandler().createResource(name, library, "text/css");
                PortletResource ps = new PortletResource(stylesheetResource);
                e.setAttribute("href", ps.getRequestPath());
                renderResponse.addProperty("javax.portlet.markup.head.element", e);
            }
        } finally {
            // Releasing in finally lets the context be released even when the parser or resource
            // lookup throws.
            context.release();
        }

    }

    /**
     * Reads all per-portlet configuration once. The values are kept in fields that every later
     * request reads.
     */
    public void init() throws PortletException {
        super.init();
        boolean isPortal = PlatformCheck.isWebSpherePortalServer();
        PortletContext context = this.getPortletContext();
        String use_render_params = context.getInitParameter("com.ibm.faces.portlet.USE_RENDER_PARAMETERS");
        String process_event_param = context.getInitParameter("com.ibm.faces.portlet.PROCESSEVENT_RETAIN_RENDERPARAM");
        this.processEventParam = Boolean.parseBoolean(process_event_param);
        String use_debug_phase_listener = context.getInitParameter(PortletConstants.USE_DEBUG_PHASE_LISTENER);
        this.useDebugFacesListener = Boolean.parseBoolean(use_debug_phase_listener);
        // The platform check supplies the default. A present USE_RENDER_PARAMETERS value then
        // wins, but only the exact string "true" enables it, because equals is case-sensitive;
        // "TRUE" turns the mode off.
        this.useRenderParams = isPortal;
        if (use_render_params != null) {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "init", "use_render_params is " + use_render_params);
            }

            this.useRenderParams = use_render_params.equals("true");
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "init", "useRenderParams is " + this.useRenderParams);
        }

        // Each condition short-circuits before the next lookup, so a missing config, empty options
        // map, absent option or null first entry leaves isAsraActive false.
        if (this.getPortletConfig() != null && this.getPortletConfig().getContainerRuntimeOptions()!= null && this.getPortletConfig().getContainerRuntimeOptions().size()!= 0 && this.getPortletConfig().getContainerRuntimeOptions().get(ACTIONSCOPED_REQUESTATTRIBUTE)!= null && this.getPortletConfig().getContainerRuntimeOptions().get(ACTIONSCOPED_REQUESTATTRIBUTE)[0]!=null) {
            String asraActivation = this.getPortletConfig().getContainerRuntimeOptions().get(ACTIONSCOPED_REQUESTATTRIBUTE)[0];
            // The value is trimmed and upper-cased before comparing, so " true ", "True" and
            // "TRUE" all activate action-scoped request attributes.
            if (asraActivation != null && "TRUE".equals(asraActivation.trim().toUpperCase())) {
                this.isAsraActive = true;
            }
        }    

        ServletContext servletContext = PortletUtils.getServletContext(context);
        if (servletContext != null && servletContext instanceof IServletContext) {
            if (((IServletContext) servletContext).getWebAppConfig().isJCDIEnabled()) {
                this.isCDIEnabled = true;
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, FacesPortlet.class.getName(), "init", "CDI is enabled : " + this.isCDIEnabled);
                }
            }
        }

    }

    /**
     * Runs the JSF execute phases for a portlet action and then carries the results to the
     * following render request. The steps are: clean stale attributes, wrap request and response,
     * apply any property-broker action and multipart fields, restore the page, attach the client
     * window, execute the lifecycle, and, unless the response is complete, save every piece of
     * state before releasing the context.
     */
    public void processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException {
        // Removes JSF tag-stack, view-root and faces-context request attributes, so this action's
        // lifecycle does not see objects that are already in the request.
        this.cleanUpAfterPortal(actionRequest, actionResponse);
        PortletRequestWrapper request = new ActionRequestWrapper(actionRequest);
        request.setPortletContext(this.getPortletContext());
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "wrapped request object is : " + request);
        }

        PortletResponseWrapper response = new ActionResponseWrapper(actionResponse);
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "wrapped response object is : " + response);
        }

        Lifecycle lifecycle = this.getLifecycle(request);
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "lifecycle object is : " + lifecycle);
        }

        FacesContext context = this.getFacesContext(request, response, lifecycle);
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "context is " + context);
        }

        Map sessionMap = context.getExternalContext().getSessionMap();
        Map paramMap = context.getExternalContext().getRequestParameterMap();
        // A property-broker action is applied only when the request names an action that has a
        // portlet init parameter holding a URL. Each request parameter is then copied into the
        // Faces parameter map, under a namespaced key when an init parameter maps its name. For
        // example, with stored portlet id "_ns_" and init parameter city=form:city, the parameter
        // city becomes "view_ns_:form:city".
        String actionName = (String) paramMap.get("com.ibm.portal.propertybroker.action");
        if (actionName != null) {
            String actionURL = this.getPortletConfig().getInitParameter(actionName);
            if (actionURL != null) {
                Enumeration names = request.getParameterNames();
                String portletId;
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    String value = request.getParameter(name);
                    String param = this.getPortletConfig().getInitParameter(name);
                    if (param != null) {
                        // CURRENT_PORTLET_ID is written by doRender from encodeNamespace("").
                        // Before any render has stored it, the concatenation yields the prefix
                        // "viewnull".
                        portletId = (String) sessionMap.get("com.ibm.faces.portlet.CURRENT_PORTLET_ID");
                        portletId = "view" + portletId;
                        paramMap.put(portletId + ':' + param, value);
                    } else {
                        paramMap.put(name, value);
                    }
                }

                // parseAction then sets the target view and adds the URL's query parameters with
                // the same namespace prefix.
                this.parseAction(actionURL, context);
            }
        }

        // Multipart fields are copied into the request parameter map before the lifecycle runs, so
        // component decoding can read them like ordinary form parameters. This happens only when
        // the multipart runtime option is enabled.
        if (this.checkIfPortletSupportsFileUpload()) {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "JSF2.2 fileUpload is supported ");
            }

            String contentType = actionRequest.getContentType();
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "contentType is : " + contentType);
            }

            if (contentType != null && contentType.contains("multipart/form-data")) {
                this.processFileUpload(actionRequest, context);
            }
        } else if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "JSF2.2 fileUpload is not supported for this portlet.");
        }

        // The mode string is the suffix of the page keys used by restorePage and savePage, and is
        // the value compared against the saved mode parameter.
        String currentMode = null;
        PortletMode mode = actionRequest.getPortletMode();
        if (mode.equals(PortletMode.EDIT)) {
            currentMode = "edit";
        } else if (mode.equals(PortletMode.VIEW)) {
            currentMode = "view";
        } else if (mode.equals(PortletMode.HELP)) {
            currentMode = "help";
        } else {
            currentMode = mode.toString();
        }

        // restorePage has to run before execute, because it puts the view id into the request map
        // under javax.servlet.include.path_info.
        this.restorePage(context, currentMode);
        // attachWindow runs before execute, and the resulting ClientWindow is stored in the
        // session so doRender can restore it on the next request.
        this.addClientWindowInSession(context, lifecycle);
        // The flash token is created only when the session has none, so later actions reuse the
        // same token.
        if (sessionMap != null) {
            String tokenValue = (String) sessionMap.get(FLASH_RENDER_MAP_TOKEN);
            if (tokenValue == null) {
                this.addTokenValue(context);
            }
        }

        if (log.isLoggable(Level.FINE) && context != null && context.getViewRoot() != null) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "view id after after restore page : ", context.getViewRoot().getViewId());
        }

        if (log.isLoggable(Level.FINE) && context != null && context.getViewRoot() != null) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "view id before lifecycle execute : ", context.getViewRoot().getViewId());
        }

        // A FacesException is unwrapped before rethrowing. A PortletException cause is thrown as
        // is, any other cause is wrapped in a PortletException, and an exception with no cause is
        // wrapped itself. The context is released first in every case.
        try {
            lifecycle.execute(context);
        } catch (FacesException e) {
            e.printStackTrace();
            Throwable t = e.getCause();
            if (log.isLoggable(Level.SEVERE) && t != null) {
                log.logp(Level.SEVERE, FacesPortlet.class.getName(), "processAction", "lifecycle didn't execute ", t.toString());
            }

            context.release();
            if (t == null) {
                throw new PortletException(e.getMessage(), e);
            }

            if (t instanceof PortletException) {
                throw (PortletException) t;
            }

            throw new PortletException(t.getMessage(), t);
        }

        // When the lifecycle completed the response, for example by redirecting, nothing is saved,
        // so the next render starts without this action's view state or messages.
        if (context.getResponseComplete()) {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "context released after redirection. ");
            }

            context.release();
        } else {
            // The order matters: saveConversationMap sets or removes the current conversation id
            // request attribute, which saveRequestParameters and isParamStorable read to decide
            // whether "cid" is carried. savePage writes the page and mode render parameters that
            // restorePage and doRender read back.
            this.addLibcontractsInSession(context, lifecycle);
            this.saveConversationMap(context);
            this.saveViewState(context);
            this.saveFacesMessages(context);
            this.saveRequestParameters(context);
            this.saveLocalRequestMap(context);
            this.saveFacesPartialInfo(context);
            this.savePage(context, currentMode);
            ManagedBeanDestroyer mDestroyer = null;
            // The marker is set on the underlying servlet request before the context is released.
            this.setASRAMarker(request.getPortletRequest());
            // When action-scoped request attributes are active, a ManagedBeanDestroyer is built
            // only if both the lifecycle provider and runtime config are available. With a null
            // destroyer, destroyOldManagedBeansFromSession finds the cached attributes but
            // destroys nothing.
            if (this.isAsraActive && context != null && context.getExternalContext() != null) {
                RuntimeConfig runtimeConfig = RuntimeConfig.getCurrentInstance(context.getExternalContext());
                LifecycleProvider lifecycleProvider = LifecycleProviderFactory.getLifecycleProviderFactory(context.getExternalContext()).getLifecycleProvider(context.getExternalContext());
                if (lifecycleProvider != null && runtimeConfig != null) {
                    mDestroyer = new ManagedBeanDestroyer(lifecycleProvider, runtimeConfig);
                }

                this.destroyOldManagedBeansFromSession(request, mDestroyer);
            }

            context.release();
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "context successfully released. ");
            }
        }

    }

    /**
     * Carries CDI conversation-scoped beans from an action or event to the render. It works only
     * when CDI is enabled and the conversation context holds bean instances. The whole context is
     * serialized; for a long-running conversation its id goes into a request attribute and the
     * conversation is marked not in use, while a transient conversation removes that attribute so
     * no cid is carried.
     */
    protected void saveConversationMap(FacesContext context) {
        if (this.isCDIEnabled) {
            BeanManagerImpl beanManagerImpl = BeanManagerImpl.getManager();
            if (beanManagerImpl != null) {
                ConversationContext converstaionContext = (ConversationContext) beanManagerImpl.getContext(ConversationScoped.class);
                if (converstaionContext != null) {
                    Map<Contextual<?>, BeanInstanceBag<?>> componentInstnaceMap = converstaionContext.getComponentInstanceMap();
                    if (componentInstnaceMap != null && !componentInstnaceMap.isEmpty()) {
                        if (log.isLoggable(Level.FINE)) {
                            log.logp(Level.FINE, FacesPortlet.class.getName(), "saveConversationMap", "component instance Map is : " + converstaionContext.getComponentInstanceMap().values());
                        }

                        this.encodeComponentInstnaceMap(converstaionContext, context);
                        ConversationManager manager = ConversationManager.getInstance();
                        ConversationImpl conversation = (ConversationImpl) manager.getConversationBeanReference();
                        if (conversation != null) {
                            if (!conversation.isTransient()) {
                                context.getExternalContext().getRequestMap().put(CURRENT_CONVERSATION_ID, conversation.getId());
                                conversation.setInUsed(false);
                            } else {
                                context.getExternalContext().getRequestMap().remove(CURRENT_CONVERSATION_ID);
                            }

                            if (log.isLoggable(Level.FINE)) {
                                log.logp(Level.FINE, FacesPortlet.class.getName(), "saveConversationMap", "current converstaion: id - " + context.getExternalContext().getRequestMap().get(CURRENT_CONVERSATION_ID) + ", in used - " + conversation.getInUsed());
                            }
                        }
                    }

                }
            }
        }
    }

    private void encodeComponentInstnaceMap(ConversationContext converstaionContext, FacesContext context) {
        // With useRenderParams the session map is replaced by null, which sends the encoded map to
        // a render parameter instead of a session attribute.
        this.encodeComponentInstnaceMap(converstaionContext, context, this.useRenderParams ? null : context.getExternalContext().getSessionMap());
    }

    /**
     * Serializes the conversation context with writeExternal into a byte array and encodes it into
     * a string with Encoder. On an IOException the error is logged and nothing is stored, so the
     * render finds no conversation map.
     */
    private void encodeComponentInstnaceMap(ConversationContext converstaionContext, FacesContext context, Map<String, Object> sessionMap) {
        String strObject = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput output = new ObjectOutputStream(bos);
            converstaionContext.writeExternal(output);
            output.flush();
            strObject = Encoder.encodeBytes(bos.toByteArray());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Throwable th = ioe.getCause();
            if (log.isLoggable(Level.SEVERE)) {
                log.logp(Level.SEVERE, FacesPortlet.class.getName(), "processAction", "component instance map could not be encoded", th != null ? th.toString() : ioe.toString());
            }
        }

        if (strObject != null) {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "saveConversationMap", "encoded component instance map : " + strObject);
            }

            // The destination is the session attribute when a session map is given. Otherwise it
            // is a render parameter on the event response, and in any other case the response is
            // cast to ActionResponseWrapper. The callers are processAction and processEvent, where
            // the response is one of these two wrappers.
            if (sessionMap != null) {
                sessionMap.put("com.ibm.faces.cdi.conversation_map", strObject);
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, FacesPortlet.class.getName(), "saveConversationMap", "encoded component instance map is saved into session map");
                }
            } else if (context.getExternalContext().getResponse() instanceof EventResponseWrapper) {
                EventResponse eventResponse = (EventResponseWrapper) context.getExternalContext().getResponse();
                eventResponse.setRenderParameter("com.ibm.faces.cdi.conversation_map", strObject);
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, FacesPortlet.class.getName(), "saveConversationMap", "encoded component instance map is set as render parameter on event response");
                }
            } else {
                ActionResponse actResponse = (ActionResponseWrapper) context.getExternalContext().getResponse();
                actResponse.setRenderParameter("com.ibm.faces.cdi.conversation_map", strObject);
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, FacesPortlet.class.getName(), "saveConversationMap", "encoded component instance map is set as render parameter on action response");
                }
            }
        }

    }

    /**
     * Copies every request parameter whose name starts with javax.faces.partial into a render
     * parameter of the same name, so the render request can see the partial-request details of the
     * action.
     */
    private void saveFacesPartialInfo(FacesContext context) {
        Map localMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        Set keys = localMap.keySet();
        Iterator iter = keys.iterator();
        // The portlet response is taken from the external context wrapper. Render parameters are
        // set only when it is an ActionResponse and the response is not already complete.
        PortletResponse response = ((PortletExternalContextWrapper) context.getExternalContext()).getPortletResponse();
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "saveFacesPartialInfo", "response ", response);
        }

        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.startsWith(JAVAX_FACES_PARTIAL_PREFIX)) {
                String value = (String) localMap.get(key);
                if (response instanceof ActionResponse && !context.getResponseComplete()) {
                    ((ActionResponse) response).setRenderParameter(key, value);
                }
            }
        }

    }

    // Splits the action URL into the view path and portlet-namespaced request parameters.
    private void parseAction(String url, FacesContext context) {
        // Worked example: the URL "/pages/a.xhtml?x=1&flag&y=2" with stored portlet id "_ns_" sets
        // path_info to "/pages/a.xhtml". It adds "view_ns_:x"="1", "view_ns_:flag"="" and
        // "view_ns_:y"="2". A URL without '?' becomes the path_info unchanged.
        if (url != null) {
            Map map = context.getExternalContext().getRequestParameterMap();
            int i = url.indexOf('?');
            if (i < 0) {
                map.put("javax.servlet.include.path_info", url);
            } else {
                String view = url.substring(0, i);
                map.put("javax.servlet.include.path_info", view);
                url = url.substring(i + 1);
                i = url.indexOf('&');
                Map sessionMap = context.getExternalContext().getSessionMap();
                String portletId = (String) sessionMap.get("com.ibm.faces.portlet.CURRENT_PORTLET_ID");
                portletId = "view" + portletId;

                // Each pass consumes one '&'-terminated segment. A segment without '=' is stored
                // with an empty value, and an empty segment such as the one in "a=1&&b=2" produces
                // the key "view_ns_:" itself.
                while (i >= 0) {
                    String param = url.substring(0, i);
                    int eqs = param.indexOf('=');
                    String name;
                    String value;
                    if (eqs < 0) {
                        map.put(portletId + ':' + param, new String());
                    } else {
                        name = param.substring(0, eqs);
                        value = param.substring(eqs + 1);
                        map.put(portletId + ':' + name, value);
                    }

                    url = url.substring(i + 1);
                    i = url.indexOf('&');
                }

                // Handles the part after the last '&'. A URL ending in '&' leaves an empty
                // remainder, which this length check skips.
                if (url.length() > 0) {
                    String param = url;
                    int eqs = param.indexOf('=');
                    String name;
                    String value;
                    if (eqs < 0) {
                        map.put(portletId + ':' + param, new String());
                    } else {
                        name = param.substring(0, eqs);
                        value = param.substring(eqs + 1);
                        map.put(portletId + ':' + name, value);
                    }
                }

            }
        }
    }

    /**
     * A minimized window renders nothing and also skips the action-scope marker. View, edit, help
     * and the custom config mode go to their do methods, and any other mode renders with its
     * toString as the mode name.
     */
    protected void doDispatch(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        if (!WindowState.MINIMIZED.equals(request.getWindowState())) {
            PortletMode mode = request.getPortletMode();
            if (mode.equals(PortletMode.VIEW)) {
                this.doView(request, response);
            } else if (mode.equals(PortletMode.EDIT)) {
                this.doEdit(request, response);
            } else if (mode.equals(PortletMode.HELP)) {
                this.doHelp(request, response);
            } else if (mode.equals(CONFIG_MODE)) {
                this.doConfigure(request, response);
            } else {
                this.doRender(request, response, mode.toString());
            }

            // After rendering, the action-scoped request attribute marker is set, and when that
            // feature is active the action scope id is stored in the session for the next action.
            this.setASRAMarker(request);
            if (this.isAsraActive) {
                this.memorizeActionScopeID(request);
            }

        }
    }

    /**
     * Renders the JSF view for one portlet mode. It first applies the state saved by the preceding
     * action or event: client window, library contracts, request parameters, local request map,
     * page, view tree, conversation beans and messages. It then calls lifecycle.render, records
     * the portlet namespace in the session and releases the context.
     */
    protected void doRender(RenderRequest renderRequest, RenderResponse renderResponse, String mode) throws IOException, PortletException {
        this.cleanUpAfterPortal(renderRequest, renderResponse);
        PortletRequestWrapper request = new RenderRequestWrapper(renderRequest);
        request.setPortletContext(this.getPortletContext());
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "wrapped request object is : " + request);
        }

        PortletResponseWrapper response = new RenderResponseWrapper(renderResponse);
        // The content type is set on the wrapped response before the lifecycle runs.
        response.setContentType("text/html");
        Lifecycle lifecycle = this.getLifecycle(request);
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "wrapped response object is : " + response);
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "lifecycle object is : " + lifecycle);
        }

        FacesContext context = this.getFacesContext(request, response, lifecycle);
        // The client window and resource library contracts saved in the session by processAction
        // are reapplied before any view work.
        this.addClientWindowFromSession(context);
        this.setLibContracts(context);
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "faces context object is : " + context);
        }

        if (log.isLoggable(Level.FINE) && context != null && context.getViewRoot() != null) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "view id in context : ", context.getViewRoot().getViewId());
        }

        // In the Development project stage with the debug listener option on, the current phase is
        // set to RENDER_RESPONSE before restoration, because render requests never pass through
        // execute.
        if (context.isProjectStage(ProjectStage.Development) && this.useDebugFacesListener) {
            FacesContext.getCurrentInstance().setCurrentPhaseId(PhaseId.RENDER_RESPONSE);
        }

        // Saved request parameters and local request attributes are put back first, so the
        // restored view and its bindings see the same parameters the action saw.
        this.restoreRequestParameters(request);
        this.restoreLocalRequestMap(request);
        if (log.isLoggable(Level.FINE) && context != null && context.getViewRoot() != null) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "view id before restore page : ", context.getViewRoot().getViewId());
        }

        this.restorePage(context, mode);
        if (log.isLoggable(Level.FINE) && context != null && context.getViewRoot() != null) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "view id after restore page : ", context.getViewRoot().getViewId());
        }

        // modeChanged is true only when the mode saved by savePage differs from the current one.
        // For example, an action in "view" followed by a switch to edit gives "view" != "edit". In
        // that case the saved view state, path_info parameter and messages are ignored and a fresh
        // view is created.
        Object previousMode = context.getExternalContext().getRequestParameterMap().get("com.ibm.faces.portlet.mode");
        boolean modeChanged = previousMode != null && !previousMode.equals(mode);
        if (log.isLoggable(Level.FINE) && context != null && context.getViewRoot() != null) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "view id before restore view : ", context.getViewRoot().getViewId());
        }

        // restoreView runs the RESTORE_VIEW phase listeners itself, since render requests call
        // only lifecycle.render. Conversation beans are restored after the view is in place.
        this.restoreView(context, lifecycle, modeChanged);
        this.restoreConversationMap(request);
        if (log.isLoggable(Level.FINE) && context != null && context.getViewRoot() != null) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "view id after restore view : ", context.getViewRoot().getViewId());
        }

        if (!modeChanged) {
            this.restoreFacesMessages(context);
        }

        try {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "view id in context before lifecycle render : ", context.getViewRoot().getViewId());
            }

            lifecycle.render(context);
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "view id in context after lifecycle render : ", context.getViewRoot().getViewId());
            }
        } catch (FacesException e) {
            Throwable t = e.getCause();
            if (log.isLoggable(Level.SEVERE) && t != null) {
                log.logp(Level.SEVERE, FacesPortlet.class.getName(), "doRender", "lifecycle didn't execute ", t.toString());
            }

            context.release();
            if (t == null) {
                throw new PortletException(e.getMessage(), e);
            }

            if (t instanceof PortletException) {
                throw (PortletException) t;
            }

            if (t instanceof IOException) {
                throw (IOException) t;
            }

            throw new PortletException(t.getMessage(), t);
        } catch (RuntimeException ex) {
            Throwable th = ex.getCause();
            if (log.isLoggable(Level.SEVERE)) {
                log.logp(Level.SEVERE, FacesPortlet.class.getName(), "doRender", "Lifecycle couldn't execute RuntimeException occurred ");
            }

            context.release();
            if (th == null) {
                throw new PortletException(ex.getMessage(), ex);
            }

            if (th instanceof PortletException) {
                throw (PortletException) th;
            }

            if (th instanceof IOException) {
                throw (IOException) th;
            }

            throw new PortletException(th.getMessage(), th);
        }

        // The namespace is stored after every render. processAction and parseAction read it on the
        // next action to build "view" + namespace parameter prefixes.
        request.removeAttribute("javax.faces.webapp.CURRENT_VIEW_ROOT");
        Map sessionMap = context.getExternalContext().getSessionMap();
        sessionMap.put("com.ibm.faces.portlet.CURRENT_PORTLET_ID", context.getExternalContext().encodeNamespace(""));
        context.release();
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "doRender", "context successfully released. ");
        }

    }

    /**
     * Chooses the source the same way saving did: a null session map means the encoded map is read
     * from a render parameter.
     */
    protected void restoreConversationMap(PortletRequestWrapper request) throws IOException {
        this.restoreConversationMap(request, this.useRenderParams ? null : FacesContext.getCurrentInstance().getExternalContext().getSessionMap());
    }

    /**
     * The encoded map comes from the session attribute or, when sessionMap is null, from the
     * render parameter, and readExternal loads it into the current conversation context. A
     * ClassNotFoundException is logged and skipped, while an IOException propagates to doRender.
     * The render-parameter path casts to RenderRequestWrapper, which matches its only caller,
     * doRender.
     */
    private void restoreConversationMap(PortletRequestWrapper request, Map sessionMap) throws IOException {
        if (this.isCDIEnabled) {
            String strObject = null;
            if (sessionMap != null) {
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreConversationMap", "restoring encoded component instance map from session map");
                }

                strObject = (String) sessionMap.get("com.ibm.faces.cdi.conversation_map");
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreConversationMap", "restored encoded component instance map is : " + strObject);
                }
            } else {
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreConversationMap", "restoring encoded component instance map from render parameter");
                }

                strObject = ((RenderRequestWrapper) request).getParameter("com.ibm.faces.cdi.conversation_map");
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreConversationMap", "restored encoded component instance map is : " + strObject);
                }
            }

            if (strObject != null) {
                BeanManagerImpl beanManagerImpl = BeanManagerImpl.getManager();
                if (beanManagerImpl != null) {
                    ConversationContext converstaionContext = (ConversationContext) beanManagerImpl.getContext(ConversationScoped.class);
                    if (converstaionContext != null) {
                        try {
                            if (log.isLoggable(Level.FINE)) {
                                log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreConversationMap", "decoding component instance map which will be added to the current conversation context");
                            }

                            byte[] bytes = Decoder.decodeBytes(strObject);
                            ObjectInputStreamForDecode ois = new ObjectInputStreamForDecode(new ByteArrayInputStream(bytes));
                            converstaionContext.readExternal(ois);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            Throwable th = e.getCause();
                            if (log.isLoggable(Level.SEVERE)) {
                                log.logp(Level.SEVERE, FacesPortlet.class.getName(), "restoreConversationMap", "component instance map could not be read", th != null ? th.toString() : e.toString());
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * The mode names passed by these four methods become the suffix of the page keys and the mode
     * value compared by doRender.
     */
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        this.doRender(request, response, "view");
    }

    public void doEdit(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        this.doRender(request, response, "edit");
    }

    public void doConfigure(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        this.doRender(request, response, "config");
    }

    public void doHelp(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        this.doRender(request, response, "help");
    }

    /**
     * Uses the lifecycle id from the portlet init parameter, or "DEFAULT" when it is absent. A
     * FacesException with a cause becomes a PortletException, and one without a cause is rethrown
     * unchanged as an unchecked exception.
     */
    protected Lifecycle getLifecycle(PortletRequestWrapper request) throws PortletException {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "getLifecycle", "request: " + request);
        }

        Lifecycle lifecycle = null;

        LifecycleFactory lifecycleFactory = null;
        try {
            lifecycleFactory = (LifecycleFactory) FactoryFinder.getFactory("javax.faces.lifecycle.LifecycleFactory");
            String lifecycleId = this.getInitParameter("com.sun.faces.lifecycle.LIFECYCLE_ID");
            if (lifecycleId == null) {
                lifecycleId = "DEFAULT";
            }

            lifecycle = lifecycleFactory.getLifecycle(lifecycleId);
        } catch (FacesException e) {
            Throwable rootCause = e.getCause();
            if (log.isLoggable(Level.SEVERE) && e != null) {
                log.logp(Level.SEVERE, FacesPortlet.class.getName(), "getLifeCycle", "lifecycle didn't execute ", e.toString());
            }
            if (rootCause == null) {
                throw e;
            }else {
                throw new PortletException(e.getMessage(), e);
            }
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "getLifecycle", "lifecycle: " + lifecycle);
        }

        return lifecycle;
    }

    /**
     * Builds the FacesContext from the factory, with a PortletContextWrapper that also carries the
     * portlet config. The result is wrapped in one of two wrapper classes, and setCurrentInstance
     * is called on the wrapper. Later steps such as isAJAX, saveFacesPartialInfo and
     * restoreRequestParameters look the context up through FacesContext.getCurrentInstance().
     */
    protected FacesContext getFacesContext(PortletRequestWrapper request, PortletResponseWrapper response, Lifecycle lifecycle) throws PortletException {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "getFacesContext", "lifecycle " + lifecycle);
        }

        FacesContext context = null;

        FacesContextFactory facesContextFactory = null;
        try {
            facesContextFactory = (FacesContextFactory) FactoryFinder.getFactory("javax.faces.context.FacesContextFactory");
        }catch (FacesException e) {
            Throwable rootCause = e.getCause();
            if (log.isLoggable(Level.SEVERE) && e != null) {
                log.logp(Level.SEVERE, FacesPortlet.class.getName(), "getFacesContext", "facesContextFactory ", e.toString());
            }
            if (rootCause == null) {
                throw e;
            }else {
                throw new PortletException(e.getMessage(), e);
            }
        }
        if (facesContextFactory != null) {
            PortletContextWrapper contextWrapper = new PortletContextWrapper(this.getPortletContext());
            contextWrapper.setPorletConfig(this.getPortletConfig());
            context = facesContextFactory.getFacesContext(contextWrapper, request, response, lifecycle);
        }

        // The JSF version check runs once and its result is cached in the field, which selects the
        // wrapper for every later request.
        if (this.isJSF12 == null) {
            this.isJSF12 = new Boolean(this.isJSF12());
        }

        PortletFacesContextWrapper contextWrapper;
        if (this.isJSF12) {
            final PortletFacesContextWrapper_JSF12 contextWrapper_JSF12 = new PortletFacesContextWrapper_JSF12(context, this.getPortletConfig());
            contextWrapper_JSF12.setCurrentInstance();
            return contextWrapper_JSF12;
        } else {
            contextWrapper = new PortletFacesContextWrapper(context, this.getPortletConfig());
            contextWrapper.setCurrentInstance();
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "getFacesContext", "contextWrapper: " + contextWrapper);
            }

            return contextWrapper;
        }
    }

    /**
     * Returns true when javax.el.ExpressionFactory can be loaded through PlatformCheck.loadClass
     * and the result is non-null, and false when the class is not found.
     */
    public boolean isJSF12() {
        String expressionFactory = "javax.el.ExpressionFactory";

        try {
            Class x = PlatformCheck.loadClass(expressionFactory);
            return x != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Records the current view id and mode as the path_info and mode render parameters.
     * restorePage and doRender read them on the next render. Nothing is written when there is no
     * view id, when the underlying response is not an ActionResponse, or when the response is
     * already complete.
     */
    private void savePage(FacesContext context, String mode) {
        String page = null;
        UIViewRoot viewRoot = context.getViewRoot();
        if (viewRoot != null) {
            page = viewRoot.getViewId();
        }

        if (page == null) {
            return;
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "savePage", "page is " + page);
        }

        PortletResponse response = ((PortletExternalContextWrapper) context.getExternalContext()).getPortletResponse();
        if (response instanceof ActionResponse && !context.getResponseComplete()) {
            ((ActionResponse) response).setRenderParameter("javax.servlet.include.path_info", page);
            ((ActionResponse) response).setRenderParameter("com.ibm.faces.portlet.mode", mode);
        }

    }

    /**
     * Resolves the view for this request and puts it in the request map as
     * javax.servlet.include.path_info. The order is: getView, then the saved path_info parameter
     * (skipped when the mode changed), then a session attribute named page.<mode>, then the
     * portlet init parameter of the same name. For example, mode "edit" with nothing saved uses
     * init parameter "com.ibm.faces.portlet.page.edit". The stored value can be null when none of
     * these are set.
     */
    private void restorePage(FacesContext context, String mode) {
        Map requestMap = context.getExternalContext().getRequestMap();
        if (requestMap != null && requestMap.values() != null && log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "restorePage", "requestMap is " + requestMap.values());
        }

        if (requestMap != null) {
            Object previousMode = context.getExternalContext().getRequestParameterMap().get("com.ibm.faces.portlet.mode");
            boolean modeChanged = previousMode != null && !previousMode.equals(mode);

            String page = this.getView(context, mode);
            if (page == null && !modeChanged) {
                page = (String) context.getExternalContext().getRequestParameterMap().get("javax.servlet.include.path_info");
            }

            if (page == null) {
                Map sessionMap = context.getExternalContext().getSessionMap();
                if (sessionMap != null) {
                    page = (String) sessionMap.get("com.ibm.faces.portlet.page." + mode);
                }
            }

            if (page == null) {
                page = this.getPortletConfig().getInitParameter("com.ibm.faces.portlet.page." + mode);
            }

            requestMap.put("javax.servlet.include.path_info", page);
        }
    }

    /**
     * Static so other code can carry objects the same way. With a session map the object is stored
     * directly, including null, so a later get returns null for an empty save. Without one, a
     * non-null object is encoded by Encoder.encodeObject and set as a render parameter on the
     * event or action response. A null object or name sets nothing.
     */
    public static void encodeObject(FacesContext context, String paramName, Object object, Map sessionMap) {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeObject", "context : " + context);
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeObject", "session map : " + sessionMap);
        }

        if (sessionMap != null) {
            sessionMap.put(paramName, object);
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeObject", "parameter having name : " + paramName + ", value : " + object + " put in session map");
            }
        } else {
            String strObject = null;
            if (object != null) {
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeObject", "session map is null, stroing object as render parameter ");
                }

                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeObject", "encoding object : " + object);
                }

                strObject = Encoder.encodeObject(object);
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeObject", "encoded string is : ");
                }
            }

            if (paramName != null && strObject != null) {
                // Any response that is not an EventResponseWrapper is cast to
                // ActionResponseWrapper, so this branch expects to be called during action or
                // event processing.
                if (context.getExternalContext().getResponse() instanceof EventResponseWrapper) {
                    EventResponse eventResponse = (EventResponseWrapper) context.getExternalContext().getResponse();
                    eventResponse.setRenderParameter(paramName, strObject);
                    if (log.isLoggable(Level.FINE)) {
                        log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeObject", "object is set as render parameter " + paramName + " on event response object");
                    }
                } else {
                    ActionResponse actionResponse = (ActionResponseWrapper) context.getExternalContext().getResponse();
                    actionResponse.setRenderParameter(paramName, strObject);
                    if (log.isLoggable(Level.FINE)) {
                        log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeObject", "object is set as render parameter " + paramName + " on action response object");
                    }
                }
            }

        }
    }

    /**
     * Same session-or-render-parameter choice as encodeObject, but here the object is
     * Java-serialized and the bytes encoded with Encoder.encodeBytes. Any Throwable during
     * encoding is logged and leaves the parameter unset.
     */
    protected void encodeObjectOld(FacesContext context, String paramName, Object object, Map sessionMap) {
        if (sessionMap != null) {
            sessionMap.put(paramName, object);
        } else {
            String strObject = null;
            if (object != null) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutput output = new ObjectOutputStream(bos);
                    output.writeObject(object);
                    output.flush();
                    strObject = Encoder.encodeBytes(bos.toByteArray());
                } catch (Throwable t) {
                    if (log.isLoggable(Level.SEVERE) && t != null) {
                        log.logp(Level.SEVERE, FacesPortlet.class.getName(), "encodeObject", "Object didn't encode ", t.toString());
                    }

                    if (t != null) {
                        t.printStackTrace();
                    }
                }
            }

            if (paramName != null && strObject != null) {
                if (context.getExternalContext().getResponse() instanceof EventResponseWrapper) {
                    EventResponse eventResponse = (EventResponseWrapper) context.getExternalContext().getResponse();
                    eventResponse.setRenderParameter(paramName, strObject);
                } else {
                    ActionResponse actionResponse = (ActionResponseWrapper) context.getExternalContext().getResponse();
                    actionResponse.setRenderParameter(paramName, strObject);
                }
            }

        }
    }

    /**
     * Reverses the byte encoding: the string is decoded to bytes and read with
     * ObjectInputStreamForDecode. A null string returns null, and any failure is logged and also
     * returns null, so callers treat a corrupt parameter like a missing one.
     */
    protected Object decodeObject(String strObject) {
        Object object = null;
        if (strObject != null) {
            try {
                byte[] bytes = Decoder.decodeBytes(strObject);
                ObjectInputStreamForDecode ois = new ObjectInputStreamForDecode(new ByteArrayInputStream(bytes));
                object = ois.readObject();
            } catch (Throwable t) {
                if (log.isLoggable(Level.SEVERE) && t != null) {
                    log.logp(Level.SEVERE, FacesPortlet.class.getName(), "decodeObject", "Object didn't decode ", t.toString());
                }

                if (t != null) {
                    t.printStackTrace();
                }
            }
        }

        return object;
    }

    /**
     * Captures the view as a two-element array: index 0 holds the ViewStructure of the component
     * tree and index 1 the result of processSaveState. restoreViewState reads both back by index.
     * The view id is normalized first, so the saved id is the rewritten one.
     */
    protected void saveViewState(FacesContext context, Map sessionMap) {
        UIViewRoot viewRoot = context.getViewRoot();
        this.checkAndSetNewViewId(viewRoot);
        ViewStructure structure = new ViewStructure(viewRoot);
        // On a validation failure or postback, ensureClearInitialState is called on the structure
        // before the tree is captured.
        if (context != null && (context.isValidationFailed() || context.isPostback())) {
            structure.ensureClearInitialState(viewRoot);
        }

        structure.buildStructure(context, viewRoot, structure);
        Object state = viewRoot.processSaveState(context);
        Object[] viewState = new Object[]{structure, state};
        // A transient root saves no component state, since processSaveState returns null for
        // transient components. Its view id and render kit id are therefore stored separately
        // under VIEW_INFO, for setViewInfoForTransientView to reapply.
        if (viewRoot.isTransient()) {
            Object[] viewInfo = new Object[]{viewRoot.getViewId(), viewRoot.getRenderKitId(), null};
            encodeObject(context, "com.ibm.faces.VIEW_INFO", viewInfo, sessionMap);
        }

        encodeObject(context, "com.ibm.faces.VIEW_STATE", viewState, sessionMap);
    }

    protected void saveViewState(FacesContext context) {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "saveViewState", "context " + context);
        }

        this.saveViewState(context, this.useRenderParams ? null : context.getExternalContext().getSessionMap());
    }

    /**
     * Rebuilds the view saved by saveViewState. The array comes from the session, or from the
     * VIEW_STATE parameter of the event or render request decoded with Decoder.decodeObject. The
     * root is created from the structure and set on the context before the children and state are
     * restored. Null state means a transient view, whose id and render kit are reapplied from
     * VIEW_INFO.
     */
    public UIViewRoot restoreViewState(FacesContext context, Map sessionMap) {
        UIViewRoot viewRoot = null;
        Object[] viewState = null;
        String strObject = null;
        if (sessionMap != null) {
            viewState = (Object[]) sessionMap.get("com.ibm.faces.VIEW_STATE");
        } else if (context.getExternalContext().getRequest() instanceof EventRequestWrapper) {
            EventRequest eventRequest = (EventRequestWrapper) context.getExternalContext().getRequest();
            strObject = eventRequest.getParameter("com.ibm.faces.VIEW_STATE");
            viewState = (Object[]) Decoder.decodeObject(strObject);
        } else {
            RenderRequest renderRequest = (RenderRequestWrapper) context.getExternalContext().getRequest();
            strObject = renderRequest.getParameter("com.ibm.faces.VIEW_STATE");
            viewState = (Object[]) Decoder.decodeObject(strObject);
        }

        if (viewState != null) {
            try {
                ViewStructure structure = (ViewStructure) viewState[0];
                viewRoot = (UIViewRoot) structure.createComponent(this.classmap);
                context.setViewRoot(viewRoot);
                structure.restoreStructure(structure, viewRoot, this.classmap);
                if (viewState[1] != null) {
                    viewRoot.processRestoreState(context, viewState[1]);
                } else {
                    this.setViewInfoForTransientView(context, sessionMap, viewRoot);
                }
            } catch (Throwable t) {
                if (log.isLoggable(Level.SEVERE) && t != null) {
                    log.logp(Level.SEVERE, ViewStateHandler.class.getName(), "restoreViewState", "viewStructure didn't recreate ", t.toString());
                }

                if (t != null) {
                    t.printStackTrace();
                }
            }
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, ViewStateHandler.class.getName(), "restoreViewState", "viewRoot " + viewRoot);
        }

        // The id is normalized again on the restored root; this is a no-op when viewRoot is null.
        this.checkAndSetNewViewId(viewRoot);
        return viewRoot;
    }

    /**
     * Same rebuild as restoreViewState, but it decodes through decodeObject, always calls
     * processRestoreState, and does not handle transient views or rewrite the view id.
     */
    protected UIViewRoot restoreViewStateOld(FacesContext context, Map sessionMap) {
        UIViewRoot viewRoot = null;
        Object[] viewState = null;
        String strObject = null;
        if (sessionMap != null) {
            viewState = (Object[]) sessionMap.get("com.ibm.faces.VIEW_STATE");
        } else if (context.getExternalContext().getRequest() instanceof EventRequestWrapper) {
            EventRequest eventRequest = (EventRequestWrapper) context.getExternalContext().getRequest();
            strObject = eventRequest.getParameter("com.ibm.faces.VIEW_STATE");
            viewState = (Object[]) this.decodeObject(strObject);
        } else {
            RenderRequest renderRequest = (RenderRequestWrapper) context.getExternalContext().getRequest();
            strObject = renderRequest.getParameter("com.ibm.faces.VIEW_STATE");
            viewState = (Object[]) this.decodeObject(strObject);
        }

        if (viewState != null) {
            try {
                ViewStructure structure = (ViewStructure) viewState[0];
                viewRoot = (UIViewRoot) structure.createComponent(this.classmap);
                context.setViewRoot(viewRoot);
                structure.restoreStructure(structure, viewRoot, this.classmap);
                viewRoot.processRestoreState(context, viewState[1]);
            } catch (Throwable t) {
                if (log.isLoggable(Level.SEVERE) && t != null) {
                    log.logp(Level.SEVERE, FacesPortlet.class.getName(), "restoreViewState", "viewStructure didn't recreate ", t.toString());
                }

                if (t != null) {
                    t.printStackTrace();
                }
            }
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreViewState", "viewRoot " + viewRoot);
        }

        return viewRoot;
    }

    protected UIViewRoot restoreViewState(FacesContext context) {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreViewState", "context " + context);
        }

        return this.restoreViewState(context, this.useRenderParams ? null : context.getExternalContext().getSessionMap());
    }

    /**
     * Flattens every queued message into four consecutive entries: client id, detail, summary and
     * severity ordinal. For example, two messages produce an 8-element list. Global messages are
     * reported under a null client id, and restoring re-adds them as global messages. An empty
     * list is saved as null.
     */
    protected void saveFacesMessages(FacesContext context, Map sessionMap) {
        List messagesList = new Vector();
        Iterator clientIdsIterator = context.getClientIdsWithMessages();

        while (clientIdsIterator.hasNext()) {
            String clientId = (String) clientIdsIterator.next();
            Iterator messagesIterator = context.getMessages(clientId);

            while (messagesIterator.hasNext()) {
                FacesMessage message = (FacesMessage) messagesIterator.next();
                String detail = message.getDetail();
                String summary = message.getSummary();
                Integer severety = new Integer(message.getSeverity().getOrdinal());
                messagesList.add(clientId);
                messagesList.add(detail);
                messagesList.add(summary);
                messagesList.add(severety);
            }
        }

        encodeObject(context, "com.ibm.faces.FACES_MESSAGES", messagesList.size() > 0 ? messagesList : null, sessionMap);
    }

    protected void saveFacesMessages(FacesContext context) {
        this.saveFacesMessages(context, this.useRenderParams ? null : context.getExternalContext().getSessionMap());
    }

    /**
     * Reads the list from the session or, when sessionMap is null, decodes it from the render
     * request parameter. It walks the list in steps of four, matching the layout written by
     * saveFacesMessages. The render-parameter path casts to RenderRequestWrapper, so it is meant
     * for render requests.
     */
    protected void restoreFacesMessages(FacesContext context, Map sessionMap) {
        List messagesList = null;
        String strObject = null;
        if (sessionMap != null) {
            messagesList = (List) sessionMap.get("com.ibm.faces.FACES_MESSAGES");
            if (messagesList != null) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreFacesMessages", "messagesList is received from sessionMap ");
            }
        } else {
            RenderRequest renderRequest = (RenderRequestWrapper) context.getExternalContext().getRequest();
            strObject = renderRequest.getParameter("com.ibm.faces.FACES_MESSAGES");
            messagesList = (List) decodeObject(strObject);
            if (messagesList != null) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreFacesMessages", "messagesList is received from render param ");
            }
        }

        if (messagesList != null) {
            for (int i = 0; i < messagesList.size(); i += 4) {
                String clientId = (String) messagesList.get(i);
                String detail = (String) messagesList.get(i + 1);
                String summary = (String) messagesList.get(i + 2);
                Integer severety = (Integer) messagesList.get(i + 3);
                FacesMessage message = new FacesMessage(summary, detail);
                // The saved ordinal is compared with each standard severity. An ordinal that
                // matches none, or a null one, keeps the constructor's default severity,
                // SEVERITY_INFO.
                if (severety != null) {
                    if (severety.intValue() == FacesMessage.SEVERITY_INFO.getOrdinal()) {
                        message.setSeverity(FacesMessage.SEVERITY_INFO);
                    } else if (severety.intValue() == FacesMessage.SEVERITY_WARN.getOrdinal()) {
                        message.setSeverity(FacesMessage.SEVERITY_WARN);
                    } else if (severety.intValue() == FacesMessage.SEVERITY_ERROR.getOrdinal()) {
                        message.setSeverity(FacesMessage.SEVERITY_ERROR);
                    } else if (severety.intValue() == FacesMessage.SEVERITY_FATAL.getOrdinal()) {
                        message.setSeverity(FacesMessage.SEVERITY_FATAL);
                    }
                }

                context.addMessage(clientId, message);
            }

            if (messagesList != null) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreFacesMessages", "messagesList is " + messagesList);
            }
        }

    }

    protected void restoreFacesMessages(FacesContext context) {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreFacesMessages", "context " + context);
        }

        this.restoreFacesMessages(context, this.useRenderParams ? null : context.getExternalContext().getSessionMap());
    }

    /**
     * Saves request attributes that the next render should see. Keys must pass isParamStorable.
     * HashMap values are kept only when all their values are serializable, and other values when
     * they are Serializable and not debug info. The map is wrapped with the id "localMap" + its
     * hashCode; for example, an empty map gets "localMap0". Unlike saveLocalRequestMapOld, an
     * empty map is still stored.
     */
    public void saveLocalRequestMap(FacesContext context, Map sessionMap) {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, LocalRequestMapHandler.class.getName(), "saveLocalRequestMap", "context : " + context + ", session map :" + sessionMap);
        }

        PortletRequestWrapper request = (PortletRequestWrapper) context.getExternalContext().getRequest();
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, LocalRequestMapHandler.class.getName(), "saveLocalRequestMap", "request, retrieved from context is : " + request);
        }

        Map localMap = request.getLocalMap();
        Map map = new HashMap();
        Set keys = localMap.keySet();
        Iterator iter = keys.iterator();

        while (iter.hasNext()) {
            String key = (String) iter.next();
            Object value = localMap.get(key);
            if (this.isParamStorable(key)) {
                // HashMap values go through the serializability check of their values instead of
                // the debug-info check, so a HashMap under a DEBUG_INFO key can still be saved.
                if (value instanceof HashMap) {
                    if (value != null && this.isHashMapSerializable((HashMap) value)) {
                        map.put(key, value);
                    }
                } else if (!this.isDebugInfo(key) && value instanceof Serializable) {
                    map.put(key, value);
                }
            }
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, LocalRequestMapHandler.class.getName(), "saveLocalRequestMap", "local map data which is getting saved is :- ", map);
        }

        String uniqueId = "localMap" + map.hashCode();
        LocalMapWrapper localMapWrapper = new LocalMapWrapper(map, uniqueId);
        encodeObject(context, "com.ibm.faces.REQUEST_MAP", localMapWrapper, sessionMap);
    }

    /**
     * Same filter as saveLocalRequestMap, but it stores the plain map, or null when nothing
     * passed, with no wrapper.
     */
    protected void saveLocalRequestMapOld(FacesContext context, Map sessionMap) {
        PortletRequestWrapper request = (PortletRequestWrapper) context.getExternalContext().getRequest();
        Map localMap = request.getLocalMap();
        Map map = new HashMap();
        Set keys = localMap.keySet();
        Iterator iter = keys.iterator();

        while (iter.hasNext()) {
            String key = (String) iter.next();
            Object value = localMap.get(key);
            if (this.isParamStorable(key)) {
                if (value instanceof HashMap) {
                    if (value != null && this.isHashMapSerializable((HashMap) value)) {
                        map.put(key, value);
                    }
                } else if (!this.isDebugInfo(key) && value instanceof Serializable) {
                    map.put(key, value);
                }
            }
        }

        encodeObject(context, "com.ibm.faces.REQUEST_MAP", map.size() > 0 ? map : null, sessionMap);
    }

    /**
     * Returns false on the first value that is not Serializable. A null value also fails, because
     * instanceof is false for null. Keys are not checked, and an empty map returns true.
     */
    protected boolean isHashMapSerializable(HashMap hashMap) {
        boolean hashMap_seriliazble = true;

        for (Object value : hashMap.values()) {
            if (!(value instanceof Serializable)) {
                hashMap_seriliazble = false;
                break;
            }
        }

        return hashMap_seriliazble;
    }

    protected boolean isDebugInfo(String key) {
        return key.startsWith(DEBUG_INFO);
    }

    protected void saveLocalRequestMap(FacesContext context) {
        this.saveLocalRequestMap(context, this.useRenderParams ? null : context.getExternalContext().getSessionMap());
    }

    /**
     * The session holds the LocalMapWrapper object itself, while the render-parameter path decodes
     * it with Decoder.decodeObject. The recovered map is merged into the request through
     * addLocalMap. Nothing is added when neither source has data.
     */
    public void restoreLocalRequestMap(PortletRequestWrapper request, Map sessionMap) {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, LocalRequestMapHandler.class.getName(), "restoreLocalRequestMap", " request : " + request + ", session map :" + sessionMap);
        }

        Map map = null;
        String strObject = null;
        if (sessionMap != null) {
            LocalMapWrapper localMapWrapper = (LocalMapWrapper) sessionMap.get("com.ibm.faces.REQUEST_MAP");
            if (localMapWrapper != null) {
                map = localMapWrapper.getLocalMap();
            }
        } else {
            strObject = ((RenderRequestWrapper) request).getParameter("com.ibm.faces.REQUEST_MAP");
            LocalMapWrapper localMapWrapper = (LocalMapWrapper) Decoder.decodeObject(strObject);
            if (localMapWrapper != null) {
                map = localMapWrapper.getLocalMap();
            }
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, LocalRequestMapHandler.class.getName(), "restoreLocalRequestMap", " restored local map :- ", map);
        }

        if (map != null) {
            request.addLocalMap(map);
        }

    }

    /**
     * Counterpart of saveLocalRequestMapOld: reads a plain Map instead of a LocalMapWrapper,
     * decoding through decodeObject.
     */
    protected void restoreLocalRequestMapOld(PortletRequestWrapper request, Map sessionMap) {
        Map map = null;
        String strObject = null;
        if (sessionMap != null) {
            map = (Map) sessionMap.get("com.ibm.faces.REQUEST_MAP");
        } else {
            strObject = ((RenderRequestWrapper) request).getParameter("com.ibm.faces.REQUEST_MAP");
            map = (Map) this.decodeObject(strObject);
        }

        if (map != null) {
            request.addLocalMap(map);
        }

    }

    protected void restoreLocalRequestMap(PortletRequestWrapper request) {
        this.restoreLocalRequestMap(request, this.useRenderParams ? null : FacesContext.getCurrentInstance().getExternalContext().getSessionMap());
    }

    /**
     * Copies storable, non-null request parameters into the map the render will restore.
     * Parameters with the AJAX prefix are set straight on the action response as render parameters
     * instead. When a conversation id request attribute exists, "cid" is added with that id, but
     * only once a storable parameter has been put. A "cid" from the request itself, which
     * isParamStorable allows only in that case, replaces the added value if it is iterated later.
     */
    protected void saveRequestParameters(FacesContext context, Map sessionMap) {
        Map localMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        Map map = new HashMap();
        Set keys = localMap.keySet();
        Iterator iter = keys.iterator();
        String currentConversationId = (String) context.getExternalContext().getRequestMap().get(CURRENT_CONVERSATION_ID);

        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (this.isParamStorable(key)) {
                String value = (String) localMap.get(key);
                if (value != null) {
                    if (this.isParamStorableOnlyAsRenderParam(key)) {
                        ((ActionResponseWrapper) context.getExternalContext().getResponse()).setRenderParameter(key, value);
                    } else {
                        map.put(key, value);
                        if (currentConversationId != null && !map.containsKey("cid")) {
                            map.put("cid", currentConversationId);
                            if (log.isLoggable(Level.FINE)) {
                                log.logp(Level.FINE, FacesPortlet.class.getName(), "saveRequestParameters", "adding cid as request parameter, cid : " + currentConversationId);
                            }
                        }
                    }
                }
            }
        }

        // An empty map is saved as null, which clears earlier data in session mode.
        encodeObject(context, "com.ibm.faces.REQUEST_PARAM_MAP", map.size() > 0 ? map : null, sessionMap);
    }

    protected void saveRequestParameters(FacesContext context) {
        this.saveRequestParameters(context, this.useRenderParams ? null : context.getExternalContext().getSessionMap());
    }

    /**
     * Each saved parameter is put into the current request parameter map, so during render the
     * action's parameters appear as request parameters again. A missing or undecodable value adds
     * nothing.
     */
    protected void restoreRequestParameters(PortletRequestWrapper request, Map sessionMap) {
        Map map = null;
        String strObject = null;
        if (sessionMap != null) {
            map = (Map) sessionMap.get("com.ibm.faces.REQUEST_PARAM_MAP");
        } else {
            strObject = ((RenderRequestWrapper) request).getParameter("com.ibm.faces.REQUEST_PARAM_MAP");
            map = (Map) this.decodeObject(strObject);
        }

        if (map != null) {
            Iterator i = map.keySet().iterator();

            while (i.hasNext()) {
                String key = (String) i.next();
                String value = (String) map.get(key);
                FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().put(key, value);
            }

        }
    }

    protected void restoreRequestParameters(PortletRequestWrapper request) {
        this.restoreRequestParameters(request, this.useRenderParams ? null : FacesContext.getCurrentInstance().getExternalContext().getSessionMap());
    }

    /**
     * Filters names that must not be carried between requests: the javax., com.ibm.faces.,
     * com.sun.faces. and com.ibm.ws.jsf. prefixes, __LINK_TARGET__ and jsf_sequence. For example,
     * "javax.faces.ViewState" is dropped and "form:name" is kept. "cid" is kept only when this
     * request has a current conversation id attribute, that is, when the conversation is
     * long-running.
     */
    protected boolean isParamStorable(String paramName) {
        if (paramName.startsWith("javax.")) {
            return false;
        } else if (paramName.startsWith("com.ibm.faces.")) {
            return false;
        } else if (paramName.startsWith("com.sun.faces.")) {
            return false;
        } else if (paramName.startsWith("com.ibm.ws.jsf.")) {
            return false;
        } else if (paramName.equals("__LINK_TARGET__")) {
            return false;
        } else if (paramName.equals("cid") && !FacesContext.getCurrentInstance().getExternalContext().getRequestMap().containsKey(CURRENT_CONVERSATION_ID)) {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "isParamStorable", "not storing cid as request parameter becasue conversation is transient");
            }

            return false;
        } else {
            return !paramName.equals("jsf_sequence");
        }
    }

    /**
     * Hook for choosing a page per mode. This class returns null, and a non-null result from an
     * override takes precedence over every other source in restorePage.
     */
    protected String getView(FacesContext context, String mode) {
        return null;
    }

    /**
     * Performs JSF restore view for a render request. It notifies RESTORE_VIEW and ANY_PHASE
     * listeners with beforePhase, then gets a view from, in order, the existing context root, the
     * saved state, the ViewHandler's restoreView, or createView. Finally it calls afterPhase on
     * the same listeners in the same order. Saved state and restoreView are skipped when the mode
     * changed.
     */
    private void restoreView(FacesContext context, Lifecycle lifecycle, boolean modeChanged) {
        PhaseListener[] listeners = lifecycle.getPhaseListeners();
        ArrayList calledListeners = new ArrayList(listeners.length);
        PhaseEvent event = new PhaseEvent(context, PhaseId.RESTORE_VIEW, lifecycle);
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreView", "event ", event);
        }

        boolean bNewView = false;
        boolean bRestoredFromRenderParam = false;

        PhaseListener listener;
        for (int i = 0; i < listeners.length; ++i) {
            listener = listeners[i];
            if (listener.getPhaseId().equals(PhaseId.RESTORE_VIEW) || listener.getPhaseId().equals(PhaseId.ANY_PHASE)) {
                listener.beforePhase(event);
                calledListeners.add(listener);
            }
        }

        UIViewRoot viewRoot = context.getViewRoot();
        // When the context already has a root, only its locale is reset from the request locale.
        if (viewRoot != null) {
            viewRoot.setLocale(context.getExternalContext().getRequestLocale());
        } else {
            if (!modeChanged) {
                viewRoot = this.restoreViewState(context);
                if (viewRoot != null) {
                    bRestoredFromRenderParam = true;
                    String update_locale = context.getExternalContext().getInitParameter("com.ibm.faces.portlet.UPDATE_LOCALE");
                    // UPDATE_LOCALE defaults to true: a missing value or exactly "true"
                    // recalculates the locale with the ViewHandler, and any other value keeps the
                    // locale stored with the state.
                    this.updateLocale = new Boolean(update_locale == null || update_locale.equals("true"));
                    if (this.updateLocale) {
                        Locale updatedLocale = context.getApplication().getViewHandler().calculateLocale(context);
                        if (updatedLocale != null) {
                            viewRoot.setLocale(updatedLocale);
                        }
                    }
                }
            }

            if (viewRoot == null) {
                String viewId = (String) context.getExternalContext().getRequestMap().get("javax.servlet.include.path_info");
                if (!modeChanged) {
                    viewRoot = context.getApplication().getViewHandler().restoreView(context, viewId);
                }

                if (viewRoot == null) {
                    // createView runs only when neither saved state nor restoreView produced a
                    // root. The resulting view is marked new, so its bindings are not reset below.
                    viewRoot = context.getApplication().getViewHandler().createView(context, viewId);
                    bNewView = true;
                }
            }

            context.setViewRoot(viewRoot);
            // Submitted values are re-decoded only for views rebuilt from the saved state, because
            // only those carry the valid flags from the action.
            if (bRestoredFromRenderParam && viewRoot != null) {
                this.restoreSubmittedValues(context, viewRoot);
            }
        }

        if (!bNewView) {
            this.resetComponentBindings(viewRoot, context);
        }

        for (int i = 0; i < calledListeners.size(); ++i) {
            listener = (PhaseListener) calledListeners.get(i);
            listener.afterPhase(event);
        }

    }

    /**
     * Walks the tree depth-first over facets and children. Each invalid input component is decoded
     * again from the current request parameters, which now include the restored ones, so the
     * rejected input is shown. Decoding can mark the component valid, so the flag is set back to
     * false afterwards.
     */
    private void restoreSubmittedValues(FacesContext context, UIComponent component) {
        if (component instanceof EditableValueHolder) {
            boolean valid = ((EditableValueHolder) component).isValid();
            if (!valid) {
                component.decode(context);
                ((EditableValueHolder) component).setValid(false);
            }
        }

        Iterator iterator = component.getFacetsAndChildren();

        while (iterator.hasNext()) {
            UIComponent child = (UIComponent) iterator.next();
            this.restoreSubmittedValues(context, child);
        }

    }

    /**
     * Pushes each component into its "binding" value binding, depth-first, so beans that hold
     * component references point at the components of the restored tree instead of objects from an
     * earlier request.
     */
    private void resetComponentBindings(UIComponent component, FacesContext context) {
        ValueBinding binding = component.getValueBinding("binding");
        if (binding != null) {
            binding.setValue(context, component);
        }

        Iterator iterator = component.getFacetsAndChildren();

        while (iterator.hasNext()) {
            UIComponent child = (UIComponent) iterator.next();
            this.resetComponentBindings(child, context);
        }

    }

    /**
     * Removes the JSF component tag stack, current view root and current faces context attributes
     * before this portlet's lifecycle starts.
     */
    protected void cleanUpAfterPortal(PortletRequest request, PortletResponse response) {
        if (request != null) {
            request.removeAttribute("javax.faces.webapp.COMPONENT_TAG_STACK");
            request.removeAttribute("javax.faces.webapp.CURRENT_VIEW_ROOT");
            request.removeAttribute("javax.faces.webapp.CURRENT_FACES_CONTEXT");
        }

    }

    /**
     * Example: "$$ajaxMode" matches and is sent only as a render parameter.
     */
    protected boolean isParamStorableOnlyAsRenderParam(String paramName) {
        return paramName.startsWith(AJAX_PARAMETER);
    }

    /**
     * Runs the Faces lifecycle for a portlet event, then saves the same state processAction saves,
     * except library contracts and partial info, and releases the context in finally.
     * GenericPortlet.processEvent runs before the lifecycle when processEventParam is true.
     * Otherwise it runs only after the state has been saved on a response that is not complete.
     */
    public void processEvent(EventRequest eventRequest, EventResponse eventResponse) throws PortletException, IOException {
        if (this.processEventParam) {
            super.processEvent(eventRequest, eventResponse);
        }

        PortletRequestWrapper request = new EventRequestWrapper(eventRequest);
        PortletResponseWrapper response = new EventResponseWrapper(eventResponse);
        request.setPortletContext(this.getPortletContext());
        Lifecycle lifecycle = this.getLifecycle(request);
        FacesContext fc = this.getFacesContext(request, response, lifecycle);
        String currentMode = null;
        PortletMode mode = eventRequest.getPortletMode();
        if (mode.equals(PortletMode.EDIT)) {
            currentMode = "edit";
        } else if (mode.equals(PortletMode.VIEW)) {
            currentMode = "view";
        } else if (mode.equals(PortletMode.HELP)) {
            currentMode = "help";
        } else {
            currentMode = mode.toString();
        }

        try {
            this.restorePage(fc, currentMode);
            // restorePage sets the view id before execute, as in processAction.
            lifecycle.execute(fc);
            if (!fc.getResponseComplete()) {
                this.saveConversationMap(fc);
                this.saveViewState(fc);
                this.saveFacesMessages(fc);
                this.saveRequestParameters(fc);
                this.saveLocalRequestMap(fc);
                this.savePage(fc, currentMode);
                if (!this.processEventParam) {
                    super.processEvent(eventRequest, eventResponse);
                }

                this.setASRAMarker(request.getPortletRequest());
            }
        } finally {
            fc.release();
        }
    }

    /**
     * Handles resource requests, including JSF AJAX. Multipart fields are copied into parameters
     * when enabled. For AJAX or partial requests the saved view state is rebuilt before execute
     * and the view is rendered afterwards. Other resource requests only run execute. The
     * action-scope marker is set after the context is released.
     */
    public void serveResource(ResourceRequest resRequest, ResourceResponse resResponse) throws PortletException, IOException {
        PortletRequestWrapper request = new ResourceRequestWrapper(resRequest);
        request.setPortletContext(this.getPortletContext());
        PortletResponseWrapper response = new ResourceResponseWrapper(resResponse);
        Lifecycle lifecycle = this.getLifecycle(request);
        FacesContext context = this.getFacesContext(request, response, lifecycle);
        String currentMode = null;
        PortletMode mode = request.getPortletRequest().getPortletMode();
        if (mode.equals(PortletMode.EDIT)) {
            currentMode = "edit";
        } else if (mode.equals(PortletMode.VIEW)) {
            currentMode = "view";
        } else if (mode.equals(PortletMode.HELP)) {
            currentMode = "help";
        } else {
            currentMode = mode.toString();
        }
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "serveResource", "current mode is : " + currentMode);
        }

        if (this.checkIfPortletSupportsFileUpload()) {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "serveResource", "JSF2.2 fileUpload is supported ");
            }

            String contentType = resRequest.getContentType();
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "serveResource", "contentType is : " + contentType);
            }

            if (contentType != null && contentType.contains("multipart/form-data")) {
                this.processFileUpload(resRequest, context);
            }
        } else if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "processAction", "JSF2.2 fileUpload is not supported for this portlet.");
        }

        try {
            // Rebuilding the saved tree first gives the partial request the components that the
            // last action or render left.
            if (this.isAJAX() || this.isPartial()) {
                this.restoreViewState_serveResource(context);
            }

            this.restorePage(context, currentMode);
            lifecycle.execute(context);
            if (this.isAJAX() || this.isPartial()) {
                lifecycle.render(context);
            }
        } finally {
            context.release();
        }

        this.setASRAMarker(request.getPortletRequest());
        if (this.isAsraActive) {
            this.memorizeActionScopeID(request.getPortletRequest());
        }
    }

    /**
     * True only when the Faces-Request header is present and equals "partial/ajax", ignoring case.
     */
    private boolean isAJAX() {
        boolean isFaces = FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().containsKey(FACES_REQUEST);
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "isAjax", "isFaces " + isFaces);
        }

        if (isFaces && FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().get(FACES_REQUEST).equalsIgnoreCase(AJAX_REQUEST)) {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "isAjax", "Ajax Request");
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the Faces-Request header is present and equals "partial/process", ignoring
     * case.
     */
    private boolean isPartial() {
        boolean isFaces = FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().containsKey(FACES_REQUEST);
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "isPartial", "isFaces " + isFaces);
        }

        if (isFaces && FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().get(FACES_REQUEST).equalsIgnoreCase(PARTIAL_REQUEST)) {
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, FacesPortlet.class.getName(), "isPartial", "Partial Request");
            }

            return true;
        } else {
            return false;
        }
    }

    protected UIViewRoot restoreViewState_serveResource(FacesContext context) {
        return this.restoreViewState_serveResource(context, this.useRenderParams ? null : context.getExternalContext().getSessionMap());
    }

    /**
     * Reads the saved view state from the session or from the VIEW_STATE parameter of a render or
     * resource request, decoded with decodeObject. Other request types leave it null. It rebuilds
     * the tree like restoreViewState but skips transient-view handling and view id rewriting, and
     * any failure is only printed.
     */
    protected UIViewRoot restoreViewState_serveResource(FacesContext context, Map sessionMap) {
        UIViewRoot viewRoot = null;
        Object[] viewState = null;
        String strObject = null;
        if (sessionMap != null) {
            viewState = (Object[]) sessionMap.get("com.ibm.faces.VIEW_STATE");
        } else if (context.getExternalContext().getRequest() instanceof RenderRequestWrapper) {
            RenderRequest renderRequest = (RenderRequestWrapper) context.getExternalContext().getRequest();
            strObject = renderRequest.getParameter("com.ibm.faces.VIEW_STATE");
            viewState = (Object[]) this.decodeObject(strObject);
        } else if (context.getExternalContext().getRequest() instanceof ResourceRequestWrapper) {
            ResourceRequest resourceRequest = (ResourceRequestWrapper) context.getExternalContext().getRequest();
            strObject = resourceRequest.getParameter("com.ibm.faces.VIEW_STATE");
            viewState = (Object[]) this.decodeObject(strObject);
        }

        if (viewState != null) {
            try {
                ViewStructure structure = (ViewStructure) viewState[0];
                viewRoot = (UIViewRoot) structure.createComponent(this.classmap);
                context.setViewRoot(viewRoot);
                structure.restoreStructure(structure, viewRoot, this.classmap);
                if (viewState[1] != null) {
                    viewRoot.processRestoreState(context, viewState[1]);
                }
            } catch (Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                }
            }
        }

        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "restoreViewState_serveResource", "viewRoot " + viewRoot);
        }

        return viewRoot;
    }

    /**
     * Stores the first value of the private "javax.portlet.as" parameter in the application-scoped
     * portlet session. destroyOldManagedBeansFromSession then looks it up on the next action.
     */
    private void memorizeActionScopeID(PortletRequest request) {
        if (request.getPrivateParameterMap() != null && request.getPrivateParameterMap().size() != 0 && request.getPrivateParameterMap().get("javax.portlet.as") != null) {
            String actionScopeID = request.getPrivateParameterMap().get("javax.portlet.as")[0];
            request.getPortletSession().setAttribute(PortletConstants.ATTR_KEY_LAST_ACTION_SCOPE_ID, actionScopeID, PortletSession.APPLICATION_SCOPE);
        }

    }

    /**
     * Marks the underlying servlet request with the action-scope flag and the portlet window id.
     */
    private void setASRAMarker(PortletRequest request) {
        PortletUtils.getHttpServletRequest(request).setAttribute(PortletConstants.ATTR_KEY_ASRA_ACTVE, new Boolean(this.isAsraActive));
        PortletUtils.getHttpServletRequest(request).setAttribute(PortletConstants.ATTR_KEY_WINDOW_ID, request.getWindowID());
    }

    /**
     * Destroys managed beans kept in the action scope cache for the last remembered action scope
     * id. getPortletSession(false) means no session is created, and a missing session, id or cache
     * map ends the call. Each key the destroyer reports as a managed bean is destroyed with its
     * stored value.
     */
    private void destroyOldManagedBeansFromSession(PortletRequestWrapper portlet_request, ManagedBeanDestroyer destroyer) {
        PortletRequest request = portlet_request.getPortletRequest();
        PortletSession session = request.getPortletSession(false);
        if (session == null) {
            return;
        }

        Object actionID = session.getAttribute(PortletConstants.ATTR_KEY_LAST_ACTION_SCOPE_ID, PortletSession.APPLICATION_SCOPE);
        if (actionID != null && actionID instanceof String) {
            String actionScopeId = (String) actionID;
            // This lookup uses the default portlet scope, while the action scope id above comes
            // from application scope.
            Object actionScopeCache = session.getAttribute("com.ibm.ws.portletcontainer.core.action_scope_cache");
            if (!(actionScopeCache instanceof Map)) {
                return;
            }

            Map<String, Object> previousRequestAttributes = (Map) ((Map) actionScopeCache).get(actionScopeId);
            if (destroyer != null && previousRequestAttributes != null) {
                Set keys = previousRequestAttributes.keySet();
                Iterator iterator = keys.iterator();

                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    Object value = previousRequestAttributes.get(key);
                    if (destroyer.isManagedBean((String) key)) {
                        destroyer.destroy((String) key, value);
                    }
                }

            }
        }
    }

    /**
     * True when the multipartconfig.enabled runtime option has any entry equal to "true", ignoring
     * case. For example, {"false", "TRUE"} gives true. A missing option, null array or no matching
     * entry gives false.
     */
    protected boolean checkIfPortletSupportsFileUpload() {
        PortletConfig portletConfig = this.getPortletConfig();
        Map<String, String[]> options = portletConfig.getContainerRuntimeOptions();
        String containerArray[] = null;

        if (options.isEmpty() == false && options.containsKey("multipartconfig.enabled")) {
            containerArray = options.get("multipartconfig.enabled");
            if (containerArray != null) {
                for (int i = 0; i < containerArray.length; i++) {
                    if (containerArray[i] != null && containerArray[i].equalsIgnoreCase("true")) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;

            }

        } else {
            return false;
        }
    }

    /**
     * On JSF 2.2 or later, detected by loading javax.faces.lifecycle.ClientWindow, the window
     * stored by addClientWindowInSession during the action is set on this render's external
     * context. Nothing changes when the session holds no wrapper or the wrapper holds no window.
     */
    protected void addClientWindowFromSession(FacesContext context) {
        Object version = null;

        try {
            version = Class.forName("javax.faces.lifecycle.ClientWindow");
        } catch (ClassNotFoundException e) {
            version = null;
        }

        boolean isJsf22 = version != null;
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "Inside addClientWindowInSession", "Is this JSF 2.2 : " + isJsf22);
        }

        if (isJsf22 && context != null) {
            SerializedClientWindowWrapper currentClientWindow = (SerializedClientWindowWrapper) context.getExternalContext().getSessionMap().get(CURRENT_CLIENT_WINDOW_ID);
            if (currentClientWindow != null && currentClientWindow.getWrapped() != null) {
                context.getExternalContext().setClientWindow(currentClientWindow.getWrapped());
            }
        }

    }

    /**
     * Stores the contracts the action's lifecycle selected, so setLibContracts can apply them
     * during render. Null contracts leave any earlier session value in place.
     */
    private void addLibcontractsInSession(FacesContext context, Lifecycle lifecycle) {
        List<String> rContracts = context.getResourceLibraryContracts();
        Map<String, Object> sessionMap = context.getExternalContext().getSessionMap();
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "Inside addLibcontractsInSession", "Contracts added: " + rContracts);
        }

        if (rContracts != null) {
            sessionMap.put(RESOURCE_LIBRARY_CONTRACTS, rContracts);
        }

    }

    /**
     * Applies the contracts stored by addLibcontractsInSession. With none stored, the context
     * keeps its own.
     */
    private void setLibContracts(FacesContext context) {
        Map<String, Object> sessionMap = context.getExternalContext().getSessionMap();
        List<String> rContracts = (List) sessionMap.get(RESOURCE_LIBRARY_CONTRACTS);
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "Inside setLibContracts", "Contracts set: " + rContracts);
        }

        if (rContracts != null) {
            context.setResourceLibraryContracts(rContracts);
        }

    }

    /**
     * On JSF 2.2 or later, attaches a client window through the lifecycle and stores it, wrapped,
     * in the session so the render request can reuse the same window. This must run before execute
     * so the lifecycle sees the attached window.
     */
    protected void addClientWindowInSession(FacesContext context, Lifecycle lifecycle) {
        Object version = null;

        try {
            version = Class.forName("javax.faces.lifecycle.ClientWindow");
        } catch (ClassNotFoundException e) {
            version = null;
        }

        boolean isJsf22 = version != null;
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, FacesPortlet.class.getName(), "Inside addClientWindowInSession", "Is this JSF 2.2 : " + isJsf22);
        }

        if (isJsf22) {
            lifecycle.attachWindow(context);
            ClientWindow clientWindow = context.getExternalContext().getClientWindow();
            Map<String, Object> sessionMap = context.getExternalContext().getSessionMap();
            if (clientWindow != null) {
                SerializedClientWindowWrapper scw = new SerializedClientWindowWrapper(clientWindow);
                sessionMap.put(CURRENT_CLIENT_WINDOW_ID, scw);
            }
        }

    }

    // Copies the non-file multipart parts into the request parameter map.
    protected void processFileUpload(ClientDataRequest actionRequest, FacesContext context) {
        // The multipart parts are read from the underlying servlet request.
        HttpServletRequest servletRequest = PortletUtils.getHttpServletRequest(actionRequest);

        try {
            for (Part part : servletRequest.getParts()) {
                if (log.isLoggable(Level.FINE)) {
                    log.logp(Level.FINE, FacesPortlet.class.getName(), "processFileUpload", "Part content type is : " + part.getContentType());
                    log.logp(Level.FINE, FacesPortlet.class.getName(), "processFileUpload", "Part name is : " + part.getName());
                }

                try (InputStream in = part.getInputStream()) {
                    // Parts whose name contains "file" are not read here. Every other part is read
                    // in 4096-byte chunks, turned into text with the platform default charset, and
                    // put under its part name. The try-with-resources closes each part's stream.
                    if (!part.getName().contains("file")) {
                        StringBuffer out = new StringBuffer();
                        byte[] b = new byte[4096];

                        int j;
                        while ((j = in.read(b)) != -1) {
                            out.append(new String(b, 0, j));
                        }

                        String partValue = out.toString();
                        if (log.isLoggable(Level.FINE)) {
                            log.logp(Level.FINE, FacesPortlet.class.getName(), "processFileUpload", "Part value is : " + partValue);
                        }

                        context.getExternalContext().getRequestParameterMap().put(part.getName(), partValue);
                    }
                }
            }
        } catch (ServletException e) {
            e.printStackTrace();
            Throwable t = e.getCause();
            if (log.isLoggable(Level.SEVERE) && t != null) {
                log.logp(Level.SEVERE, FacesPortlet.class.getName(), "processFileUpload", "processFileUpload didn't execute, ServletException caught. File upload not supported", t.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Throwable t = e.getCause();
            if (log.isLoggable(Level.SEVERE) && t != null) {
                log.logp(Level.SEVERE, FacesPortlet.class.getName(), "processFileUpload", "processFileUpload didn't execute, IOException caught.", t.toString());
            }
        }
    }

    /**
     * Stores a fresh random token under the flash render-map key; processAction calls this only
     * when no token exists.
     */
    private void addTokenValue(FacesContext context) {
        String newRenderToken = this._getNextToken();
        context.getExternalContext().getSessionMap().put(FLASH_RENDER_MAP_TOKEN, newRenderToken);
    }

    /**
     * A new AtomicLong is seeded and incremented once, so the token is seed + 1 in base 36. For
     * example, seed 35 gives 36, written "10", and seed -37 gives -36, written "-10".
     */
    private String _getNextToken() {
        AtomicLong _count = new AtomicLong(this._getSeed());
        long nextToken = _count.incrementAndGet();
        return Long.toString(nextToken, 36);
    }

    /**
     * Uses SHA1PRNG when available and the default SecureRandom otherwise. Six random bytes are
     * read as a signed big-endian BigInteger, so the seed lies between -2^47 and 2^47 - 1 and fits
     * a long exactly.
     */
    private long _getSeed() {
        SecureRandom rng;
        try {
            rng = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            rng = new SecureRandom();
        }

        byte[] randomBytes = new byte[6];
        rng.nextBytes(randomBytes);
        return (new BigInteger(randomBytes)).longValue();
    }

    /**
     * Reapplies the view id and render kit id saved by saveViewState for a transient root, then
     * marks the root transient again. The data comes from the session or from the event or render
     * request parameter. Without saved info the root keeps its defaults.
     */
    private void setViewInfoForTransientView(FacesContext context, Map sessionMap, UIViewRoot viewRoot) {
        Object[] viewInfo = null;
        String strObject = null;
        if (sessionMap != null) {
            viewInfo = (Object[]) sessionMap.get("com.ibm.faces.VIEW_INFO");
        } else if (context.getExternalContext().getRequest() instanceof EventRequestWrapper) {
            EventRequest eventRequest = (EventRequestWrapper) context.getExternalContext().getRequest();
            strObject = eventRequest.getParameter("com.ibm.faces.VIEW_INFO");
            viewInfo = (Object[]) Decoder.decodeObject(strObject);
        } else {
            RenderRequest renderRequest = (RenderRequestWrapper) context.getExternalContext().getRequest();
            strObject = renderRequest.getParameter("com.ibm.faces.VIEW_INFO");
            viewInfo = (Object[]) Decoder.decodeObject(strObject);
        }

        if (viewInfo != null) {
            viewRoot.setViewId((String) viewInfo[0]);
            viewRoot.setRenderKitId((String) viewInfo[1]);
            viewRoot.setTransient(true);
        }

    }

    // Replaces the extension of the view id with ".xhtml".
    private String getNewViewId(String originalViewId) {
        // The cut is at the first dot, so "/a.b.jsf" becomes "/a.xhtml", and a name without a dot
        // such as "/page" becomes "/page.xhtml".
        String newViewId = null;
        if (originalViewId.indexOf(".") != -1) {
            int index = originalViewId.indexOf(".");
            newViewId = originalViewId.substring(0, index);
        } else {
            newViewId = originalViewId;
        }

        newViewId = newViewId + ".xhtml";
        return newViewId;
    }

    private void checkAndSetNewViewId(UIViewRoot viewRoot) {
        if (viewRoot != null && viewRoot.getViewId() != null) {
            List mappings = FacesServletMappingUtil.getMapping();
            if (mappings != null) {
                for (int i = 0; i < mappings.size(); ++i) {
                    String mapping = mappings.get(i).toString();
                    String viewId = viewRoot.getViewId();
                    int index = viewId.indexOf(".");
                    String newViewId = null;
                    if (index == -1) {
                        // lastIndexOf("*") > 0 excludes suffix mappings such as "*.jsf", whose
                        // star is at index 0, so only prefix mappings are tried for ids without a
                        // dot. String.replace changes every occurrence of the prefix.
                        if (mapping.lastIndexOf("*") > 0) {
                            mapping = mapping.substring(0, mapping.lastIndexOf("*"));
                            if (viewId.contains(mapping)) {
                                newViewId = viewId.replace(mapping, "/");
                                newViewId = this.getNewViewId(newViewId);
                                viewRoot.setViewId(newViewId);
                                return;
                            }
                        }
                    } else {
                        String tempViewId = viewId;
                        if (tempViewId.lastIndexOf(".") != -1) {
                            String fileExtension = tempViewId.substring(tempViewId.lastIndexOf(".") + 1);
                            // The test is that the mapping text contains the extension, so
                            // "*.faces" matches "/home.faces". The cut still happens at the first
                            // dot of the view id.
                            if (mapping.contains(fileExtension)) {
                                newViewId = viewId.substring(0, index);
                                newViewId = this.getNewViewId(newViewId);
                                viewRoot.setViewId(newViewId);
                                return;
                            }
                        }
                    }
                }

            } else {
                // Without mapping information, only ids ending in .jsf or .faces are rewritten;
                // for example, "/home.faces" becomes "/home.xhtml".
                if (viewRoot.getViewId().endsWith(".jsf") || viewRoot.getViewId().endsWith(".faces")) {
                    String newViewId = this.getNewViewId(viewRoot.getViewId());
                    viewRoot.setViewId(newViewId);
                }

            }
        }
    }

    static {
        // The logger is named after this class, and the custom config mode is built once for all
        // instances.
        log = Logger.getLogger(FacesPortlet.class.getName());
        CONFIG_MODE = new PortletMode("config");
    }
}
