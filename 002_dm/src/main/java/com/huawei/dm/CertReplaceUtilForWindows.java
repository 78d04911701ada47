/*
 * Interactive console tool that installs a JKS keystore into a Tomcat conf directory and points
 * server.xml at it. main reads a file path and the password twice, then runs checkKeypass,
 * checkPath, copyFile and modifyXML in that order and stops at the first step that returns false,
 * so server.xml is edited only after the keystore has been validated and copied. Each step reports
 * its own failure on the console stream and through the logger, and the log lines carry the OS
 * user name. The conf location is read once from the catalina.home system property and shared by
 * copyFile and modifyXML.
 */
package com.huawei.dm;

import java.io.Console;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class CertReplaceUtilForWindows {

    /**
     * Buffer size for the chunked copy in copyFile.
     */
    private static final int NUMBER_1024 = 1024;

    /**
     * 1 MiB limit enforced in checkPath: a file of 1048576 bytes is accepted, and one of 1048577
     * bytes is rejected before any keystore parsing.
     */
    private static final int MAX_SIZE = 1024 * 1024;

    /**
     * All user-facing messages go through this stream, while the logger receives the matching
     * failure lines.
     */
    private static PrintStream out = System.out;

    /**
     * Read once at class load; if the property is unset this is null, and TOMCAT_CONF becomes
     * "null" followed by the separator and "conf".
     */
    private static String CATALINA_HOME = System.getProperty("catalina.home");

    /**
     * Ends with a separator, so file names such as "server.xml" are appended directly.
     */
    private static String TOMCAT_CONF = CATALINA_HOME + File.separator + "conf" + File.separator;

    private static Logger log = LogManager.getLogger(CertReplaceUtilForWindows.class);

    private CertReplaceUtilForWindows() {
    }

    /**
     * Returns silently when no interactive console is attached, for example when input or output
     * is redirected, because paths and passwords are read only through Console.
     */
    public static void main(String[] args) {
        Console console = System.console();
        if (console == null) {
            return;
        }
        // Used only in log messages to record who ran the replacement.
        String userName = System.getProperty("user.name");

        String filePath = console.readLine("Please enter file path:");
        // readPassword does not echo input and returns null at end of input, which the checks
        // below treat like an empty entry.
        char[]  keypass = console.readPassword("Please enter the keyPass:");
        char[]  confirmKeypass = console.readPassword("Please enter the confirmKeyPass:");

        // Both entries are checked for null or empty before comparing, so a cancelled prompt never
        // reaches String construction.
        if (keypass == null || keypass.length == 0) {
            out.println("Secret key is null");
            return;
        }

        if (confirmKeypass == null || confirmKeypass.length == 0) {
            out.println("Confirm secret key is null");
            return;
        }

        String storepass = new String(keypass);
        String confirmStorepass = new String(confirmKeypass);

        if (!checkKeypass(storepass, confirmStorepass)) {
            return;
        }

        // Besides checking the path, this also opens the keystore with the entered password, so a
        // wrong password stops the run here.
        if (!checkPath(filePath, userName, storepass)) {
            return;
        }

        // Keeps the text after the last File.separator: "C:\certs\a.keystore" gives "a.keystore".
        // If the path has no File.separator, lastIndexOf gives -1 and the whole string is used.
        String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);

        // The keystore is copied under the same name into conf, which is the name modifyXML later
        // writes into server.xml.
        if (!copyFile(filePath, TOMCAT_CONF + fileName, userName, fileName)) {
            return;
        }

        // The success line below is logged only when the edit succeeded.
        if (!modifyXML(fileName, storepass, userName)) {
            return;
        }

        log.error(userName + " succeeded in replacing keystore file(" + fileName + ").");
    }

    /**
     * Exact, case-sensitive comparison of the two entries.
     */
    private static boolean checkKeypass(String storepass, String confirmStorepass) {
        if (!storepass.equals(confirmStorepass)) {
            out.println("Secret keys do not match.");
            return false;
        }

        return true;
    }

    /**
     * Checks run from cheapest to most expensive: emptiness, name, existence, size, and finally a
     * full keystore load. The name test is a substring match, so "x.keystore.bak" passes it.
     */
    private static boolean checkPath(String filePath, String userName, String storepass) {
        if (filePath == null || filePath.length() == 0) {
            out.println("The certificate file is null.");
            return false;
        }

        if (!filePath.contains(".keystore")) {
            out.println("The certificate file is invalid.");
            return false;
        }

        File file = new File(filePath);
        if (file.isDirectory() || !file.exists()) {
            out.println("Specify file is not exist.");
            return false;
        }

        // The size is checked before loading, so an oversized file is never read into memory.
        if (file.length() > MAX_SIZE) {
            log.error(userName + " failed to replace keystore file(" + file.getName() + ").");
            out.println("The certificate file is too big.");
            return false;
        }

        if (!validateKeyStorePasword(file, storepass)) {
            log.error(userName + " failed to replace keystore file(" + file.getName() + ").");
            out.println("The certificate file is invalid.");
            return false;
        }

        return true;
    }

    /**
     * Loading with KeyStore.load checks both the JKS format and the password, because the
     * integrity check fails with an IOException on a wrong password. Every failure collapses to
     * false.
     */
    private static boolean validateKeyStorePasword(File keyStoreFile, String password) {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream keyStoreFis = FileUtils.openInputStream(keyStoreFile)) {
                ks.load(keyStoreFis, password.toCharArray());
            }
            return true;
        } catch (NoSuchAlgorithmException | CertificateException | IOException
                | KeyStoreException exception) {
            log.error("The certificate file(" + keyStoreFile.getName() + ") is invalid.");
            return false;
        }
    }

    /**
     * Copies the keystore into conf in 1024-byte chunks. FileUtils.openOutputStream creates
     * missing parent directories and truncates an existing target, so an older keystore with the
     * same name is overwritten.
     */
    private static boolean copyFile(String filePath, String storePath, String userName, String fileName) {
        // A keystore already in conf is its own target; opening it for output would empty it.
        if (new File(filePath).toPath().toAbsolutePath().normalize()
                .equals(new File(storePath).toPath().toAbsolutePath().normalize())) {
            return true;
        }
        try (InputStream keyStoreFis = FileUtils.openInputStream(new File(filePath));
                OutputStream keyStoreFos = FileUtils.openOutputStream(new File(storePath))) {
            final byte[] buffer = new byte[NUMBER_1024];
            int length;
            // read returns -1 only at end of stream; writing just length bytes keeps a short final
            // chunk from adding stale buffer contents.
            while ((length = keyStoreFis.read(buffer)) != -1) {
                keyStoreFos.write(buffer, 0, length);
            }
        } catch (FileNotFoundException exception) {
            // This catch has to come before IOException because FileNotFoundException is its
            // subclass; it shows a fixed message instead of the exception text.
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Contoso technical support."
                    + " error message: the file is invalid.");
            return false;
        } catch (IOException exception) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Contoso technical support."
                    + " error message:"  + exception.getLocalizedMessage());
            return false;
        }

        return true;
    }

    /**
     * Parses server.xml with DOCTYPE declarations and external entities disabled, sets the
     * keystore attributes on the first Connector and writes the whole document back. If the parser
     * features cannot be set, it returns false before server.xml is opened.
     */
    private static boolean modifyXML(String fileName, String storepass, String userName) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (ParserConfigurationException exception) {
            log.error("Prevent xml injection error： "+fileName);
            out.println("Prevent xml injection error:" + exception.getLocalizedMessage());
            return  false;
        }

        Document domDoc = null;
        Node root = null;
        factory.setIgnoringElementContentWhitespace(true);
        DocumentBuilder dombuilder;
        try {
            dombuilder = factory.newDocumentBuilder();
            domDoc = dombuilder.parse(new File(TOMCAT_CONF +  "server.xml"));

            root = domDoc.getDocumentElement();
            // XPathConstants.NODE yields the first match in document order, so when several
            // Connectors exist, for example one on 8080 before one on 8443, only the first is
            // changed.
            final String xPath = "/Server/Service/Connector";
            Element ele = (Element)selectSingleNode(xPath, root, userName, fileName);

            // Null covers both a server.xml with no Connector and an XPath error already reported
            // by selectSingleNode.
            if (null == ele) {
                log.error(userName + " failed to replace keystore file(" + fileName + ").");
                out.println("Select the node return null.");
                return false;
            }

            // The password is stored as whatever Http11ProtocolWithKeystore.encript returns. The
            // file reference always uses a forward slash, so "a.keystore" becomes
            // "conf/a.keystore".
            ele.setAttribute("keystorePass", Http11ProtocolWithKeystore.encript(storepass));
            ele.setAttribute("keystoreFile", "conf/" + fileName);

            // saveXml has already reported its own failure, so this only propagates false.
            if (!saveXml(TOMCAT_CONF + "server.xml", domDoc, userName, fileName)) {
                return false;
            }
        } catch (ParserConfigurationException | IOException | SAXException exception) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Contoso technical support."
                    + " error message:"  + exception.getLocalizedMessage());
            return false;
        }

        return true;
    }

    /**
     * Creates a new XPath for each call and returns null after reporting an invalid expression, so
     * callers must treat null as failure.
     */
    private static Node selectSingleNode(String express, Object source, String userName, String fileName) {
        Node result = null;
        XPathFactory xpathFactory = XPathFactory.newInstance();
        // get xpath
        XPath xpath = xpathFactory.newXPath();
        try {
            result = (Node) xpath.evaluate(express, source, XPathConstants.NODE);
        } catch (XPathExpressionException exception) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Contoso technical support."
                    + " error message:" + exception.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Writes the DOM back over the given file with an identity Transformer that cannot fetch
     * external DTDs or stylesheets. The output stream truncates the file first, so a failed
     * transform can leave it incomplete. Stream errors are caught inside, and transformer setup or
     * transform errors are caught outside.
     */
    private static boolean saveXml(String filename, Document doc, String userName, String fileName) {
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

            DOMSource source = new  DOMSource();
            // Marks the document standalone so the written XML declaration does not add
            // standalone="no".
            doc.setXmlStandalone(true);
            source.setNode(doc);
            StreamResult result = new StreamResult();
            try(OutputStream os = FileUtils.openOutputStream(new File(filename))) {
                result.setOutputStream(os);
                Transformer transformer = tf.newTransformer();
                transformer.transform(source, result);
            } catch (IOException exception) {
                log.error(userName + " failed to replace keystore file(" + fileName + ").");
                out.println("An internal error occurs. Suggestion: Contact Contoso technical support."
                        + " error message: the file is invalid.");
                return false;
            }
        } catch (TransformerException exception) {
            log.error(userName + " failed to replace keystore file(" + fileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Contoso technical support."
                    + " error message:" + exception.getLocalizedMessage());
            return false;
        }

        return true;
    }
}
