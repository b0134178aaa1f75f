package com.ibm.faces20.portlet.httpbridge;

import com.ibm.faces20.portlet.util.PortletConstants;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.apache.myfaces.config.ManagedBeanDestroyer;
import org.apache.myfaces.config.RuntimeConfig;
import org.apache.myfaces.config.annotation.LifecycleProvider;
import org.apache.myfaces.config.annotation.LifecycleProviderFactory;

/**
 * Destroys the managed beans held in portlet request attributes when request
 * attributes are removed or replaced, or when the request is destroyed.
 */

public class PortletRequestAttributesListener implements
		ServletRequestListener, ServletRequestAttributeListener {
	
	private static final Logger log = Logger
			.getLogger(PortletRequestAttributesListener.class.getName());
	
	
	/**
	 * The ManagedBeanDestroyer used to destroy the managed beans. It is
	 * created lazily when a request attribute is added.
	 */
	ManagedBeanDestroyer mbDestroyer = null;
	
	/**
	 * @return the mbDestroyer
	 */
	public ManagedBeanDestroyer getMbDestroyer() {
		return mbDestroyer;
	}
	
	/**
	 * @param mbDestroyer
	 *            the mbDestroyer to set
	 */
	public void setMbDestroyer(ManagedBeanDestroyer mbDestroyer) {
		this.mbDestroyer = mbDestroyer;
	}
	
	public void requestDestroyed(ServletRequestEvent event) {
		
		// destroy the beans held in the request attributes at servlet request
		// destroy time
		
		boolean isAsraActive = false;
		ServletRequest request = event.getServletRequest();
		// Only a Boolean attribute counts. A missing or non-Boolean value leaves the flag false,
		// so the beans are destroyed.
		Object obj_ASRA = request
				.getAttribute(PortletConstants.ATTR_KEY_ASRA_ACTVE);
		
		if ((obj_ASRA != null) && (obj_ASRA instanceof Boolean)) {
			isAsraActive = ((Boolean) obj_ASRA).booleanValue();
		}
		
		// beans are destroyed here only when ASRA is not active
		
		if (!isAsraActive) {
			if (log.isLoggable(Level.FINE)) {
				log
						.logp(
								Level.FINE,
								PortletRequestAttributesListener.class
										.getName(),
								"requestDestroyed :: ENTER",
								"  isAsraActive  =  " + isAsraActive);
			}
			
			removeNamespaceAndDestroy(request);
		}
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletRequestAttributesListener.class.getName(),
					"requestDestroyed  :: EXIT ",
					"  isAsraActive  =  " + isAsraActive);
		}
	}
	
	/**
	 * Destroys the managed beans held in the portlet request attributes,
	 * either directly or inside phase-specific attribute maps.
	 * 
	 * @param request
	 *            the request whose attributes are inspected
	 */
	private void removeNamespaceAndDestroy(ServletRequest request) {
		// This does nothing until attributeAdded has created a destroyer while a FacesContext was
		// current.
		if (mbDestroyer != null) {
			Enumeration attributes = request.getAttributeNames();
			if (!attributes.hasMoreElements()) {
				return;
			}
			while (attributes.hasMoreElements()) {
				String name = (String) attributes.nextElement();
				Object value = request.getAttribute(name);
				if (log.isLoggable(Level.FINE)) {
					log.logp(Level.FINE,
							PortletRequestAttributesListener.class.getName(),
							"requestDestroyed",
							"Request value =   " + value);
				}
				// Map values are searched only when their attribute name marks a phase map, for
				// example "ns_w1_renderattr". Every key inside such a map must be a String, or the
				// cast throws ClassCastException.
				if (value instanceof HashMap) {
					if (log.isLoggable(Level.FINE)) {
						log
								.logp(
										Level.FINE,
										PortletRequestAttributesListener.class
												.getName(),
										"requestDestroyed",
										"Hash Map value =   " + value);
					}
					
					if (validateHashmap(name)) {
						if (log.isLoggable(Level.FINE)) {
							log
									.logp(
											Level.FINE,
											PortletRequestAttributesListener.class
													.getName(),
											"requestDestroyed",
											"Hash Map name =   " + name);
						}
						Set keys = ((HashMap) value).keySet();
						Iterator iterator = keys.iterator();
						while (iterator.hasNext()) {
							Object key = iterator.next();
							Object beanValue = ((HashMap) value).get(key);
							// A namespaced key such as "javax.portlet.p.w1?userBean" is cut to
							// "userBean", the bare name the destroyer checks. If there is no '?'
							// after position 0, the key is kept whole.
							if (((String) key)
									.startsWith("javax.portlet.p.")) {
								int pos = ((String) key).indexOf("?");
								if (pos > 0) {
									key = ((String) key).substring(pos + 1);
								}
							}
							if (log.isLoggable(Level.FINE)) {
								log
										.logp(
												Level.FINE,
												PortletRequestAttributesListener.class
														.getName(),
												"requestDestroyed",
												"Bean key =   "
														+ key.toString());
							}
							if (log.isLoggable(Level.FINE)) {
								log
										.logp(
												Level.FINE,
												PortletRequestAttributesListener.class
														.getName(),
												"requestDestroyed",
												"Bean value =   "
														+ beanValue.toString());
							}
							
							destroyBean(key, beanValue);
						}
					}
					
				} else {
					
					// Outside the phase maps, only attributes with the namespace prefix are
					// considered. Other plain attributes are never destroyed here.
					destroyNamespacedBean(name, value);
					
					
				}
				
			}
		}
	}
	
	private void destroyBean(Object key, Object value) {
		
		// Values whose name is not a managed bean are left alone.
		if (mbDestroyer.isManagedBean((String) key)) {
			if (log.isLoggable(Level.FINE)) {
				log
						.logp(
								Level.FINE,
								PortletRequestAttributesListener.class
										.getName(),
								"requestDestroyed",
								" Its a managed Bean :: key =     "
										+ key.toString());
			}
			
			
			mbDestroyer.destroy((String) key, value);
		}
	}
	
	private final String getPortletRequestAttributesMapKey(
			ServletRequest request, String portletWindowID) {
		// The key is "ns_" plus the window id plus a phase suffix. For example, window "w1" in
		// RENDER_PHASE gives "ns_w1_renderattr", the form validateHashmap accepts. An unknown or
		// non-String phase adds no suffix.
		StringBuffer portletRequestAttributesMapKey = new StringBuffer();
		portletRequestAttributesMapKey.append("ns_");
		portletRequestAttributesMapKey.append(portletWindowID);
		
		Object lifecyclePhaseAttr = request
				.getAttribute("javax.portlet.lifecycle_phase");
		assert (lifecyclePhaseAttr != null);
		if (lifecyclePhaseAttr instanceof String) {
			String lifecycle_phase = (String) lifecyclePhaseAttr;
			
			if ("RENDER_PHASE".equals(lifecycle_phase)) {
				portletRequestAttributesMapKey.append("_renderattr");
			} else if ("RESOURCE_PHASE".equals(lifecycle_phase)) {
				portletRequestAttributesMapKey.append("_resourceattr");
			} else if ("ACTION_PHASE".equals(lifecycle_phase)) {
				portletRequestAttributesMapKey.append("_actionattr");
			} else if ("EVENT_PHASE".equals(lifecycle_phase)) {
				portletRequestAttributesMapKey.append("_eventattr");
			}
		}
		
		
		return portletRequestAttributesMapKey.toString();
	}
	
	private final boolean validateHashmap(String hashName) {
		boolean result = false;
		if (hashName != null) {
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE,
						PortletRequestAttributesListener.class.getName(),
						"validateHashmap",
						" hashName  =     " + hashName);
			}
			
			// This is a substring match, so a name containing a suffix anywhere qualifies, not
			// only at its end.
			if (hashName.contains("_renderattr")
					|| hashName.contains("_actionattr")
					|| hashName.contains("_resourceattr")
					|| hashName.contains("_eventattr")) {
				result = true;
				
				if (log.isLoggable(Level.FINE)) {
					log.logp(Level.FINE,
							PortletRequestAttributesListener.class.getName(),
							"validateHashmap",
							" validation Results   = true     ");
				}
				
			}
		}
		
		return result;
	}
	
	public void requestInitialized(ServletRequestEvent event) {
		
	}
	
	public void attributeAdded(ServletRequestAttributeEvent event) {
		
		// create the ManagedBeanDestroyer once a FacesContext is available
		
		FacesContext context = FacesContext.getCurrentInstance();
		if (null != context && context.getExternalContext() != null) {
			// The destroyer is created at most once per listener instance, and only when both the
			// runtime config and the lifecycle provider exist. If either is missing, the next
			// added attribute tries again.
			if (mbDestroyer == null) {
				
				RuntimeConfig runtimeConfig = RuntimeConfig
						.getCurrentInstance(context.getExternalContext());
				LifecycleProvider lifecycleProvider = LifecycleProviderFactory
						.getLifecycleProviderFactory(
								context.getExternalContext())
						.getLifecycleProvider(context.getExternalContext());
				if (lifecycleProvider != null && runtimeConfig != null) {
					mbDestroyer = new ManagedBeanDestroyer(lifecycleProvider,
							runtimeConfig);
				}
			}
		}
		
	}
	
	public void attributeRemoved(ServletRequestAttributeEvent event) {
		
		// Only the bean of the attribute removed is destroyed; the beans still on the request
		// stay in use until the request ends.
		destroyNamespacedBean(event.getName(), event.getValue());
		
	}
	
	public void attributeReplaced(ServletRequestAttributeEvent event) {
		
		
		// The event carries the old value: it is destroyed unless it was set again.
		if (event.getValue() != event.getServletRequest().getAttribute(event.getName())) {
			destroyNamespacedBean(event.getName(), event.getValue());
		}
		
	}
	
	/**
	 * A name such as "javax.portlet.p.w1?userBean" is cut to "userBean", the bare name the
	 * destroyer checks; a name without the namespace prefix is never destroyed here.
	 */
	private void destroyNamespacedBean(String name, Object value) {
		if (mbDestroyer != null && name.startsWith("javax.portlet.p.")) {
			int pos = name.indexOf("?");
			if (pos > 0) {
				name = name.substring(pos + 1);
			}
			destroyBean(name, value);
		}
	}
	
}
