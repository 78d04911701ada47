/*
 * Decides which deployment steps are shown by checking the cluster's FusionStorage settings and
 * the template workbook, and writes one boolean per step key into the shared displayed-step map
 * from ApplicationContext. parse finds the storage by cluster name, loads the workbook from the
 * Excel source, and then runs five checks one after another. Each sheet check walks the rows
 * between the "start" and "end" markers of a sheet's region and returns true at the first row that
 * qualifies. The data-cluster and EDS checks return false when their sheet is not in the workbook.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.huawei.dm.tools.Constants;
import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.FsSheet;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.deploymanager.TemplateParserInfo;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.service.template.TemplateParseHandler;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <p>
 * 功能描述 - action step info parser.
 * </p>
 *
 */
public class ActionStepInfoParser extends TemplateParseHandler {
    private static final Logger logger = LogManager.getLogger(ActionStepInfoParser.class);

    /**
     * 读取excel 解析配置显示哪些步骤.
     *
     * @param templateParserInfo - excel file
     */
    @Override
    public void parse(TemplateParserInfo templateParserInfo) {
        // The storage settings feed only the deduplication flag; every other flag comes from the
        // workbook.
        FusionStorage fusionStorage = TemplateUtils.getFusionStorageByClusterName(templateParserInfo.getClusterName());
        XSSFWorkbook xssfWorkbook = TemplateUtils.readXssWorkBook(templateParserInfo.getExcelSrc());
        // 关闭去重特性
        ApplicationContext.getDisplayedStep().put(StepEnum.CLOSE_DEDUPLICATION.getStep(),
            Constants.ProductSeriesEnum.ATLANTIC.getValue()
                .equalsIgnoreCase(fusionStorage.getProductSeries()) && !fusionStorage.isUseDedupeCompress());

        // 检查是否需要创建存储池
        ApplicationContext.getDisplayedStep().put(StepEnum.CREATE_POOL.getStep(), needCreatePool(xssfWorkbook));

        // 检查是否需要配置NTP
        ApplicationContext.getDisplayedStep().put(StepEnum.CLOSE_NTP.getStep(), needConfigNTP(xssfWorkbook));

        // 检查集群数据模块的配置
        ApplicationContext.getDisplayedStep()
            .put(StepEnum.CONFIG_DATA_CLUSTER_MODULES.getStep(), needConfigDataCluster(xssfWorkbook));

        // 配置EDS 服务
        ApplicationContext.getDisplayedStep().put(StepEnum.CONFIG_EDS_SERVICE.getStep(), needConfigEds(xssfWorkbook));

        // Logs the whole map, so the log also holds entries that other code put there.
        logger.info("show step details is {}", ApplicationContext.getDisplayedStep());
    }

    /**
     * 存储池配置sheet 页中有一个存储池名称则需要创建存储池.
     *
     * @param xssfWorkbook 模板工作簿
     */
    private boolean needCreatePool(XSSFWorkbook xssfWorkbook) {
        // The sheet is looked up by its enum value, and checkLegal runs on the row markers before
        // they are used as loop bounds.
        SheetInfo sheetInfo = TemplateUtils
            .getSheetInfo(xssfWorkbook, SheetEnum.STORGAE_POOL_CONFIG_INFO.getValue());
        Map<String, Integer> num = sheetInfo.getNum();
        TemplateUtils.checkLegal(num);
        // The scan starts one row after "start". With start=3 and end=7 it reads rows 4, 5 and 6,
        // and the end row itself is never read.
        for (int i = num.get("start") + 1; i < num.get("end"); i++) {
            Row row = sheetInfo.getSheet().getRow(i);
            // A row counts as soon as column 0 holds any non-empty text; the name is not
            // validated.
            String storagePoolName = TemplateUtils.getCellValue(row.getCell(0));
            if (StringUtils.isNotEmpty(storagePoolName)) {
                logger.info("find valid storage pool name: {}", storagePoolName);
                return true;
            }
        }
        return false;
    }

    /**
     * 在sheet校验ntp服务器的ip，有一台合法，则显示该步骤.
     *
     * @param xssfWorkbook excelWorkBook
     */
    private boolean needConfigNTP(XSSFWorkbook xssfWorkbook) {
        SheetInfo sheetInfo = TemplateUtils
            .getSheetInfo(xssfWorkbook, SheetEnum.NTP_SERVICE_CONFIG.getValue());
        Map<String, Integer> num = sheetInfo.getNum();
        TemplateUtils.checkLegal(num);
        // Unlike the pool scan, this loop includes the "start" row. With start=3 and end=7 it
        // reads rows 3 to 6.
        for (int i = num.get("start"); i < num.get("end"); i++) {
            Row row = sheetInfo.getSheet().getRow(i);
            // Column 1 must pass Utils.checkIp; other columns are not read.
            String ip = TemplateUtils.getCellValue(row.getCell(1));
            if (Utils.checkIp(ip)) {
                logger.info("find valid NTP ip: {}", ip);
                return true;
            }
        }
        return false;
    }

