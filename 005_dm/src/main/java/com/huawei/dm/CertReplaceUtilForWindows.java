/*
 * Interactive console tool that installs a new keystore for the server without a restart. It reads
 * a keystore path and the keystore password twice. It checks the input and the file, copies the
 * file into the conf directory under catalina.home, and points the first Connector in
 * conf/server.xml at the copy, with the password stored in the encrypted form produced by
 * Http11ProtocolWithKeystore.encript. Each step returns a boolean, and main stops at the first
 * false, so server.xml is rewritten only after the keystore has been validated and copied.
 * Failures are printed to the console and logged; all helpers share the static output stream and
 * the conf path computed once at class load.
 */
package com.huawei.dm;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This tool is used to change secret key without rebooting the service
 */
public final class CertReplaceUtilForWindows {

    /**
     * Chunk size, in bytes, of the buffer copyFile uses.
     */
    private static final int NUMBER_1024 = 1024;

    /**
     * Upper bound for the keystore file, 1024 * 1024 = 1048576 bytes; larger files are rejected
     * before any attempt to load them.
     */
    private static final int MAX_SIZE = 1024 * 1024;

    private static PrintStream out = System.out;

    private static String catalinaHome = System.getProperty("catalina.home");

    /**
     * Ends with a separator so a bare file name can be appended, as in the copy target and the
     * server.xml path.
     */
    private static String tomcatConf = catalinaHome + File.separator + "conf" + File.separator;

    private static Logger log = LogManager.getLogger(CertReplaceUtilForWindows.class);

    private CertReplaceUtilForWindows() {
    };

    public static void main(String[] args) {
        String fileName;
        // System.console() is null when no interactive terminal is attached, for example with
        // redirected input; the tool then exits without printing anything, since it could not read
        // the passwords without echo.
        Console console = System.console();
        if (null == console) {
            return;
        }
        String userName = System.getProperty("user.name");
        String filePath = console.readLine("Please enter file path:");
        char[] keypassPwd = console.readPassword("Please enter the keyPass:");
        char[] confirmPwd = console.readPassword("Please enter the confirmKeyPass:");
        // readPassword returns null at end of input and an empty array when the user just presses
        // Enter; both cases stop the tool.
        if (null == keypassPwd || keypassPwd.length == 0) {
            out.println("Secret key is null");
            return;
        }
        if (null == confirmPwd || confirmPwd.length == 0) {
            out.println("Confirm secret key is null");
            return;
        }
        String keyPass = new String(keypassPwd);
        String confirmKeyPass = new String(confirmPwd);
        // The match check runs before checkPath because checkPath opens the keystore with this
        // password.
        if (!checkKeypass(keyPass, confirmKeyPass)) {
            return;
        }
        if (!checkPath(filePath, userName, keyPass)) {
            return;
        }
        // Keeps the text after the last separator: with "\" as separator, "D:\certs\new.keystore"
        // gives "new.keystore" and a target of tomcatConf + "new.keystore".
        fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
        String targetFile = tomcatConf + fileName;
        if (!copyFile(filePath, targetFile, userName, fileName)) {
            return;
        }
        // read and modify xml
        if (!modifyXML(fileName, keyPass, userName)) {
            return;
        }
        log.error(userName + " succeeded in replacing keystore file(" + fileName + ").");
        return;
    }

    /**
     * Both arguments are non-null here because main rejected null and empty input before calling.
     */
    private static boolean checkKeypass(String string1, String string2) {
        if (!string1.equals(string2)) {
            out.println("Secret keys do not match.");
            return false;
        }
        return true;
    }

