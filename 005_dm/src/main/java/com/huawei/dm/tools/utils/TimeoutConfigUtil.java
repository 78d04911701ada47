/*
 * Holds HTTP request timeouts, thread pool sizes and several task timeouts, each with a built-in
 * default that config/data.xml may override. The static block works out the file path once, at
 * class load. getInstance then builds the single instance on its first call, and the constructor
 * opens the document and runs one private setter per field. Each setter reads one XPath, logs the
 * raw text and replaces its field only when StringUtils.str2Int gives something other than -1.
 * Values are read once per process, so edits to the file after the first getInstance call are not
 * seen.
 */
package com.huawei.dm.tools.utils;

import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;

/**
 * <p>Title: TimeoutConfigUtil</p>
 */
public class TimeoutConfigUtil {
    
    private static final Logger LOGGER = LogManager.getLogger(TimeoutConfigUtil.class);
    
    /**
     * Scales only the three RequestConfig values before they are stored; every other field is
     * stored exactly as parsed.
     */
    private static final int INT1000 = 1000;
    
    /**
     * The defaults for the three RequestConfig fields are already in scaled form: a configured 365
     * gives the same 365000.
     */
    private int connectionRequestTimeout = 365000;
    
    private int connectTimeout = 365000;
    
    private int socketTimeout = 730000;
    
    private int threadPoolCoreSize = 25;
    
    private int threadPoolMAXSize = 50;
    
    private int threadQueueSize = 1000;
    
    /**
     * Set from ThreadPool/KeepAliveMillis as parsed, with no scaling.
     */
    private int threadkeepAliveMillis = 30;
    
    /**
     * Filled from ThreadPool/HttpTimeout, not from RequestConfig, and not scaled.
     */
    private int httpTimeout = 5;
    
    private int deployTimeout = 500;

    private int cloudaTimeout = 60;

    // InstallSoftwareTimeout
    private int installSoftwareTimeout = 60;

    // InstallStorageTimeout
    private int installStorageTimeout = 60;
    
    /**
     * Stays empty when the classpath root cannot be resolved; the constructor then passes the
     * empty path to XmlDoc.openFile.
     */
    private static String dataPath = "";
    
    static {
        try {
            URL root = TimeoutConfigUtil.class.getResource("/");
            // getResource may return null. Without this check that would throw a
            // NullPointerException, which the URISyntaxException catch does not cover.
            if (root != null) {
                dataPath = root.toURI().getPath() + "config/data.xml";
            }
        }
        catch (URISyntaxException e) {
            LOGGER.error("get data.xml path error {}", e);
        }
    }
    
    private TimeoutConfigUtil() {
        Document document = XmlDoc.openFile(dataPath);
        // With no document, every field keeps its initializer default. Nothing retries later,
        // because getInstance keeps this instance for good.
        if (document == null) {
            LOGGER.error("data.xml Document is null");
            return;
        }
        // Each setter changes only its own field, so the call order does not matter, and a missing
        // or unparsable element affects only that one field.
        setConnectionRequestTimeout(document);
        setConnectTimeout(document);
        setSocketTimeout(document);
        setThreadPoolCoreSize(document);
        setThreadPoolMAXSize(document);
        setThreadQueueSize(document);
        setThreadKeepAliveMillis(document);
        setDeployTimeout(document);
        setHttpTimeout(document);
        setCloudaTimeout(document);
        setInstallSoftwareTimeout(document);
        setInstallStorageTimeout(document);
        
    }
    
    private static TimeoutConfigUtil timeoutConfig;
    
    /**
     * synchronized makes the null check and the construction one step, so concurrent first callers
     * share one instance and data.xml is parsed once.
     */
    public static synchronized TimeoutConfigUtil getInstance() {
        if (timeoutConfig == null) {
            timeoutConfig = new TimeoutConfigUtil();
        }
        return timeoutConfig;
    }
    
    private void setConnectionRequestTimeout(Document document) {
        String connectRepTimeoutStr = XmlDoc.getVal("root/RequestConfig/ConnectionRequestTimeout", document);
        LOGGER.info("root/RequestConfig/ConnectionRequestTimeout = {}", connectRepTimeoutStr);
        // str2Int cuts the text at the first dot and parses the rest. "30" stores 30000 below, and
        // "30.9" also stores 30000. "abc" or a missing element gives -1, so the default 365000
        // stays.
        int connectRepTimeout = StringUtils.str2Int(connectRepTimeoutStr);
        // A configured -1 cannot be told apart from a parse failure, so it also keeps the default.
        // Other negatives are stored scaled: "-2" gives -2000.
        if (connectRepTimeout != -1) {
            this.connectionRequestTimeout = connectRepTimeout * INT1000;
        }
    }
    
    private void setConnectTimeout(Document document) {
        String connectTimeoutStr = XmlDoc.getVal("root/RequestConfig/ConnectTimeout", document);
        LOGGER.info("root/RequestConfig/ConnectTimeout = {}", connectTimeoutStr);
        int configTimeout = StringUtils.str2Int(connectTimeoutStr);
        if (configTimeout != -1) {
            this.connectTimeout = configTimeout * INT1000;
        }
    }
    
