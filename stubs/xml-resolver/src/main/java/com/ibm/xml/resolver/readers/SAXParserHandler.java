/*
 * Stand-in for a JDK's internal copy of Apache's XML resolver: Apache xml-resolver's
 * SAXParserHandler, a SAX handler that passes every event on.
 */
package com.ibm.xml.resolver.readers;

public class SAXParserHandler extends org.apache.xml.resolver.readers.SAXParserHandler {
}