    /**
     * Checks run from cheapest to most costly, and only the last one reads the keystore contents.
     */
    private static boolean checkPath(String filePath, String userName, String keyPass) {
        if (filePath == null || filePath.length() == 0) {
            out.println("The certificate file is null.");
            return false;
        }
        // verify whether the file is the keystore file
        if (!filePath.contains(".keystore")) {
            out.println("The certificate file is invalid.");
            return false;
        }
        // verify that the file is valid
        File file = new File(filePath);
        if (file.isDirectory() || (!file.exists())) {
            out.println("Specify file is not exist.");
            return false;
        }
        // Compares the size in bytes against MAX_SIZE; a file of exactly 1048576 bytes is still
        // accepted.
        if (file.length() > MAX_SIZE) {
            log.error(userName + " failed to replace keystore file(" + file.getName() + ").");
            out.println("The certificate file is too big.");
            return false;
        }
        // Requiring the password to open the keystore ensures the value later written to
        // server.xml can unlock the copied file.
        if (!validateKeyStorePasword(file, keyPass)) {
            log.error(userName + " failed to replace keystore file(" + file.getName() + ").");
            out.println("The certificate file is invalid.");
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the file loads as a JKS keystore with this password; a wrong password
     * or a different format surfaces as one of the caught exceptions, which is logged and yields
     * false.
     */
    private static boolean validateKeyStorePasword(File file, String keyPass) {
        boolean result = false;
        InputStream ins = null;
        try {
            KeyStore keystore = KeyStore.getInstance("JKS");
            ins = new FileInputStream(file);
            keystore.load(ins, keyPass.toCharArray());
            result = true;
        } catch (NoSuchAlgorithmException e) {
            log.error("The certificate file(" + file.getName() + ") is invalid.");
        } catch (CertificateException e) {
            log.error("The certificate file(" + file.getName() + ") is invalid.");
        } catch (IOException e) {
            log.error("The certificate file(" + file.getName() + ") is invalid.");
        } catch (KeyStoreException e) {
            log.error("The certificate file(" + file.getName() + ") is invalid.");
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    log.error("IO Close Error.");
                }
            }
        }
        return result;
    }

