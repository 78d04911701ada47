/*
 * Interactive console tool that replaces the HTTPS keystore used by Tomcat: it asks for a keystore
 * path and a password twice, checks them, copies the file into Tomcat's conf directory and
 * rewrites the first Connector in conf/server.xml to use it. main runs a strict order: the
 * passwords must match, then the path checks must pass (including opening the file as PKCS12 with
 * the password), then the copy, then the XML edit. Any failure prints a message and ends the JVM
 * with status 1. The conf directory is built once from the catalina.home system property and
 * shared by the copy and the XML steps, and outcomes are logged at error level, success included.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * 证书替换工具类，此工具只适用于tomcat下使用。
 * 工具可接受用户输入的keyPass、confirmKeyPass和证书路径信息。用户可通过更新keyPass实现证书密码更新。
 *
 */
public final class CertReplaceUtilForWindows {

    /**
     * Copy buffer size: each read moves at most 1024 bytes.
     */
    private static final int NUMBER_1024 = 1024;

    /**
     * Upper bound on the keystore size in bytes (1024 * 1024). The check is strictly greater, so a
     * file of exactly 1048576 bytes passes and one byte more is rejected.
     */
    private static final int MAX_SIZE = 1048576;

    /** 输出流 */
    private static PrintStream out = System.out;

    // 获取tomcat的home目录
    private static String CATALINA_HOME = System.getProperty("catalina.home");
    
    // tomcat的conf目录
    private static String TOMCAT_CONF = CATALINA_HOME + File.separator + "conf" + File.separator;

    // 日志记录
    private static Log log = LogFactory.getLog(CertReplaceUtilForWindows.class);

    /**
     * Only static members are used, so no instance is ever created.
     */
    private CertReplaceUtilForWindows() {
    }

    /**
     * 主方法，引导整个替换流程 <br>
     */
    public static void main(String[] args) {

        // System.console() is null when the JVM has no interactive console, for example when input
        // is redirected; the tool then stops with status 1 before any prompt.
        Console console = System.console();
        // 验证console是否有效
        if (console == null) {
            // Nothing is printed here, because there is no console to report to.
            System.exit(1);
        }

        // Used only to tag the log entries written on success and failure.
        String userName = System.getProperty("user.name");

        // 用户输入证书信息
        String path = console.readLine("Please enter file path:");
        // readPassword does not echo the typed characters and returns null at end of input, which
        // is why the null checks below are needed.
        char[] keyPassChar = console.readPassword("Please enter the keyPass:");
        char[] keyPassConfirm = console.readPassword("Please enter the confirmKeyPass:");

        // 验证空值
        if (null == keyPassChar || keyPassChar.length == 0) {
            out.println("Secret key is null");
            System.exit(1);
        }
        if (null == keyPassConfirm || keyPassConfirm.length == 0) {
            out.println("Confirm secret key is null");
            System.exit(1);
        }

        // 密钥转化为字符串
        String keyPass = new String(keyPassChar);
        // keyPass is later used to open the keystore and is written encrypted into server.xml, so
        // both entries must be identical before anything is touched.
        String confirmKeyPass = new String(keyPassConfirm);

        // 检查证书密码
        checkKeypass(keyPass, confirmKeyPass);

        // 检查证书路径合法性
        checkPath(path, userName, keyPass);

        // 对文件路径进行截取
        int position = path.lastIndexOf(File.separator);
        // Keeps the part after the last File.separator; for example "D:\certs\my.keystore" gives
        // "my.keystore", and a path with no separator gives lastIndexOf -1, so the whole string is
        // kept.
        String certFileName = path.substring(position + 1);

        // 拷贝文件至conf目录下
        if (!copyFile(path, TOMCAT_CONF + certFileName, userName, certFileName)) {
            // copyFile has already printed its own reason, so the exit is silent here.
            System.exit(1);
        }

        // 对xml文件进行修改
        if (!modifyXML(certFileName, keyPass, userName)) {
            System.exit(1);
        }
        // Success is written at error level, the same level as the failure entries.
        log.error(userName + " succeeded in replacing keystore file(" + certFileName + ").");
        System.exit(0);
    }

