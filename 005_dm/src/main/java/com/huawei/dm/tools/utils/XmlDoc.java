/*
 * Parses XML files with one shared dom4j SAXReader that has external entities and external DTD
 * loading switched off, then reads values from the parsed Document by XPath expression. openFile
 * produces the Document, getNodes selects the matching nodes, and getVal returns the text of the
 * first match.
 */
package com.huawei.dm.tools.utils;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 操作XML文件类
 *
 */
public final class XmlDoc {
    private static final Logger LOGGER = LogManager.getLogger(XmlDoc.class);

    /**
     * Shared by every openFile call, which is why that method is synchronized.
     */
    private static final SAXReader READER = createReader();

    /**
     * 创建不加载外部实体的SAXReader
     * @return SAXReader
     */
    private static SAXReader createReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If a feature cannot be set, the reader is still returned, keeping any features set
            // before the exception.
            LOGGER.error("reader feature set failed", e);
        }
        return reader;
    }

    /**
     * 对XML文件解析
     * @param filePath 文件路径
     * @return Document 文档document
     */
    public static synchronized Document openFile(String filePath) {
        Document document = null;
        File file = new File(filePath);
        try {
            document = READER.read(file);
            // Only changes the encoding recorded on the Document; the file has already been parsed
            // by this point.
            document.setXMLEncoding("utf-8");
        } catch (DocumentException e) {
            // A missing or malformed file makes this return null, so callers must check before
            // passing it to getVal or getNodes.
            LOGGER.error("document is null");
        }
        return document;
    }

    /**
     * 根据节点表达式获取对应的节点值
     * @param node 表达式
     * @param document 文档 
     * @return String 节点value
     */
    public static String getVal(String node, Document document) {
        // 调用getNodes()获取节点
        List list = getNodes(node, document);
        // Stays null when the expression matches nothing, for example a path naming an element
        // absent from the file.
        String str = null;

        // 当list不为空时
        if (!list.isEmpty()) {
            // 取出list中的第一个节点,把该节点的文本赋给str
            Element element = (Element) list.get(0);
            str = element.getText();
        }

        return str;
    }

    /**
     * 根据表达式获取XML document中对应的节点list
     * @param node 表达式
     * @param document 文档
     * @return List 节点list
     */
    @SuppressWarnings({ "rawtypes" })
    public static List getNodes(String node, Document document) {
        List list = document.selectNodes(node);
        return list;
    }

}