    private void setSocketTimeout(Document document) {
        String connectTimeoutStr = XmlDoc.getVal("root/RequestConfig/SocketTimeout", document);
        LOGGER.info("root/RequestConfig/SocketTimeout = {}", connectTimeoutStr);
        int configTimeout = StringUtils.str2Int(connectTimeoutStr);
        if (configTimeout != -1) {
            this.socketTimeout = configTimeout * INT1000;
        }
    }
    
    private void setThreadPoolCoreSize(Document document) {
        String coreSizeStr = XmlDoc.getVal("root/ThreadPool/CoreSize", document);
        LOGGER.info("root/ThreadPool/CoreSize = {}", coreSizeStr);
        // Thread pool values have no range check, so 0 or a negative size is kept as given.
        int coreSize = StringUtils.str2Int(coreSizeStr);
        if (coreSize != -1) {
            this.threadPoolCoreSize = coreSize;
        }
    }
    
    private void setThreadPoolMAXSize(Document document) {
        String maxSizeStr = XmlDoc.getVal("root/ThreadPool/MaxSize", document);
        LOGGER.info("root/ThreadPool/MaxSize = {}", maxSizeStr);
        int maxSize = StringUtils.str2Int(maxSizeStr);
        if (maxSize != -1) {
            this.threadPoolMAXSize = maxSize;
        }
    }
    
    private void setThreadQueueSize(Document document) {
        String queueSizeStr = XmlDoc.getVal("root/ThreadPool/QueueSize", document);
        LOGGER.info("root/ThreadPool/QueueSize = {}", queueSizeStr);
        int queueSize = StringUtils.str2Int(queueSizeStr);
        if (queueSize != -1) {
            this.threadQueueSize = queueSize;
        }
    }
    
    private void setThreadKeepAliveMillis(Document document) {
        String keepAliveStr = XmlDoc.getVal("root/ThreadPool/KeepAliveMillis", document);
        LOGGER.info("root/ThreadPool/KeepAliveMillis = {}", keepAliveStr);
        int keepAlive = StringUtils.str2Int(keepAliveStr);
        if (keepAlive != -1) {
            this.threadkeepAliveMillis = keepAlive;
        }
    }
    
    private void setDeployTimeout(Document document) {
        String depTimeoutStr = XmlDoc.getVal("root/Deploy/Timeout", document);
        LOGGER.info("root/Deploy/Timeout = {}", depTimeoutStr);
        int depTimeout = StringUtils.str2Int(depTimeoutStr);
        if (depTimeout != -1) {
            this.deployTimeout = depTimeout;
        }
    }
    
    private void setHttpTimeout(Document document) {
        String httpTimeoutStr = XmlDoc.getVal("root/ThreadPool/HttpTimeout", document);
        LOGGER.info("root/ThreadPool/HttpTimeout = {}", httpTimeoutStr);
        int depTimeout = StringUtils.str2Int(httpTimeoutStr);
        if (depTimeout != -1) {
            this.httpTimeout = depTimeout;
        }
    }

    private void setCloudaTimeout(Document document) {
        // Read from root/clouda/timeout, a lowercase path unlike the other elements.
        String cTimeoutStr = XmlDoc.getVal("root/clouda/timeout", document);
        LOGGER.info("root/clouda/timeout = {}", cTimeoutStr);
        int timeout = StringUtils.str2Int(cTimeoutStr);
        if (timeout != -1) {
            this.cloudaTimeout = timeout;
        }
    }

    /**
     * Getters only return the values fixed at construction; nothing reads the file again.
     */
    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }
    
    public int getConnectTimeout() {
        return connectTimeout;
    }
    
    public int getSocketTimeout() {
        return socketTimeout;
    }
    
    public int getThreadPoolCoreSize() {
        return threadPoolCoreSize;
    }
    
    public int getThreadPoolMAXSize() {
        return threadPoolMAXSize;
    }
    
    public int getThreadQueueSize() {
        return threadQueueSize;
    }
    
    public int getThreadKeepAliveMillis() {
        return threadkeepAliveMillis;
    }
    
    public int getDeployTimeout() {
        return deployTimeout;
    }
    
    public int getHttpTimeout() {
        return this.httpTimeout;
    }

    public int getCloudaTimeout() {
        return this.cloudaTimeout;
    }

    private void setInstallSoftwareTimeout(Document document) {
        String installTimeoutStr = XmlDoc.getVal("root/InstallSoftware/Timeout", document);
        LOGGER.info("root/InstallSoftware/Timeout = {}", installTimeoutStr);
        int timeout = StringUtils.str2Int(installTimeoutStr);
        if (timeout != -1) {
            this.installSoftwareTimeout = timeout;
        }
    }

    public int getInstallSoftwareTimeout() {
        return this.installSoftwareTimeout;
    }

    private void setInstallStorageTimeout(Document document) {
        // This field comes from StorageSoftware/Timeout, not from an element named after the
        // field.
        String installTimeoutStr = XmlDoc.getVal("root/StorageSoftware/Timeout", document);
        LOGGER.info("root/StorageSoftware/Timeout = {}", installTimeoutStr);
        int timeout = StringUtils.str2Int(installTimeoutStr);
        if (timeout != -1) {
            this.installStorageTimeout = timeout;
        }
    }

    public int getInstallStorageTimeout() {
        return this.installStorageTimeout;
    }
}