    /**
     * 检查证书密码 <br>
     */

    private static void checkKeypass(String keyPass, String confirmKeyPass) {

        // 验证两次输入密码是否一致
        if (!keyPass.equals(confirmKeyPass)) {
            // A mismatch ends the process, so checkPath and every later step run only with
            // confirmed passwords.
            out.println("Secret keys do not match.");
            System.exit(1);
        }
    }

    /**
     * 检查证书路径合法性 <br>
     * 
     */
    private static void checkPath(String path, String userName, String password) {
        // 验证空值
        if (null == path || path.length() == 0) {
            // readLine returns null at end of input, so both null and an empty line land here.
            out.println("The certificate file is null.");
            System.exit(1);
        }

        // 验证路径是否包含.keystore
        if (!path.contains(".keystore")) {
            // Only a substring test: any path containing ".keystore" anywhere passes, such as
            // "a.keystore.old"; the real format check is the PKCS12 load further down.
            out.println("The certificate file is invalid.");
            System.exit(1);
        }

        // The checks run from cheapest to most costly, and the file is opened only after its
        // existence and size are confirmed.
        File file = new File(path);
        // 验证输入是否为文件夹或指定文件不存在
        if (file.isDirectory() || !file.exists()) {
            out.println("Specify file is not exist.");
            System.exit(1);
        }

        // 验证文件大小
        if (file.length() > MAX_SIZE) {
            // Unlike the earlier checks, this rejection and the password failure below are also
            // logged with the user name.
            log.error(userName + " failed to replace keystore file(" + file.getName() + ").");
            out.println("The certificate file is too big.");
            System.exit(1);
        }

        // 验证证书密码
        if (!validateKeyStorePasword(file, password)) {
            log.error(userName + " failed to replace keystore file(" + file.getName() + ").");
            out.println("The certificate file is invalid.");
            System.exit(1);
        }

    }

