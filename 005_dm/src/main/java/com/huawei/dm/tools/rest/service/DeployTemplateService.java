/*
 * Opens the uploaded workbook, picks the template language from its sheet names, then hands one
 * shared TemplateParserInfo to the handler of each sheet in a fixed order. The language is set in
 * ApplicationContext before any handler runs. If a handler throws, the template held in
 * ApplicationContext is cleared and the file removed before the exception goes on to the caller.
 */
package com.huawei.dm.tools.rest.service;

import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.deploymanager.FsSheet;
import com.huawei.dm.tools.bean.deploymanager.TemplateParserInfo;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.service.template.TemplateFactory;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads the uploaded LLD template (deployment template) into the application context.
 */
public class DeployTemplateService {
    private static final Logger logger = LogManager.getLogger(DeployTemplateService.class);

    /**
     * 解析顺序：集群信息、存储节点、显示步骤、iSCSI网络
     */
    private static final String[] PARSE_ORDER = {SheetEnum.CLUSTER_INFO.getValue(),
        SheetEnum.STORAGE_NODE_INFO.getValue(), SheetEnum.ACTION_STEP_INFO.getValue(),
        SheetEnum.ISCSI_NETWORK_INFO.getValue()};

    /**
     * parse the template.
     *
     * @param dir template directory
     * @param fileName template file name
     * @param isPreinstall whether the nodes are production preinstalled
     */
    public void parseTemplate(String dir, String fileName, boolean isPreinstall) {
        String excelSrc = dir + File.separator + fileName;
        logger.info("start parse template [{}]", fileName);
        // The workbook is closed when the block ends, whether parsing succeeds or throws.
        try (XSSFWorkbook xssfWorkbook = TemplateUtils.readXssWorkBook(excelSrc)) {
            // 根据工作表名称确定模板语言
            ApplicationContext.setSheetLanguage(getSheetLanguage(xssfWorkbook));
            logger.info("sheet language is {}", ApplicationContext.getSheetLanguage());
            TemplateParserInfo templateParserInfo = TemplateParserInfo.builder()
                .xssfWorkbook(xssfWorkbook)
                .excelSrc(excelSrc)
                .fileName(fileName)
                .isPreinstall(isPreinstall)
                .build();
            // Handlers are looked up by sheet name and run one after another; the first that
            // throws stops the rest.
            for (String name : PARSE_ORDER) {
                TemplateFactory.getHandler(name).parse(templateParserInfo);
            }
        } catch (IOException e) {
            // An IOException is only logged, not rethrown, so the method goes on and logs success.
            logger.error("close template error: {}", e.getMessage());
        } catch (RuntimeException e) {
            // 解析失败时不保留不完整的模板
            logger.error("parse template [{}] failed", fileName);
            // Clears what earlier handlers stored and deletes the template file, then rethrows so
            // the caller sees the failure.
            ApplicationContext.getTemplate().clear();
            TemplateUtils.removeTemplate(excelSrc);
            throw e;
        }
        logger.info("parse template [{}] success", fileName);
    }

    /**
     * 模板中有中文工作表时按中文解析，否则按英文解析
     */
    private String getSheetLanguage(XSSFWorkbook xssfWorkbook) {
        // Returns "zh" at the first Chinese sheet name the workbook holds; a workbook with only
        // English sheet names matches none and gives "en".
        for (FsSheet fsSheet : ApplicationContext.getZhSheet().values()) {
            if (xssfWorkbook.getSheet(fsSheet.getName()) != null) {
                return "zh";
            }
        }
        return "en";
    }
}
