/*
 * Parses a web.xml stream with a non-validating SAX parser during construction and builds
 * mappingList, which maps "Faces Servlet" to every url-pattern of the servlet-mapping elements
 * naming it, in document order. It also records whether a distributable element appears. Element
 * text is gathered by characters into textString, cleared at each start tag, and consumed in
 * endElement, so each leaf element's trimmed text is read when it closes. State persists across
 * elements: name and mappingpattern keep their last values, and mappingpatterns collects the
 * patterns of one mapping.
 */
package com.ibm.faces20.portlet.util;

import com.ibm.xml.resolver.readers.SAXParserHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WebXMLParser extends SAXParserHandler {
    HashMap mappingList;
    StringBuffer textString;

    public WebXMLParser(InputStream resourceAsStream) {
	        
	        SAXParserFactory parse_factory = SAXParserFactory.newInstance();
	        parse_factory.setValidating(false);
	        parse_factory.setNamespaceAware(false);

	        SAXParser web_parser = null;
	        try {
	            web_parser = parse_factory.newSAXParser();
	        } catch (SAXException e) {
	            e.printStackTrace();
	        } catch (ParserConfigurationException e1) {
	            e1.printStackTrace();
	        }
	        
	        try {
	            web_parser.parse(resourceAsStream , this);
	        } catch (SAXException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } 
	    }
    
    
    public HashMap getMappingList() {
		return mappingList;
	}


	public void setMappingList(HashMap mappingList) {
		this.mappingList = mappingList;
	}
    

	String FACESSERVLET = "Faces Servlet";
	String SERVLET_NAME = "servlet-name";
	String URL_PATTERN = "url-pattern";
	String SERVLET_MAPPING = "servlet-mapping";
	String name;
	String mappingpattern;
	/** The url-pattern values of the servlet-mapping being read. */
	List mappingpatterns = new ArrayList();
	private boolean isdistributed= false;
	
	
	
	public boolean isIsdistributed() {
		return isdistributed;
	}


	public String getMappingpattern() {
		return mappingpattern;
	}


	public void setMappingpattern(String mappingpattern) {
		this.mappingpattern = mappingpattern;
	}

	public void startDocument() {
       textString = new StringBuffer();
       mappingList = new HashMap();
    }

    public void characters (char buf [], int offset, int len) {
        textString.append(buf, offset, len);
    }

    public void startElement (String namespaceURL,
                              String localName,
                              String qname,
                              Attributes atts) {
        textString.setLength (0); //reset character cache
        if (qname.equals(SERVLET_MAPPING)) {
            // Each servlet-mapping begins with an empty pattern list, so the patterns of one
            // mapping never carry into the next.
            mappingpatterns.clear();
        }
        // Matched ignoring case, so Distributable also counts; the flag only ever turns on.
        if (qname.equalsIgnoreCase("distributable")){
            isdistributed = true;
        }
    }

    public void endElement (String namespaceURL, String localName, String qname) {
    	if(qname.equals(SERVLET_NAME)) {
    		name = textString.toString().trim();
    	}
    	else if (qname.equals(URL_PATTERN)){
    		mappingpattern = textString.toString().trim();
    		mappingpatterns.add(mappingpattern);
    	}
    	else if (qname.equals(SERVLET_MAPPING)){
    		List patterns = (List)mappingList.get(FACESSERVLET);
    		if (patterns == null && name != null && name.equals(FACESSERVLET)){
    			patterns = new ArrayList();
    			mappingList.put( name, patterns);	 
    		}
    		// only patterns of the Faces Servlet mapping belong to its list
    		if (patterns != null && mappingpattern != null && FACESSERVLET.equals(name)){
    			patterns.addAll(mappingpatterns);
    		}
    	}
    }
}
