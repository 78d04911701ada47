/*
 * Command-line reader that finds the first Connector under /Server/Service in Tomcat's
 * conf/server.xml, takes its keystorePass attribute and prints it deciphered by CertWithKeystore
 * with the IV from iv.cfg. Parse failures return an empty string silently, and a decipher failure
 * returns null, which println prints as "null".
 */
package com.huawei.dm;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * 从server.xml中读取keystore密码密文并解密 <br>
 * 
 */
public class CmCertDecipherTool {

    private static PrintStream out = System.out;

    private static String CATALINA_HOME = System.getProperty("catalina.home");

    private static String TOMCAT_CERT = CATALINA_HOME + File.separator + "conf" + File.separator;

    /**
     * 主方法，输出解密后的密码 <br>
     */
    public static void main(String[] args) {
        // Can be "", null, or the deciphered password.
        String cipherText = parseCipherText();
        out.println(cipherText);
    }

    /**
     * 查找密文并解密 <br>
     */
    public static String parseCipherText() {
        // 读取xml文件
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // 声明工厂

        // 定义元素节点
        Element element = null;
        Element root = null;
        factory.setIgnoringElementContentWhitespace(true);

        try {
            // 获取解析器
            DocumentBuilder db = factory.newDocumentBuilder();
            Document xmldoc = db.parse(new File(TOMCAT_CERT + "server.xml"));
            root = xmldoc.getDocumentElement(); // 获取根元素
            // Only the first Connector in document order is read, the same element that
            // CertReplaceUtilForWindows writes.
            element = (Element) selectSingleNode("/Server/Service/Connector", root);
            if (null == element) {
                out.println("Select the node return null.");
                // Empty string rather than null, so main prints a blank line after the message.
                return "";
            }
            // getAttribute returns "" when the attribute is absent. A null IV makes decipher load
            // the IV from iv.cfg.
            return CertWithKeystore.decipher(element.getAttribute("keystorePass"), null);

        } catch (ParserConfigurationException e) {
            // These failures are swallowed without any message; DecipherTool prints them instead.
            return "";
        } catch (SAXException e) {
            return "";
        } catch (IOException e) {
            return "";
        }

    }

    /**
     * 读取xml
     */
    private static Node selectSingleNode(String express, Object source) {
        Node result = null;

        // 采用xPatch方法读取xml
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath(); // 获取xPath对象
        try {
            // Returns the first matching node, or null when nothing matches.
            result = (Node) xpath.evaluate(express, source, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            out.println("An internal error occurs." + "Suggestion: " + "Contact Example Corp technical support. "
                    + "error message:" + e.getLocalizedMessage());
        }

        return result;
    }

}
