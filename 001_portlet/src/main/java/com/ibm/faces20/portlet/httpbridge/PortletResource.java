/*
 * Wraps a JSF Resource obtained from the resource handler so that the request path it reports fits
 * a portlet. The handler sets facesMapping and wsrpEncodeResourcePath after construction.
 * getRequestPath then rewrites the parent's path with them: it strips the "/portlet" segment,
 * applies the Faces Servlet extension or prefix, and can pass the result through
 * ExternalContext.encodeResourceURL. The other accessors forward to the wrapped parent. When
 * parent is null they fall back to null, true, an empty path or doing nothing.
 */
package com.ibm.faces20.portlet.httpbridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.Resource;
import javax.faces.application.ResourceHandler;
import javax.faces.application.ResourceWrapper;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * This class allows the access of javax.faces.application.Resource APIs also in Portlet lifecycle
 * This class wraps the Resource instance, which is obtained from the ResourceHandler.
 * 
 */

public class PortletResource extends ResourceWrapper {

	String facesMapping = null;

	/**
	 * When true, rewritten paths are passed through encodeResourceURL. The unmapped path returned
	 * at the end of getRequestPath never is.
	 */
	boolean wsrpEncodeResourcePath = false;

	private final static Logger log = Logger.getLogger(PortletResource.class.getName());

	public boolean isWsrpEncodeResourcePath()
	{
		if (log.isLoggable(Level.FINE))
		{
			log.logp(Level.FINE, PortletResource.class.getName(), "setWsrpEncodeResourcePath","wsrpEncodeResourcePath : " + wsrpEncodeResourcePath);
		}
		
		return wsrpEncodeResourcePath;
	}

	public void setWsrpEncodeResourcePath(boolean wsrpEncodeResourcePath)
	{
		if (log.isLoggable(Level.FINE))
		{
			log.logp(Level.FINE, PortletResource.class.getName(), "setWsrpEncodeResourcePath","wsrpEncodeResourcePath : " + wsrpEncodeResourcePath);
		}
		
		this.wsrpEncodeResourcePath = wsrpEncodeResourcePath;

		if (log.isLoggable(Level.FINE))
		{
			log.logp(Level.FINE, PortletResource.class.getName(), "setWsrpEncodeResourcePath","wsrpEncodeResourcePath set to : "
							+ this.wsrpEncodeResourcePath);
		}
	}

	public String getFacesMapping()
	{
		if (log.isLoggable(Level.FINE))
		{
			log.logp(Level.FINE, PortletResource.class.getName(), "setWsrpEncodeResourcePath","facesMapping : " + facesMapping);
		}
		
		return facesMapping;
	}

	public void setFacesMapping(String facesMapping)
	{
		if (log.isLoggable(Level.FINE))
		{
			log.logp(Level.FINE, PortletResource.class.getName(), "setWsrpEncodeResourcePath","facesMapping : " + facesMapping);
		}
		
		this.facesMapping = facesMapping;

		if (log.isLoggable(Level.FINE))
		{
			log.logp(Level.FINE, PortletResource.class.getName(), "setWsrpEncodeResourcePath","facesMapping set to : " + this.facesMapping);
		}
	}

	public InputStream getInputStream() throws IOException
	{
		if (parent != null)
			return parent.getInputStream();

		return null;
	}

	public Map<String, String> getResponseHeaders()
	{
		if (parent != null)
			return parent.getResponseHeaders();

		return null;
	}

	public URL getURL()
	{
		if (parent != null)
			return parent.getURL();

		return null;
	}

	/**
	 * Without a parent, the resource is always reported as needing an update.
	 */
	public boolean userAgentNeedsUpdate(FacesContext context)
	{
		if (parent != null)
			return parent.userAgentNeedsUpdate(context);

		return true;
	}

	public String getContentType()
	{
		if (parent != null)
			return parent.getContentType();

		return null;
	}

	public void setContentType(String contentType)
	{
		if (parent != null)
			parent.setContentType(contentType);
	}

	public String getRequestPath()
	{
		if (parent == null)
			return "";

		// The FacesContext is dereferenced directly, so this must run while a Faces request is
		// current.
		FacesContext fc = FacesContext.getCurrentInstance();

		ExternalContext ec = fc.getExternalContext();

		parent.setContentType(getWrapped().getContentType());

		if (facesMapping != null)
		{
			// Extension mapping: drop the "/portlet" prefix and append the extension to the resource name
			if (isExtensionMapping(facesMapping))
			{
				// Traced with "*.faces": a parent path "/ctx/portlet/javax.faces.resource/a.css"
				// becomes "/ctx/javax.faces.resource/a.css" here. After the next replace it
				// becomes "/ctx/javax.faces.resource/a.css.faces", since RESOURCE_IDENTIFIER is
				// "/javax.faces.resource".
				String encodedURL = parent.getRequestPath();

				encodedURL = encodedURL.replace("/portlet", "");

				// The resource name after the resource identifier gets the extension, so with
				// "*.faces" the name "a.css" becomes "a.css.faces".
				String resourcePath = ResourceHandler.RESOURCE_IDENTIFIER + "/" + parent.getResourceName();
				encodedURL = encodedURL.replace(resourcePath, resourcePath + getExtensionMapping(facesMapping));

				if (encodedURL != null && wsrpEncodeResourcePath)
				{
					encodedURL = ec.encodeResourceURL(encodedURL);
					return encodedURL;
				}

				return encodedURL;
			}
			else
			// Prefix mapping: replace the "/portlet/" prefix with the servlet path
			{
				String encodedURL = parent.getRequestPath().replace("/portlet/", getExtensionMapping(facesMapping));

				if (encodedURL != null && wsrpEncodeResourcePath)
				{
					encodedURL = ec.encodeResourceURL(encodedURL);
					return encodedURL;
				}

				return encodedURL;
			}
		}

		return parent.getRequestPath();
	}

	private boolean isExtensionMapping(String servletMapping)
	{
		int indexSlash = servletMapping.lastIndexOf("/");

		int indexDot = servletMapping.lastIndexOf(".");

		if (indexDot > -1 && indexDot > indexSlash)
		{
			return true;
		}

		return false;
	}

	private String getExtensionMapping(String servletMapping)
	{
		int indexSlash = servletMapping.lastIndexOf("/");

		int indexDot = servletMapping.lastIndexOf(".");

		if (indexDot > -1 && indexDot > indexSlash)
		{
			String extension = servletMapping.substring(indexDot);
			return extension;
		}
		else
		{
			if (servletMapping.contains("*"))
			{
				servletMapping = servletMapping.replace("*", "");
			}

			return servletMapping;
		}
	}

	public PortletResource(Resource parent)
	{
		this.parent = parent;
	}

	/**
	 * Wrapped resource, set only by the constructor. It may be null, which the forwarding methods
	 * check before use.
	 */
	Resource parent;

	public Resource getWrapped()
	{
		return parent;
	}

	public void setLibraryName(String libraryName)
	{
		if (parent != null)
			parent.setLibraryName(libraryName);
	}

	public void setResourceName(String resourceName)
	{
		if (parent != null)
			parent.setResourceName(resourceName);
	}

	public String getLibraryName()
	{
		if (parent != null)
			return parent.getLibraryName();

		return null;
	}

	public String getResourceName()
	{
		if (parent != null)
			return parent.getResourceName();

		return null;
	}
}