    /**
     * Copies the keystore in NUMBER_1024-byte chunks. Failure to open, read or write returns
     * false; a failure while closing is only reported, and the method still returns true.
     */
    private static boolean copyFile(String filePath, String targetFile, String userName, String fileName) {
        InputStream ins = null;
        FileOutputStream fos = null;
        try {
            // A keystore already in conf is its own target; opening it for output would empty it.
            if (new File(filePath).getCanonicalFile().equals(new File(targetFile).getCanonicalFile())) {
                return true;
            }
            // Opening the output stream creates the target or truncates an existing file of the
            // same name in conf, replacing the keystore it held.
            ins = new FileInputStream(filePath);
            fos = new FileOutputStream(targetFile);
            // Specify buffer area
            byte[] buf = new byte[NUMBER_1024];
            int len;
            try {
                // read returns -1 at end of file and may fill only part of the buffer, so exactly
                // len bytes are written each pass.
                while ((len = ins.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            } catch (IOException e) {
                log.error(userName + " failed to replace keystore file(" + fileName + ").");
                out.println(
                    "An internal error occurs. Suggestion: Contact Acme technical support. error message:" +
                    e.getLocalizedMessage());
                return false;
            }
        } catch (FileNotFoundException e) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Acme technical support. "
                        + "error message: the file is invalid.");
            return false;
        } catch (IOException e) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Acme technical support. error message:"
                        + e.getLocalizedMessage());
            return false;
        } finally {
            // Closing the stream
            try {
                // Each stream is closed in its own try, so a failure closing the input does not
                // leave the output open.
                if (ins != null) {
                    ins.close();
                }
            } catch (Exception e) {
                log.error(userName + " failed to replace keystore file(" + fileName + ").");
                out.println("An internal error occurs." + "Suggestion: Contact Acme technical support. "
                            + "error message:" + e.getLocalizedMessage());
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                log.error(userName + " failed to replace keystore file(" + fileName + ").");
                out.println("An internal error occurs." + "Suggestion: Contact Acme technical support. "
                            + "error message:" + e.getLocalizedMessage());
            }
        }
        return true;
    }

    /**
     * Parses conf/server.xml with DOCTYPE declarations and external entities turned off. It sets
     * two attributes on the first Connector element and writes the document back. It returns false
     * if the parser cannot be configured, parsing fails, no Connector is found, or saving fails.
     */
    private static boolean modifyXML(String fileName, String keyPass, String userName) {
        // parse xml file
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        try {
            // With disallow-doctype-decl set, any DOCTYPE in server.xml makes parse throw
            // SAXException, which is handled below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (ParserConfigurationException e) {
            log.error("Prevent xml injection error\uff1a " + fileName);
            out.println("Prevent xml injection error:" + e.getLocalizedMessage());
            return false;
        }
        DocumentBuilder builder = null;
        Document doc = null;
        factory.setIgnoringElementContentWhitespace(true);
        try {
            builder = factory.newDocumentBuilder();
            doc = builder.parse(new File(tomcatConf + "server.xml"));
            // select to node named /Server/Service/Connector
            Element node = (Element) selectSingleNode("/Server/Service/Connector", doc.getDocumentElement(), userName,
                fileName);
            if (null == node) {
                log.error(userName + " failed to replace keystore file(" + fileName + ").");
                out.println("Select the node return null.");
                return false;
            }
            // add node's attr
            node.setAttribute("keystorePass", Http11ProtocolWithKeystore.encript(keyPass));
            // Relative path with a forward slash, naming the copy made under conf by copyFile.
            node.setAttribute("keystoreFile", "conf/" + fileName);
            // save xml
            if (!saveXml(tomcatConf + "server.xml", doc, userName, fileName)) {
                return false;
            }
            return true;
        } catch (ParserConfigurationException e) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Acme technical support. error message:"
                        + e.getLocalizedMessage());
            return false;
        } catch (SAXException e) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Acme technical support. error message:"
                        + e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Acme technical support. error message:"
                        + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * @param xPathExpressionStr
     *            expression of XPath
     * @param node
     *            object field
     * @return the first matching node, or null if none matches or the expression fails
     */
    private static Node selectSingleNode(String xPathExpressionStr, Object node, String userName, String fileName) {
        // With XPathConstants.NODE the result is the first matching node in document order, or
        // null when nothing matches; an invalid expression also yields null after the error is
        // printed.
        Node result = null;
        XPath xPath = XPathFactory.newInstance().newXPath();
        try {
            result = (Node) xPath.evaluate(xPathExpressionStr, node, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Acme technical support. error message:"
                        + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Serialises the DOM back over the given path. Configuration, transform or open failures
     * return false; an error while closing is only reported.
     */
    private static boolean saveXml(String outPut, Document doc, String userName, String fileName) {
        // transform the object field to the xml file
        TransformerFactory tff = TransformerFactory.newInstance();
        FileOutputStream fos = null;
        try {
            // An empty string allows no protocols, so the transformer may not fetch external DTDs
            // or stylesheets.
            tff.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tff.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer tf = tff.newTransformer();
            Source source = new DOMSource();
            // Marking the document standalone keeps standalone="no" out of the written XML
            // declaration.
            doc.setXmlStandalone(true);
            ((DOMSource) source).setNode(doc);
            Result result = new StreamResult();
            // Opening the stream truncates server.xml before the transform writes the new content.
            fos = new FileOutputStream(outPut);
            ((StreamResult) result).setOutputStream(fos);
            tf.transform(source, result);
        } catch (TransformerConfigurationException e) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Acme technical support. error message:"
                        + e.getLocalizedMessage());
            return false;
        } catch (TransformerException e) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Acme technical support. error message:"
                        + e.getLocalizedMessage());
            return false;
        } catch (FileNotFoundException e) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Acme technical support. "
                        + "error message: the file is invalid.");
            return false;
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    log.error(userName + " failed to replace keystore file(" + fileName + ").");
                    out.println("An internal error occurs. Suggestion: Contact Acme technical support. "
                                + "error message:" + e.getLocalizedMessage());
                }
            }
        }
        return true;
    }
}
