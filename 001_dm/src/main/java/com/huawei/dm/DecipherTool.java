/*
 * Command-line reader that takes the keystorePass attribute of the first Connector under
 * /Server/Service in Tomcat's conf/server.xml and prints it after passing it to
 * Http11ProtocolWithKeystore.decipher. Unlike CmCertDecipherTool, parse and XPath errors are
 * printed, yet every failure still yields an empty string that is passed on to decipher.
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
 * 对密码进行解密
 * 
 */
public class DecipherTool {

    private static PrintStream out = System.out;

    private static String CATALINA_HOME = System.getProperty("catalina.home");

    private static String TOMCAT_CONF = CATALINA_HOME + File.separator + "conf" + File.separator;

    /**
     * 主方法，输出解密后的密码 <br>
     */
    public static void main(String[] args) {
        // Returns "" after any failure, and that empty value still goes to decipher.
        String cipherText = parseCipherText();
        // Null is passed as the second argument, as CmCertDecipherTool does with
        // CertWithKeystore.decipher.
        String text = Http11ProtocolWithKeystore.decipher(cipherText, null);
        out.println(text);
    }

    /**
     * 查找密文 <br>
     */
    private static String parseCipherText() {

        // 读取xml文件
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // 声明工厂
        // 定义元素节点
        Element element = null;
        Element root = null;
        factory.setIgnoringElementContentWhitespace(true);

        try {
            // 获取解析器
            DocumentBuilder db = factory.newDocumentBuilder();
            Document xmldoc = db.parse(new File(TOMCAT_CONF + "server.xml"));
            root = xmldoc.getDocumentElement(); // 获取根元素
            // Only the first Connector in document order is read.
            element = (Element) selectSingleNode("/Server/Service/Connector", root);
            if (null == element) {
                out.println("Select the node return null.");
                return "";
            }
            // getAttribute gives "" rather than null when keystorePass is missing, so main
            // receives a String on every path.
            return element.getAttribute("keystorePass");

        } catch (ParserConfigurationException e) {
            out.println("An internal error occurs." + "Suggestion: " + "Contact Example Corp technical support. "
                    + "error message:" + e.getLocalizedMessage());
        } catch (SAXException e) {
            out.println("An internal error occurs." + "Suggestion: " + "Contact Example Corp technical support. "
                    + "error message:" + e.getLocalizedMessage());
        } catch (IOException e) {
            out.println("An internal error occurs." + "Suggestion: " + "Contact Example Corp technical support. "
                    + "error message:" + e.getLocalizedMessage());
        }

        // Reached only after one of the caught exceptions, whose message was already printed.
        return "";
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
            // NODE returns the first match, or null when nothing matches; an invalid expression is
            // printed and also gives null.
            result = (Node) xpath.evaluate(express, source, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            out.println("An internal error occurs." + "Suggestion: " + "Contact Example Corp technical support. "
                    + "error message:" + e.getLocalizedMessage());
        }

        return result;
    }

}
