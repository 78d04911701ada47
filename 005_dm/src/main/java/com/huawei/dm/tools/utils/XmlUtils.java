/*
 * Parses XML streams into DOM documents through one shared DocumentBuilder, which the static block
 * configures once to reject DOCTYPE declarations and external entities. The two parse methods
 * differ only in logging. Both return null on an I/O or parse error; one logs the full exception
 * and the other logs a single line. Both are synchronized on the class because a DocumentBuilder
 * may not be used by several threads at once.
 */
package com.huawei.dm.tools.utils;

import com.huawei.dm.tools.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XML parsing helpers with external entities disabled.
 * 
 */
public final class XmlUtils {
    private static final Logger LOGGER = LogManager.getLogger(XmlUtils.class);
    
    /**
     * Shared by both parse methods. It stays null if the static block cannot create a builder, and
     * then the parse calls cannot run.
     */
    private static DocumentBuilder documentBuilder = null;
    
    static {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setExpandEntityReferences(false);
        try {
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Any input that contains a DOCTYPE then fails with a SAXException, so the parse
            // methods return null for it.
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builderFactory.setAttribute("http://www.oracle.com/xml/jaxp/properties/entityExpansionLimit", "20");
            documentBuilder = builderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            LOGGER.error("documentBuilder build faild", e);
        }
    }
    
    /**
     * Constructor of XmlUtil
     */
    private XmlUtils() {
    
    }
    
    /**
     * parseDocument
     * 
     * @param input
     *            InputStream
     * @return Document
     */
    public static synchronized Document parseDocument(InputStream input) {
        Document document = null;
        try {
            
            document = XmlUtils.documentBuilder.parse(input);
            // normalize merges adjacent text nodes, so callers see one text node for each run of
            // text.
            document.normalize();
        }
        catch (IOException | SAXException e) {
            LOGGER.error(e);
            LogUtil.logException(LOGGER, e);
        }
        return document;
    }
    
    /**
     * getAttribute
     * 
     * @param element
     *            Element
     * @param name
     *            attribute name
     * @return the attribute value, trimmed; "" when the element has no such attribute
     */
    public static String getAttribute(Element element, String name) {
        // DOM getAttribute returns "" rather than null for an absent attribute, so trim needs no
        // null check; the element itself must not be null.
        return element.getAttribute(name).trim();
    }
    
    /**
     * parseDocumentNoPrintException, 解析Document,不打印异常
     * 
     * @param input
     *            InputStream
     * @return document
     */
    public static synchronized Document parseDocumentNoPrintException(InputStream input) {
        Document document = null;
        try {
            
            document = XmlUtils.documentBuilder.parse(input);
            document.normalize();
        }
        catch (IOException | SAXException e) {
            // Only the exception's toString is logged, without the stack trace that parseDocument
            // writes through LogUtil.
            LOGGER.error("parseDocument error" + e);
            
        }
        return document;
    }
}