    /**
     * 集群数据模块sheet 页存在且有一个合法的ip 时显示CONFIG_DATA_CLUSTER_MODULES 步骤.
     *
     * @param xssfWorkbook 模板工作簿
     */
    private boolean needConfigDataCluster(XSSFWorkbook xssfWorkbook) {
        // The sheet name depends on the current sheet language, so the same enum key can map to
        // differently named sheets.
        FsSheet fsSheet = ApplicationContext.getSheetByLanguage(ApplicationContext.getSheetLanguage())
            .get(SheetEnum.DATA_CLUSTER_CONFIG.getValue());
        if (xssfWorkbook.getSheet(fsSheet.getName()) == null) {
            logger.info("sheet [{}] is not exist in template", fsSheet.getName());
            return false;
        }
        Sheet sheet = xssfWorkbook.getSheet(fsSheet.getName());
        // The order matters: the sheet is checked first, then parsed into row markers, and the
        // markers are checked before the loop.
        TemplateUtils.checkSheetLegal(sheet);
        Map<String, Integer> num = TemplateUtils.parseSheetByType(sheet, fsSheet);
        TemplateUtils.checkLegal(num);
        for (int i = num.get("start"); i < num.get("end"); i++) {
            Row row = sheet.getRow(i);
            // Column 4 holds the IP checked for this sheet.
            String ip = TemplateUtils.getCellValue(row.getCell(4));
            if (Utils.checkIp(ip)) {
                logger.info("find valid cluster data modules is {}", ip);
                return true;
            }
        }
        return false;
    }

    /**
     * 模板有一个合法的节点包含EDS 则返回true.
     *
     * @param xssfWorkbook 模板工作簿
     */
    private boolean needConfigEds(XSSFWorkbook xssfWorkbook) {
        FsSheet fsSheet = ApplicationContext.getSheetByLanguage(ApplicationContext.getSheetLanguage())
            .get(SheetEnum.EDS_NODE_SERVICE.getValue());
        // A missing EDS sheet is not an error and only hides the step.
        Sheet sheet = xssfWorkbook.getSheet(fsSheet.getName());
        if (sheet == null) {
            logger.info("sheet [{}] is not exist in template", fsSheet.getName());
            return false;
        }
        // This path calls neither checkSheetLegal nor checkLegal before the markers are used.
        Map<String, Integer> num = TemplateUtils.parseSheetByType(sheet, fsSheet);
        return canFindValidEdsServiceInfo(sheet, num);
    }

    /**
     * 判断每一行是否有合法的配置信息.
     *
     * @param sheet excel 对应sheet 页
     * @param num sheet 页中各个区域的行号
     * @return true 模板有一个节点的EDS 服务信息合法
     */
    private boolean canFindValidEdsServiceInfo(Sheet sheet, Map<String, Integer> num) {
        // Like the pool scan, this reads rows from start+1 up to but not including end.
        for (int i = num.get("start") + 1; i < num.get("end"); i++) {
            Row row = sheet.getRow(i);
            // Both cells are trimmed, so a cell holding only spaces counts as empty in the skip
            // test below.
            String managerIp = TemplateUtils.getCellValue(row.getCell(0)).trim();
            String nodeName = TemplateUtils.getCellValue(row.getCell(1)).trim();
            // When this returns true, both the node name and the management IP are empty, and the
            // row is skipped.
            if (isEdsInfoRowValid(managerIp, nodeName)) {
                continue;
            }
            // A row shows the step only when EDSServiceParser returns at least one service for it;
            // a null or empty list moves on to the next row.
            List<Integer> serviceList = EDSServiceParser.getNodeService(row, managerIp);
            if (CollectionUtils.isNotEmpty(serviceList)) {
                logger.info("find valid data in [{}, {}]", nodeName, managerIp);
                return true;
            }
        }
        return false;
    }

    // 节点名称和管理ip 都为空时返回true，该行被跳过
    private boolean isEdsInfoRowValid(String managerIp, String nodeName) {
        return StringUtils.isEmpty(nodeName) && StringUtils.isEmpty(managerIp);
    }
}
