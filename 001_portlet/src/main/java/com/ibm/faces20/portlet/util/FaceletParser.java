/*
 * Parses a Facelet page with a non-validating SAX parser as soon as the object is constructed. For
 * each h:outputStylesheet element that has a name attribute, it collects a three-item list of that
 * element's id, name and library values. getStyleSheetList returns these lists in document order.
 * Parse errors are only printed, so the list keeps whatever was gathered before the failure.
 */
package com.ibm.faces20.portlet.util;

import com.sun.org.apache.xml.internal.resolver.readers.SAXParserHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FaceletParser extends SAXParserHandler {

	private static final String OUTPUT_STYLESHEET = "h:outputStylesheet";
	private ArrayList styleSheetList;

	
	public FaceletParser(InputStream resourceAsStream) {
	        
		SAXParserFactory parse_factory = SAXParserFactory.newInstance();
        parse_factory.setValidating(false);
        // With namespace awareness off, the qualified name is compared as written, so the tag is
        // found only when it uses the h: prefix.
        parse_factory.setNamespaceAware(false);

        SAXParser web_parser = null;
        try {
            web_parser = parse_factory.newSAXParser();
            web_parser.parse(resourceAsStream , this);
           
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } 
    }

    public ArrayList getStyleSheetList() {
		return styleSheetList;
	}

	public void setStyleSheetList(ArrayList styleSheetList) {
		this.styleSheetList = styleSheetList;
	}
	
	/**
	 * The list is created here, so it stays null if the parser never starts the document.
	 */
	public void startDocument() {
        styleSheetList= new ArrayList();
    }

    public void startElement (String namespaceURL,
                              String localName,
                              String qname,
                              Attributes atts) {
        if (qname.equals(OUTPUT_STYLESHEET)) {
            
        	String id =null;
        	String styleName= null;
        	String library=null;

            int length = atts.getLength();
            
            for (int i = 0; i < length; i++) { 
                String name = atts.getQName(i);
                String value = atts.getValue(i);
                // Attributes that are absent leave null in their slot: an element with only
                // name="a.css" yields [null, "a.css", null].
                if (name.equals("id")) id=value;
                if (name.equals("name")) styleName =value; 
                if (name.equals("library")) library =value; 
            }
          
            // Elements without a name attribute add nothing.
            if (styleName != null) {
            	List styleSheet= new ArrayList();
            	styleSheet.add(id);
            	styleSheet.add(styleName);
            	styleSheet.add(library);
            	styleSheetList.add(styleSheet);
            }
        }
    }
 
}
