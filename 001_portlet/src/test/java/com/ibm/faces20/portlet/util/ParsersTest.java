/*
 * Feeds small XML strings to FaceletParser and to the two web.xml parsers, then compares what they
 * collect with expected lists.
 */
package com.ibm.faces20.portlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ParsersTest {

    /**
     * Bytes are UTF-8, which an XML parser assumes when there is no declaration.
     */
    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void faceletParserListsEachNamedStylesheet() {
        // Only outputStylesheet elements with a name are listed, each as id, name, library, with
        // absent attributes as null. The nameless stylesheet and the outputScript are dropped, so
        // two entries are expected.
        FaceletParser parser = new FaceletParser(xml("<html xmlns:h='http://xmlns.jcp.org/jsf/html'><h:head>"
                + "<h:outputStylesheet id='main' name='main.css' library='css'/>"
                + "<h:outputStylesheet name='plain.css'/><h:outputStylesheet library='unnamed'/>"
                + "<h:outputScript name='a.js'/></h:head><h:body/></html>"));
        assertEquals(Arrays.asList(Arrays.asList("main", "main.css", "css"), Arrays.asList(null, "plain.css", null)),
                parser.getStyleSheetList());
    }

    @Test
    void webXmlParserKeepsTheFacesServletPatternsAndDistributable() {
        // The mappings include another servlet's pattern, a pattern padded with spaces, and one
        // mapping with two patterns.
        String webXml = "<web-app><distributable/>"
                + "<servlet-mapping><servlet-name>Other</servlet-name><url-pattern>/other/*</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>Faces Servlet</servlet-name><url-pattern>/faces/*</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>Faces Servlet</servlet-name><url-pattern> *.jsf </url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>Faces Servlet</servlet-name><url-pattern>*.faces</url-pattern><url-pattern>/jsf/*</url-pattern></servlet-mapping>"
                + "</web-app>";
        WebXMLParser parser = new WebXMLParser(xml(webXml));
        // Only Faces Servlet patterns are kept, in document order, with the padding trimmed from
        // *.jsf.
        assertEquals(Arrays.asList("/faces/*", "*.jsf", "*.faces", "/jsf/*"), parser.getMappingList().get("Faces Servlet"));
        // The Mac parser must collect the same mappings from the same input.
        assertEquals(parser.getMappingList(), new WebXMLParserForMac(xml(webXml)).getMappingList());
        // The other servlet's mapping adds no key.
        assertEquals(1, parser.getMappingList().size());
        assertTrue(parser.isIsdistributed());
        // Without a distributable element, the flag is false.
        assertFalse(new WebXMLParserForMac(xml("<web-app/>")).isIsdistributed());
    }
}