    /**
     * 验证证书文件密码 <br>
     * 
     */
    private static boolean validateKeyStorePasword(File keyStoreFile, String password) {
        // Stays false unless KeyStore.load finishes; every exception type is logged with the same
        // message and yields false. The stream is closed in finally on both paths.
        boolean valid = false;
        FileInputStream input = null;
        try {
            // 指定证书存储类型为PKCS12
            KeyStore ks = KeyStore.getInstance("PKCS12");
            input = new FileInputStream(keyStoreFile);
            // For PKCS12, a wrong password makes load throw, usually an IOException, which is
            // caught below; reaching the next line means the password opened the store.
            ks.load(input, password.toCharArray());
            valid = true;

        } catch (NoSuchAlgorithmException e) { // NOSONAR
            log.error("The certificate file(" + keyStoreFile.getName() + ") is invalid.");
        } catch (CertificateException e) { // NOSONAR
            log.error("The certificate file(" + keyStoreFile.getName() + ") is invalid.");
        } catch (IOException e) {
            log.error("The certificate file(" + keyStoreFile.getName() + ") is invalid.");
        } catch (KeyStoreException e1) { // NOSONAR
            log.error("The certificate file(" + keyStoreFile.getName() + ") is invalid.");
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error("IO Close Error.");
                }
            }
        }
        return valid;
    }

    /**
     * 拷贝证书文件 <br>
     * 
     */
    private static boolean copyFile(String srcFile, String destFile, String userName, String certFileName) {

        // The keystore is already in place when source and target are the same file.
        if (isSameFile(srcFile, destFile)) {
            return true;
        }
        // Both streams start as null so that finally closes only the ones that were actually
        // opened.
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            inStream = new FileInputStream(srcFile); // NOSONAR
            // Creates or truncates the target in the conf directory, so an existing keystore with
            // the same file name is overwritten.
            fs = new FileOutputStream(destFile);
            // Fixed 1024-byte buffer, so the keystore is copied in chunks rather than read into
            // memory at once.
            byte[] buffer = new byte[NUMBER_1024];
            int length;
            try {
                // read returns -1 at end of file, and only length bytes are written each time; for
                // example a 2500-byte file is written as 1024, 1024 and 452 bytes.
                while ((length = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, length);
                }
            } catch (IOException e) {
                log.error(userName + " failed to replace keystore file(" + certFileName + ").");
                out.println("An internal error occurs. Suggestion: " + "Contact Example Corp technical support. error message:"
                        + e.getLocalizedMessage());
                // Returning here still runs the outer finally, so both streams get closed.
                return false;
            }
        } catch (FileNotFoundException e) {
            // Raised when either stream cannot be opened, such as a missing source or a conf
            // directory that cannot be written.
            log.error(userName + " failed to replace keystore file(" + certFileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Example Corp technical support. "
                    + "error message: the file is invalid.");
            return false;
        } finally {
            // Each close has its own try, so a failure closing the input stream does not skip
            // closing the output. Close errors are reported but do not change the result.
            try {
                if (null != inStream) {
                    inStream.close();
                }
            } catch (IOException e) {
                log.error(userName + " failed to replace keystore file(" + certFileName + ").");
                out.println("An internal error occurs." + "Suggestion: Contact Example Corp technical support. "
                        + "error message:" + e.getLocalizedMessage());
            }
            try {
                if (null != fs) {
                    fs.close();
                }
            } catch (IOException e) {
                log.error(userName + " failed to replace keystore file(" + certFileName + ").");
                out.println("An internal error occurs." + "Suggestion: Contact Example Corp technical support. "
                        + "error message:" + e.getLocalizedMessage());
            }
        }
        // Reached only after a full copy, or when the close errors above were only reported.
        return true;
    }

    /**
     * 判断两个路径是否指向同一文件 <br>
     */
    private static boolean isSameFile(String first, String second) {
        try {
            // Canonical paths resolve relative parts such as "..", so "conf\..\conf\my.keystore"
            // and "conf\my.keystore" compare as the same file and the copy is skipped.
            return new File(first).getCanonicalFile().equals(new File(second).getCanonicalFile());
        } catch (IOException e) {
            // If canonical resolution fails, plain absolute paths are compared instead, without
            // resolving "..".
            return new File(first).getAbsoluteFile().equals(new File(second).getAbsoluteFile());
        }
    }

    /**
     * 修改xml文件 <br>
     * 
     */
    private static boolean modifyXML(String certFileName, String password, String userName) {
        // 读取xml文件并修改相关信息
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // 声明工厂
        // 定义元素节点
        Element element = null;
        Element root = null;
        factory.setIgnoringElementContentWhitespace(true);
        boolean retValue = false;
        try {
            // 获取解析器
            DocumentBuilder db = factory.newDocumentBuilder();
            // The file is parsed into an in-memory DOM, edited there, and only written back by
            // saveXml.
            Document xmldoc = db.parse(new File(TOMCAT_CONF + "server.xml"));
            root = xmldoc.getDocumentElement(); // 获取根元素
            // XPathConstants.NODE yields the first match in document order, so only the first
            // Connector under /Server/Service is changed and any other connectors keep their
            // settings.
            element = (Element) selectSingleNode("/Server/Service/Connector", root, userName, certFileName);
            // Null means either that no Connector matched or that selectSingleNode caught an XPath
            // error and already printed it.
            if (null == element) {
                log.error(userName + " failed to replace keystore file(" + certFileName + ").");
                out.println("Select the node return null.");
                return false;
            }

            // 证书加密并保存密码到server.xml keystorePass
            element.setAttribute("keystorePass", Http11ProtocolWithKeystore.encript(password));
            // 将keystore文件路径写入xml keystoreFile
            element.setAttribute("keystoreFile", "conf/" + certFileName);
            // 保存修改后的xml文件
            if (saveXml(TOMCAT_CONF + "server.xml", xmldoc, userName, certFileName)) {
                // retValue stays false when saving fails, and main then exits with status 1
                // without logging success.
                retValue = true;
            }
            // Both attributes are set in the DOM before saving, so server.xml on disk gets either
            // both changes or, if the save fails early, neither.
            return retValue;

        } catch (ParserConfigurationException e) {
            // Each of the three failures logs and prints the same way and returns false, which
            // makes main exit with status 1.
            log.error(userName + " failed to replace keystore file(" + certFileName + ").");
            out.println("An internal error occurs. Suggestion: " + "Contact Example Corp technical support. error message:"
                    + e.getLocalizedMessage());
            return false;
        } catch (SAXException e) {
            log.error(userName + " failed to replace keystore file(" + certFileName + ").");
            out.println("An internal error occurs. Suggestion: " + "Contact Example Corp technical support. error message:"
                    + e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            log.error(userName + " failed to replace keystore file(" + certFileName + ").");
            out.println("An internal error occurs. Suggestion: " + "Contact Example Corp technical support. error message:"
                    + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * 用XPath读取xml文件 
     */
    private static Node selectSingleNode(String express, Object source, String userName, String certFileName) {
        Node result = null;
        // 采用xPatch方法读取xml
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath(); // 获取xPath对象
        try {
            // Evaluated against the root element; an absolute expression still resolves from the
            // document root.
            result = (Node) xpath.evaluate(express, source, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            log.error(userName + " failed to replace keystore file(" + certFileName + ").");
            out.println("An internal error occurs. Suggestion: " + "Contact Example Corp technical support. error message:"
                    + e.getLocalizedMessage());
        }
        // Null for both "no match" and "expression error".
        return result;
    }

    /**
     * 保存xml文件 
     */
    private static boolean saveXml(String serverFileName, Document doc, String userName, String certFileName) {
        // 采用transformer方法保存xml
        TransformerFactory transFactory = TransformerFactory.newInstance();
        FileOutputStream fileOut = null;
        try {
            // A transformer with no stylesheet copies the DOM to the output unchanged.
            Transformer transformer = transFactory.newTransformer();
            DOMSource source = new DOMSource();
            doc.setXmlStandalone(true);
            source.setNode(doc);
            StreamResult result = new StreamResult();

            // Opening the stream truncates server.xml right away, so the file is rewritten in
            // place by the transform that follows.
            fileOut = new FileOutputStream(serverFileName);
            result.setOutputStream(fileOut);
            transformer.transform(source, result);
            // The finally block closes the stream before this true reaches the caller; a close
            // error is only reported and does not turn the result into false.
            return true;

        } catch (TransformerConfigurationException e) {
            log.error(userName + " failed to replace keystore file(" + certFileName + ").");
            out.println("An internal error occurs. Suggestion: " + "Contact Example Corp technical support. error message:"
                    + e.getLocalizedMessage());
            return false;
        } catch (TransformerException e) {
            log.error(userName + " failed to replace keystore file(" + certFileName + ").");
            out.println("An internal error occurs. Suggestion: " + "Contact Example Corp technical support. error message:"
                    + e.getLocalizedMessage());
            return false;
        } catch (FileNotFoundException e) {
            log.error(userName + " failed to replace keystore file(" + certFileName + ").");
            out.println("An internal error occurs. Suggestion: Contact Example Corp technical support. "
                    + "error message: the file is invalid.");
            return false;
        } finally {
            // 保存后关闭文件输出流
            if (null != fileOut) {
                // The stream is closed on every path once it was opened, including after a failed
                // transform.
                try {
                    fileOut.close();

                } catch (IOException e) {
                    log.error(userName + " failed to replace keystore file(" + certFileName + ").");
                    out.println("An internal error occurs. Suggestion: " + "Contact Example Corp technical support."
                            + " error message:" + e.getLocalizedMessage());
                }
            }
        }
    }

}
