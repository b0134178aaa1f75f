/*
 * Wraps the application's ResourceHandler so that the resources it creates come back as
 * PortletResource instances. Each carries the Faces Servlet mapping read from web.xml and a WSRP
 * encoding flag read from a context init parameter. Both values are read once in the constructor,
 * which therefore needs a current FacesContext, and are then handed to each new wrapper. The three
 * createResource overloads call the superclass, which forwards to the handler returned by
 * getWrapped. They wrap any non-null result that is not already a PortletResource, so nothing is
 * wrapped twice.
 */
package com.ibm.faces20.portlet.httpbridge;

import com.ibm.faces20.portlet.util.OSUtil;
import com.ibm.faces20.portlet.util.WebXMLParser;
import com.ibm.faces20.portlet.util.WebXMLParserForMac;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.Resource;
import javax.faces.application.ResourceHandler;
import javax.faces.application.ResourceHandlerWrapper;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * This class is an implementation of ResourceHandler, which will facilitate in
 * resolving the resources using the parser. It will read the Mapping entries
 * from web.xml and resolves the ResourceRequest
 * 
 */

public class PortletResourceHandler extends ResourceHandlerWrapper {

	private String WEBXML = "/WEB-INF/web.xml";

	/**
	 * Servlet name looked up in the parsed mapping list. Only a servlet named exactly this
	 * contributes a mapping.
	 */
	private String FACESSERVLET = "Faces Servlet";

	/**
	 * First url-pattern of that servlet, or null when web.xml or the entry is missing.
	 */
	private String facesMapping = null;

	private boolean wsrpEncodeResourcePath = false;

	private final static Logger log = Logger.getLogger(PortletResourceHandler.class.getName());

	/**
	 * used to create PortletResource and set portlet related properties.
	 */
	public Resource createResource(String resourceName)
	{
		if (log.isLoggable(Level.FINE))
		{
			log.logp(Level.FINE, PortletResourceHandler.class.getName(), "createResource","resource name : " + resourceName);
		}
		
		Object result = super.createResource(resourceName);
		
		// A null result, as for a resource that cannot be found, is returned as null without
		// wrapping.
		if (result != null && !isPortletResource((Resource) result))
		{
			result = new PortletResource((Resource) result);

			// Left unset when null, so the wrapper's own null default keeps the parent's request
			// path.
			if (facesMapping != null)
				((PortletResource) result).setFacesMapping(facesMapping);

			((PortletResource) result).setWsrpEncodeResourcePath(wsrpEncodeResourcePath);
		}

		if (log.isLoggable(Level.FINE))
		{
			log.logp(Level.FINE, PortletResourceHandler.class.getName(), "createResource","created resource : " + result);
		}
		
		
		return (Resource) result;
	}

	public Resource createResource(String resourceName, String libraryName, String contentType)
	{
		if (log.isLoggable(Level.FINE))
		{
			log.logp(Level.FINE, PortletResourceHandler.class.getName(), "createResource","resource name : " + resourceName);
			log.logp(Level.FINE, PortletResourceHandler.class.getName(), "createResource","libraryName : " + libraryName);
		}
		
		Object result = super.createResource(resourceName, libraryName, contentType);

		if (result != null && !isPortletResource((Resource) result))
		{
			result = new PortletResource((Resource) result);

			if (facesMapping != null)
				((PortletResource) result).setFacesMapping(facesMapping);

			((PortletResource) result).setWsrpEncodeResourcePath(wsrpEncodeResourcePath);
		}

		return (Resource) result;
	}

	public Resource createResource(String resourceName, String libraryName)
	{
		Object result = super.createResource(resourceName, libraryName);

		if (result != null && !isPortletResource((Resource) result))
		{
			result = new PortletResource((Resource) result);

			if (facesMapping != null)
				((PortletResource) result).setFacesMapping(facesMapping);

			((PortletResource) result).setWsrpEncodeResourcePath(wsrpEncodeResourcePath);
		}

		return (Resource) result;
	}

	ResourceHandler handler = null;

	public PortletResourceHandler(ResourceHandler rs)
	{
		handler = rs;
		initializeWebXMLParser();
		initializeWsrpEncodeResourcePath();
	}

	public ResourceHandler getWrapped()
	{
		return handler;
	}

	private boolean isPortletResource(Resource r)
	{
		if (r instanceof PortletResource)
		{
			return true;
		}
		return false;
	}

	private void initializeWebXMLParser()
	{
		HashMap mapList = null;

		FacesContext fc = FacesContext.getCurrentInstance();

		ExternalContext ec = fc.getExternalContext();

		// The parser reads the stream to its end and closes it.
		InputStream webXml = ec.getResourceAsStream(WEBXML);
		if (webXml != null)
		{
			// Chooses the parser by platform checks. Either result is read as a map from servlet
			// name to a List of url-patterns.
			if (!OSUtil.isMac() && !OSUtil.isOracleJava())
			{
				WebXMLParser wp = new WebXMLParser(webXml);
				mapList = wp.getMappingList();
			} else
			{
				WebXMLParserForMac wp = new WebXMLParserForMac(webXml);
				mapList = wp.getMappingList();
			}

			if (mapList != null)
			{
				List mapping = (List) mapList.get(FACESSERVLET);
				if (mapping != null && mapping.get(0) != null)
				{
					facesMapping = mapping.get(0).toString();
				}
			}
		}
	}

	private void initializeWsrpEncodeResourcePath()
	{
		FacesContext fc = FacesContext.getCurrentInstance();

		ExternalContext ec = fc.getExternalContext();

		String wsrp_encode_resource_path = ec.getInitParameter("com.ibm.faces.portlet.WSRP_ENCODE_RESOURCE_PATH");

		if (wsrp_encode_resource_path != null)
		{
			// parseBoolean is true only for "true" in any letter case; "yes" or "1" yield false.
			// An absent parameter keeps the false default.
			wsrpEncodeResourcePath = Boolean.parseBoolean(wsrp_encode_resource_path);
		}
	}
}
