/*
 * Reads the storage IP segment sheet into a map from network platform type to the IP ranges
 * declared for it, and stores that map on FusionStorage. Each row after the "start" row names a
 * platform type, a begin IP, an end IP and a subnet prefix. Rows whose begin IP is neither valid
 * IPv4 nor IPv6 are skipped, and rows sharing a platform type are collected in sheet order.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.commonenum.StorageNetPlatformEnum;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.fsm.IpList;
import com.huawei.dm.tools.bean.fsm.IpSegment;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class IpSegmentParser {
    private static final Logger logger = LogManager.getLogger(IpSegmentParser.class);

    /**
     * Created lazily by the synchronized getInstance, so all callers share one parser with no
     * per-call state.
     */
    private static IpSegmentParser instance;

    private IpSegmentParser() {

    }

    /**
     * get ip segment parser instance.
     *
     * @return IpSegmentParser instance
     */
    public synchronized static IpSegmentParser getInstance() {
        if (instance == null) {
            instance = new IpSegmentParser();
        }
        return instance;
    }

    /**
     * Data rows run from start+1 through "end" inclusive, and the map built here replaces whatever
     * segment info fusionStorage held before.
     */
    public void parser(XSSFWorkbook xssfWorkbook, FusionStorage fusionStorage) {
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.STORAGE_IP_SEGMENT.getValue());
        TemplateUtils.checkLegal(sheetInfo.getNum());

        Map<String, List<IpList>> ipSegmentInfo = new HashMap<>();
        for (int i = sheetInfo.getNum().get("start") + 1; i <= sheetInfo.getNum().get("end"); i++) {
            Row row = sheetInfo.getSheet().getRow(i);

            // analyze network platform type. required
            String networkPlatformType = StorageNetPlatformEnum.getValueByKey(TemplateUtils.getCellValue(row.getCell(0)
            ).trim());

            // check begin ip validation
            String beginIp = TemplateUtils.getCellValue(row.getCell(1)).trim();
            if (!Utils.isValidIPV4(beginIp) && !Utils.isValidIPV6(beginIp)) {
                logger.warn("{} is invalid", beginIp);
                continue;
            }

            // Only the begin IP is validated before this call; the end IP and mask are stored as
            // read.
            parseSingleIpSegmentInfo(ipSegmentInfo, row, networkPlatformType);
        }
        logger.info("analyze ipSegment success: {}", ipSegmentInfo);
        fusionStorage.setIpSegmentInfo(ipSegmentInfo);
    }

    private void parseSingleIpSegmentInfo(Map<String, List<IpList>> ipSegmentInfo, Row row,
                                          String networkPlatformType) {

        // The begin IP is read again from column 1, the same cell the caller already validated.
        String beginIp = TemplateUtils.getCellValue(row.getCell(1)).trim();
        String endIp = TemplateUtils.getCellValue(row.getCell(2)).trim();
        String mask = TemplateUtils.getCellValue(row.getCell(3)).trim();

        // Double-brace initialization makes an anonymous subclass of IpSegment whose instance
        // initializer calls the setters; beginIp and endIp can be captured because they are
        // effectively final.
        IpSegment ipSegment = new IpSegment() {{
            setBeginIp(beginIp);
            setEndIp(endIp);
        }};

        IpList ipList = new IpList() {{
            setIpSegment(ipSegment);
            setSubnetPrefix(mask);
        }};

        // Grouping keeps row order: two rows of the same platform type give one key whose list
        // holds two entries, first row first.
        if (!ipSegmentInfo.containsKey(networkPlatformType)) {
            ipSegmentInfo.put(networkPlatformType, new ArrayList<>());
        }
        ipSegmentInfo.get(networkPlatformType).add(ipList);
    }
}
