/*
 * Bundles what template parsing needs: an Apache POI workbook, its source location, the file name,
 * the preinstall flag and the target cluster. The constructor is package-private, so code outside
 * the package gets instances through builder(). The builder collects values through chained calls,
 * and build() copies them into a new object.
 */
package com.huawei.dm.tools.bean.deploymanager;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 模板解析需要的数据
 */
public class TemplateParserInfo {
    /**
     * Excel模板对象
     */
    private XSSFWorkbook xssfWorkbook;

    /**
     * Excel模板源地址
     */
    private String excelSrc;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 是否是预装环境部署
     */
    private boolean isPreinstall;

    /**
     * 当前集群
     */
    private String clusterName;

    /**
     * Stores the arguments as given, with no checks, so any of them may be null.
     */
    TemplateParserInfo(XSSFWorkbook xssfWorkbook, String excelSrc, String fileName, boolean isPreinstall,
            String clusterName) {
        this.xssfWorkbook = xssfWorkbook;
        this.excelSrc = excelSrc;
        this.fileName = fileName;
        this.isPreinstall = isPreinstall;
        this.clusterName = clusterName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public XSSFWorkbook getXssfWorkbook() {
        return xssfWorkbook;
    }

    public void setXssfWorkbook(XSSFWorkbook xssfWorkbook) {
        this.xssfWorkbook = xssfWorkbook;
    }

    public String getExcelSrc() {
        return excelSrc;
    }

    public void setExcelSrc(String excelSrc) {
        this.excelSrc = excelSrc;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isPreinstall() {
        return isPreinstall;
    }

    public void setPreinstall(boolean preinstall) {
        isPreinstall = preinstall;
    }

    /**
     * Each call returns a new builder whose fields start as null, with false for isPreinstall.
     */
    public static TemplateParserInfoBuilder builder() {
        return new TemplateParserInfoBuilder();
    }

    /**
     * TemplateParserInfo构建器
     */
    public static class TemplateParserInfoBuilder {
        // Excel模板
        XSSFWorkbook xssfWorkbook;
        // Excel模板源地址
        String excelSrc;
        // 文件名
        String fileName;
        // 是否是预装环境部署
        boolean isPreinstall;
        // 集群
        String clusterName;

        /**
         * Each builder method sets one field and returns the same builder for chaining. Setting a
         * field twice keeps the later value.
         */
        public TemplateParserInfoBuilder xssfWorkbook(XSSFWorkbook xssfWorkbook) {
            this.xssfWorkbook = xssfWorkbook;
            return this;
        }

        public TemplateParserInfoBuilder excelSrc(String excelSrc) {
            this.excelSrc = excelSrc;
            return this;
        }

        public TemplateParserInfoBuilder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public TemplateParserInfoBuilder isPreinstall(boolean isPreinstall) {
            this.isPreinstall = isPreinstall;
            return this;
        }

        public TemplateParserInfoBuilder clusterName(String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        /**
         * Fields never set stay null, or false for isPreinstall. build() can be called again to
         * get separate objects that share the same workbook reference.
         */
        public TemplateParserInfo build() {
            return new TemplateParserInfo(xssfWorkbook, excelSrc, fileName, isPreinstall, clusterName);
        }
    }
}
