/*
 * Reads the data cluster sheet of a template workbook into a list of DataClusterConfig objects.
 * The sheet is found by the name the current sheet language gives it. Its row range is computed,
 * and each row with a valid IP in column 4 yields one config built from columns 4, 7 and 8.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.deploymanager.FsSheet;
import com.huawei.dm.tools.bean.deploymanager.TemplateParserInfo;
import com.huawei.dm.tools.bean.fsm.DataClusterConfig;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DataClusterParser {
    private static final Logger logger = LogManager.getLogger(DataClusterParser.class);

    private static DataClusterParser instance;

    private DataClusterParser() {

    }

    /**
     * Lazily creates the single shared parser; synchronized so concurrent first calls do not build
     * two.
     */
    public synchronized static DataClusterParser getInstance() {
        if (instance == null) {
            instance = new DataClusterParser();
        }
        return instance;
    }

    /**
     * parse data cluster config.
     *
     * @param templateParserInfo template parser info
     * @return data cluster config list
     */
    public List<DataClusterConfig> parseDataClusterConfig(TemplateParserInfo templateParserInfo) {
        // The returned list is never null: an absent sheet gives an empty list, and rows with bad
        // IPs are left out.
        List<DataClusterConfig> dataClusterConfigs = new ArrayList<>();
        XSSFWorkbook xssfWorkbook = TemplateUtils.readXssWorkBook(templateParserInfo.getExcelSrc());

        // get data cluster sheet info
        FsSheet fsSheet = ApplicationContext.getSheetByLanguage(ApplicationContext.getSheetLanguage())
            .get(SheetEnum.DATA_CLUSTER_CONFIG.getValue());

        // The sheet name depends on the active sheet language, so the same template type can carry
        // different sheet names per language.
        Sheet sheet = xssfWorkbook.getSheet(fsSheet.getName());
        if (sheet == null) {
            logger.warn("do not has data cluster info sheet");
            return dataClusterConfigs;
        }

        TemplateUtils.checkSheetLegal(sheet);
        Map<String, Integer> num = TemplateUtils.parseSheetByType(sheet, fsSheet);
        TemplateUtils.checkLegal(num);

        // parse data cluster info row by row
        for (int i = num.get("start"); i <= num.get("end"); i++) {
            parseDataClusterInfo(dataClusterConfigs, sheet, i);
        }

        return dataClusterConfigs;
    }

    /**
     * Column 4 is the IP and is also the first constructor argument; columns 7 and 8 are passed
     * through unvalidated.
     */
    private void parseDataClusterInfo(List<DataClusterConfig> dataClusterConfigs, Sheet sheet, int index) {
        Row row = sheet.getRow(index);
        String ip = TemplateUtils.getCellValue(row.getCell(4));

        // check ip is valid
        if (!Utils.checkIp(ip)) {
            logger.warn("invalid data cluster ip: {}", ip);
            return;
        }

        logger.info("valid cluster data modules is [{}]", ip);

        DataClusterConfig dataClusterConfig = new DataClusterConfig(ip,
            TemplateUtils.getCellValue(row.getCell(7)),
            TemplateUtils.getCellValue(row.getCell(8)));
        dataClusterConfigs.add(dataClusterConfig);
    }
}
