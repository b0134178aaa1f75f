/*
 * Returns the URL patterns mapped to the servlet named "Faces Servlet" in the application's
 * /WEB-INF/web.xml, read through the current FacesContext's ExternalContext. It returns null when
 * there is no context, no parse result, or no such mapping.
 */
package com.ibm.faces20.portlet.util;

import java.util.HashMap;
import java.util.List;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * This is a utility class to get the FacesServlet mapping for the application web.xml file.
 */
public class FacesServletMappingUtil {
	
	private static String WEBXML = "/WEB-INF/web.xml";
	
	private static String FACESSERVLET = "Faces Servlet";
	
	public static List getMapping(){
	  
	  HashMap mapList =null; 	
	  
	  FacesContext fc = FacesContext.getCurrentInstance();
  	  if (fc == null){
  		return null;
  	  }
  	  ExternalContext ec = fc.getExternalContext();
  	  if (ec == null){
  		return null;
  	  }
  		    
  	  // The parser is chosen by JVM vendor. Both classes build the same map from servlet name to
  	  // pattern list and differ only in their SAX handler base class.
  	  if(OSUtil.isOracleJava()){
  		WebXMLParserForMac wp = new WebXMLParserForMac(ec.getResourceAsStream(WEBXML));
  		mapList= wp.getMappingList();
  	  }else{
  		WebXMLParser wp = new WebXMLParser(ec.getResourceAsStream(WEBXML));
  		mapList= wp.getMappingList();
  	  }
		
	  if (mapList != null){
				List mapping = (List) mapList.get(FACESSERVLET);
				if (mapping != null){
					return mapping;
				}		
		}
	  return null;
	}//getMapping
	
}//FacesServletMappingUtil
