/*
 * Reads the iSCSI network sheet of the template row by row and records, for each BMC address, the
 * iSCSI ports found on that row in the cluster object returned by TemplateUtils.getFusionStorage.
 * parse visits every row index. parseIscsiInfo filters rows by the BMC address in the first
 * column. getRowIscsiPorts builds one port entry for each valid address among four fixed column
 * slots. Rows with no valid port address add nothing.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.deploymanager.TemplateParserInfo;
import com.huawei.dm.tools.bean.fsm.IscsiPortDto;
import com.huawei.dm.tools.rest.service.template.TemplateParseHandler;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;
import com.huawei.dm.tools.utils.DataConfigUtil;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * iscsi网络信息解析器
 */
public class IscsiParser extends TemplateParseHandler {
    private static final Logger logger = LogManager.getLogger(IscsiParser.class);

    /**
     * 解析iscsi网络信息
     *
     * @param templateParserInfo 模板解析信息
     */
    @Override
    public void parse(TemplateParserInfo templateParserInfo) {
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(templateParserInfo, SheetEnum.ISCSI_NETWORK_INFO.getValue());
        FusionStorage fusionStorage = TemplateUtils.getFusionStorage();
        // Loops up to the last row index, so rows after gaps in the sheet are visited too.
        for (int i = 0; i <= sheetInfo.getSheet().getLastRowNum(); i++) {
            parseIscsiInfo(sheetInfo.getSheet(), fusionStorage, i);
        }
    }

    /**
     * Blank rows are skipped silently, and so are rows whose first cell fails Utils.checkIp, so
     * header and title rows drop out here.
     */
    private void parseIscsiInfo(Sheet sheet, FusionStorage fusionStorage, int index) {
        Row row = sheet.getRow(index);
        if (row == null) {
            return;
        }
        String bmcIp = TemplateUtils.getCellValue(row.getCell(0));
        if (!Utils.checkIp(bmcIp)) {
            return;
        }
        List<IscsiPortDto> list = getRowIscsiPorts(row, fusionStorage, bmcIp);
        // An entry is stored only when at least one port slot held a valid address.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        logger.info("{} = {}", bmcIp, list);
        fusionStorage.getIscsiInfo().put(bmcIp, list);
    }

    private List<IscsiPortDto> getRowIscsiPorts(Row row, FusionStorage fusionStorage, String bmcIp) {
        List<IscsiPortDto> list = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Port slots sit five columns apart, so i = 0..3 gives columns 4, 9, 14 and 19. A slot
            // with an empty or invalid address is skipped without affecting the others.
            int cell = 4 + i * 5;
            if (!Utils.checkIp(TemplateUtils.getCellValue(row.getCell(cell)))) {
                continue;
            }
            IscsiPortDto iscsiPortDto = new IscsiPortDto();
            // Every entry gets the same port number from the global configuration. Only the
            // address differs between slots.
            iscsiPortDto.setIscsiPort(String.valueOf(DataConfigUtil.getInstance().getIscsiPort()));
            iscsiPortDto.setIscsiIp(TemplateUtils.getCellValue(row.getCell(cell)));
            List<String> nodeIps = new ArrayList<>();
            // The node is identified by the management address that the cluster object maps to
            // this row's BMC address, so the result depends on that mapping as it stands when this
            // runs.
            nodeIps.add(fusionStorage.getManagerIpByBmcIp(bmcIp));
            iscsiPortDto.setNodeMgrIps(nodeIps);
            list.add(iscsiPortDto);
        }
        return list;
    }
}
