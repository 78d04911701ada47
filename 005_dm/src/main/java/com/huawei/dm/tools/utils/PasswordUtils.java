/*
 * Looks up single text values in config/data.xml by XPath. Each public getter passes a fixed path
 * to getDocument, which finds the file from the classpath root, opens it through XmlDoc and reads
 * one value. The file is opened again on every call, so no state is kept between lookups.
 */
package com.huawei.dm.tools.utils;

import com.huawei.dm.tools.rest.business.DeploymentSessionsResourceOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;

/**
 * Reads stored password related values from config/data.xml
 */
public class PasswordUtils {
    private static final Logger LOGGER = LogManager.getLogger(DeploymentSessionsResourceOperator.class);
    
    public static String getOldPassword() {
        return getDocument("root/password");
    }
    
    public static String getOrigin(){
        return getDocument("root/origin");
    }
    
    public static String getOuterpwd(){
        return getDocument("root/outerpwd");
    }
    
    private static String getDocument(String xpath){
        String path= "";
        try {
            // A null from getResource("/") or a bad URI is caught here, which leaves path empty
            // before openFile is tried.
            path = DeploymentSessionsResourceOperator.class.getResource("/").toURI().getPath() + "config/data.xml";
        } catch (Exception e) {
            LOGGER.error("get path error {}", e);
        }
        
        Document document = XmlDoc.openFile(path);
        if (document == null) {
            LOGGER.error("data.xml Document is null");
            return null;
        }
        
        String xmlusername = XmlDoc.getVal(xpath, document);
        // Null and whitespace-only values both come back as null; any other value is returned
        // untrimmed.
        if (StringUtils.isNULLStr(xmlusername)){
            return null;
        }
        
        return xmlusername;
    }
}
