/*
 * Builds the control cluster model from the control cluster sheet of a deployment workbook and
 * stores it on the FusionStorage bean. parse locates the sheet's row range, reads the cluster
 * name, then hands each candidate row to parseControlNodeInfo. Rows whose manager IP is valid
 * become ServerNode entries with a ZooKeeper disk type, plus an ESN or slot depending on that
 * type. An arbitration type is added only when exactly two nodes were accepted.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.huawei.dm.tools.bean.commonenum.ArbTypeEnum;
import com.huawei.dm.tools.bean.commonenum.DiskEnum;
import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.fsm.ControlCluster;
import com.huawei.dm.tools.bean.fsm.ServerNode;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ControlClusterInfoParser {
    private static final Logger logger = LogManager.getLogger(ControlClusterInfoParser.class);

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * parser; the parser keeps no per-parse state.
     */
    private static ControlClusterInfoParser instance;

    private ControlClusterInfoParser() {

    }

    /**
     * get control cluster parser instance
     *
     * @return parser instance
     */
    public synchronized static ControlClusterInfoParser getInstance() {
        if (instance == null) {
            instance = new ControlClusterInfoParser();
        }
        return instance;
    }

    /**
     * Row offsets are relative to the sheet's "start" index: the cluster name is the merged-region
     * value at start+5, column 0, and node rows run from start+4 through "end" inclusive.
     */
    public void parse(XSSFWorkbook xssfWorkbook, FusionStorage fusionStorage) {
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.CONTROL_CLUSTER_INFO.getValue());
        TemplateUtils.checkLegal(sheetInfo.getNum());
        // get control cluster name
        String controlClusterName = TemplateUtils.getMergedRegionValue(sheetInfo.getSheet(),
            sheetInfo.getNum().get("start") + 5,
            0);

        logger.info("Start analyze control cluster: {}", controlClusterName);
        ControlCluster controlCluster = new ControlCluster();
        controlCluster.setClusterName(controlClusterName);
        controlCluster.setServerList(new ArrayList<>());

        // Rows with an invalid manager IP add nothing, so the server list size counts only valid
        // node rows, not sheet rows.
        for (int i = sheetInfo.getNum().get("start") + 4; i <= sheetInfo.getNum().get("end"); i++) {
            parseControlNodeInfo(sheetInfo.getSheet(), controlCluster, i);
        }

        // set arbitration type when the cluster has two control nodes
        if (controlCluster.getServerList().size() == 2) {
            String arbType = ArbTypeEnum.getValueByName(TemplateUtils.getCellValue(sheetInfo.getSheet()
                .getRow(sheetInfo.getNum().get("start"))
                .getCell(1)));
            controlCluster.setArbType(arbType);
        }
        logger.info("control cluster is {}", controlCluster);
        fusionStorage.setControlCluster(controlCluster);
    }

    /**
     * Column layout per node row: 2 is the manager IP, 3 is the ZooKeeper disk type name, and 4
     * holds either the disk ESN or the slot number.
     */
    private void parseControlNodeInfo(Sheet sheet, ControlCluster controlCluster, int index) {
        Row row = sheet.getRow(index);
        String managerIp = TemplateUtils.getCellValue(row.getCell(2));

        // check storage manager ip validation
        if (!Utils.isValidIPV4(managerIp) && !Utils.isValidIPV6(managerIp)) {
            logger.info("{} is invalid", managerIp);
            return;
        }

        // The value returned by Utils.checkManagementIp, not the raw cell text, is what the node
        // stores.
        managerIp = Utils.checkManagementIp(managerIp);
        logger.info("Start add {} into control cluster", managerIp);
        ServerNode serverNode = new ServerNode();
        serverNode.setNodeMgrIp(managerIp);
        String zkDiskType = DiskEnum.getValueByName(TemplateUtils.getCellValue(row.getCell(3)));
        serverNode.setZkType(zkDiskType);

        setDiskInfoByDiskType(row, serverNode, zkDiskType);

        controlCluster.getServerList().add(serverNode);
    }

    /**
     * Column 4 is read one of three ways: as text for ESN-based disk types, not at all for the SYS
     * type, and as an integer slot for every other type.
     */
    private void setDiskInfoByDiskType(Row row, ServerNode serverNode, String zkDiskType) {
        if (diskUseEsn(zkDiskType)) {
            Cell esnCell = row.getCell(4);
            if (esnCell != null) {
                // Forcing the cell to STRING makes an ESN typed as digits come back as its text
                // rather than a numeric value; the null check skips this for an empty cell.
                esnCell.setCellType(CellType.STRING);
            }
            String esn = TemplateUtils.getCellValue(esnCell);
            serverNode.setZkDiskEsn(esn);
        } else if (zkDiskType.equalsIgnoreCase(DiskEnum.SYS.getValue())) {
            logger.info("use sys_disk as zk, no need to set slot or esn");
        } else {
            // set zk disk slot
            String slot = TemplateUtils.getCellValue(row.getCell(4));
            // Integer.parseInt turns text such as "3" into slot 3; blank or non-numeric text
            // throws NumberFormatException, which propagates out of parse.
            serverNode.setZkDiskSlot(Integer.parseInt(slot));
        }
    }

    /**
     * Matching ignores case and compares against the values of DiskEnum.SSD_CARD_NVME_EN and
     * DiskEnum.M2_SSD.
     */
    private boolean diskUseEsn(String zkDiskType) {
        return zkDiskType.equalsIgnoreCase(DiskEnum.SSD_CARD_NVME_EN.getValue()) || zkDiskType.equalsIgnoreCase(
            DiskEnum.M2_SSD.getValue());
    }
}
