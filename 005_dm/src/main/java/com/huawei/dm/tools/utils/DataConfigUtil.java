/*
 * Lazily created singleton that reads the iSCSI port from config/data.xml under the classpath
 * root. It keeps the default 3260 when the file cannot be opened or the value cannot be parsed.
 */
package com.huawei.dm.tools.utils;

import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;

/**
 * 读取配置文件标签信息
 */
public class DataConfigUtil {
    private static final Logger LOGGER = LogManager.getLogger(DataConfigUtil.class);
    private static String datePath = "";
    private static volatile DataConfigUtil dataConfigUtil;
    private int iscsiPort = 3260;

    static {
        try {
            // The path is resolved once at class load. If the URI is malformed, the path stays
            // empty and the constructor tries to open that empty path.
            datePath = DataConfigUtil.class.getResource("/").toURI().getPath() + "config/data.xml";
        } catch (URISyntaxException e) {
            LOGGER.error("get data.xml path error {}", e);
        }
    }

    private DataConfigUtil() {
        Document document = XmlDoc.openFile(datePath);
        // If the file is missing or unreadable, iscsiPort keeps its default. The instance is still
        // cached, so the file is not read again.
        if (document == null) {
            LOGGER.error("data.xml Document is null");
            return;
        }
        setIscsiPort(document);
    }

    private void setIscsiPort(Document document) {
        String portStr = XmlDoc.getVal("root/IscsiPort", document);
        LOGGER.info("root/IscsiPort = {}", portStr);
        int port = StringUtils.str2Int(portStr);
        // str2Int returning -1 is taken to mean the value could not be parsed, so the default
        // stays. A configured value of -1 is therefore ignored as well.
        if (port != -1) {
            this.iscsiPort = port;
        }
    }

    public static DataConfigUtil getInstance() {
        // Double-checked locking: the volatile field lets other threads see a fully constructed
        // instance, and the second check stops two threads that both passed the first check from
        // each creating one.
        if (dataConfigUtil == null) {
            synchronized (DataConfigUtil.class) {
                if (dataConfigUtil == null) {
                    dataConfigUtil = new DataConfigUtil();
                }
            }
        }
        return dataConfigUtil;
    }

    public int getIscsiPort() {
        return iscsiPort;
    }
}
