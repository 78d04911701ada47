/*
 * Reads the NTP service sheet from a workbook file and turns the valid server addresses in it into
 * one configuration object. A lazily created singleton exposes parseNTPConfig. That method opens
 * the workbook, finds the data row range, collects the addresses in column 1 into a list and joins
 * them with commas.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.oamu.NTPConfig;
import com.huawei.dm.tools.exception.CustomException;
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

/**
 * NTP 时钟网络信息解析器
 */
public class NtpParser {
    private static final Logger logger = LogManager.getLogger(NtpParser.class);

    /**
     * Created on the first call of the synchronized getInstance and reused afterwards. The parser
     * keeps no per-call state in fields, so reuse carries no data between calls.
     */
    private static NtpParser instance;

    private NtpParser() {
    }

    /**
     * 获取单例对象
     *
     * @return NtpParser对象
     */
    public static synchronized NtpParser getInstance() {
        if (instance == null) {
            instance = new NtpParser();
        }
        return instance;
    }

    /**
     * 解析ntp时钟网络信息
     *
     * @param excelSrc 文件名
     * @return NTPConfig对象
     */
    public NTPConfig parseNTPConfig(String excelSrc) throws CustomException {
        NTPConfig ntpConfig = new NTPConfig();
        ntpConfig.setTimeZone("Asia/Beijing");
        XSSFWorkbook xssfWorkbook = TemplateUtils.readXssWorkBook(excelSrc);
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.NTP_SERVICE_CONFIG.getValue());
        // The map's "start" and "end" keys bound the data rows, and the loop below treats end as
        // exclusive. checkLegal is called on the map before those keys are read.
        Map<String, Integer> num = TemplateUtils.parseSheetByType(sheetInfo.getSheet(), sheetInfo.getFsSheet());
        TemplateUtils.checkLegal(num);
        List<String> ipList = new ArrayList<>();
        for (int i = num.get("start"); i < num.get("end"); i++) {
            parseNtpInfo(sheetInfo.getSheet(), ipList, i);
        }
        String ipString = String.join(",", ipList);
        logger.info("NTP ip list is {}", ipString);
        ntpConfig.setIp(ipString);
        return ntpConfig;
    }

    private void parseNtpInfo(Sheet sheet, List<String> ipList, int index) {
        Row row = sheet.getRow(index);
        String ip = TemplateUtils.getCellValue(row.getCell(1));
        // An invalid address is logged and dropped, so one bad row does not abort the whole parse.
        if (!Utils.checkIp(ip)) {
            logger.warn("invalid NTP ip: {}", ip);
            return;
        }
        ipList.add(ip);
    }
}
