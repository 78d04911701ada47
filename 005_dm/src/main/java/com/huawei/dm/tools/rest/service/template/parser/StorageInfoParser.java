/*
 * Reads the storage node sheet of the template and fills the cluster object named in the request
 * with one node for each row that carries a valid management address in column 24. For each such
 * row, setInfo takes a node object and copies hardware, credential and pool data into it from
 * fixed columns. It also records the BMC-to-management address pair, registers the BMC credentials
 * in the application-wide list and picks the authentication mode. Finally it stores the node with
 * a role that depends on whether it matches one of the two manager node addresses and on whether
 * deployment is combined. After all rows, the cluster's storage address list is rebuilt from the
 * stored nodes.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.deploymanager.BlockNodeInfo;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.deploymanager.TemplateParserInfo;
import com.huawei.dm.tools.bean.fsm.BmcServer;
import com.huawei.dm.tools.bean.fsm.ServerList;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.service.template.TemplateConstants;
import com.huawei.dm.tools.rest.service.template.TemplateParseHandler;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 存储节点详细信息解析器
 */
public class StorageInfoParser extends TemplateParseHandler {
    private static final Logger logger = LogManager.getLogger(StorageInfoParser.class);

    /**
     * 解析存储节点信息
     *
     * @param templateParserInfo 模板解析信息
     */
    @Override
    public void parse(TemplateParserInfo templateParserInfo) {
        XSSFWorkbook xssfWorkbook = templateParserInfo.getXssfWorkbook();
        String excelSrc = templateParserInfo.getExcelSrc();
        // A workbook already opened in the request is reused. The file at excelSrc is read only
        // when none is present.
        if (xssfWorkbook == null) {
            xssfWorkbook = TemplateUtils.readXssWorkBook(excelSrc);
        }

        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.STORAGE_NODE_INFO.getValue());
        // The row range in num is only checked here. The loop below still walks every row up to
        // the last one and relies on the column 24 address filter instead.
        Map<String, Integer> num = sheetInfo.getNum();
        TemplateUtils.checkLegal(num);

        FusionStorage fusionStorage = TemplateUtils.getFusionStorageByClusterName(templateParserInfo.getClusterName());
        logger.info("start parseTemplateParseStorageNodeInfo, total rows is {}",
            sheetInfo.getSheet().getPhysicalNumberOfRows());
        // 存储节点的BMC信息从LLD Excel表中取，先将原来的bmcList清理之后再重新设置
        ApplicationContext.getBmcServerList().clear();
        // format ip and check if illegal
        for (int i = 0; i <= sheetInfo.getSheet().getLastRowNum(); i++) {
            // Blank rows and rows without a usable management address are skipped, so title and
            // header rows never reach setInfo.
            Optional<String> optional = getManagerIp(i, sheetInfo.getSheet().getRow(i));
            if (!optional.isPresent()) {
                continue;
            }

            String managerIp = optional.get();
            setInfo(sheetInfo.getSheet(), fusionStorage, i, managerIp);
        }
        // 设置存储节点IP列表
        fusionStorage.setStorageIps(fusionStorage.getClusterStorageNodeInfo()
            .values()
            .stream()
            .map(BlockNodeInfo::getManagementInternalIp)
            .collect(Collectors.toList()));
        logger.info("parseTemplateParseStorageNodeInfo: {}", fusionStorage);
    }

    /**
     * Step order matters here. setBaseNodeInfo writes the management address that
     * setBaseStoragePoolInfo copies into the pool entry. setAuthMode runs before
     * setBaseInfoIntoMem because setCombineNode may then override the mode.
     */
    private void setInfo(Sheet sheet, FusionStorage fusionStorage, int index, String managerIp) {
        boolean isManagerNode = checkIfIsManagerNode(fusionStorage, managerIp);
        BlockNodeInfo blockNodeInfo = getBlockNodeInfo(fusionStorage, managerIp, isManagerNode);
        setBaseNodeInfo(sheet, index, managerIp, blockNodeInfo);
        setBmcIpOmIpMap(fusionStorage, sheet, index);
        setBaseStoragePoolInfo(sheet, index, blockNodeInfo);
        setAuthMode(fusionStorage, blockNodeInfo);
        setBaseInfoIntoMem(fusionStorage, managerIp, isManagerNode, blockNodeInfo);
    }

    /**
     * 设置认证模式
     *
     * @param fusionStorage 集群
     * @param blockNodeInfo 节点
     */
    private void setAuthMode(FusionStorage fusionStorage, BlockNodeInfo blockNodeInfo) {
        if (fusionStorage.isProductionPreinstall()) {
            blockNodeInfo.setAuthenticationMode("production_preinstall");
        } else {
            blockNodeInfo.setAuthenticationMode("password");
        }
    }

    /**
     * A node counts as a manager node when its address matches the first node address, or matches
     * the second one when that is set. The comparison goes through Utils.checkManagementIpSame
     * rather than equals.
     */
    private boolean checkIfIsManagerNode(FusionStorage fusionStorage, String managerIp) {
        return Utils.checkManagementIpSame(managerIp, fusionStorage.getFirstNodeIp()) ||
            (StringUtils.isNotEmpty(fusionStorage.getSecondNodeIp()) && Utils.checkManagementIpSame(managerIp,
                fusionStorage.getSecondNodeIp()));
    }

    private void setBaseInfoIntoMem(FusionStorage fusionStorage, String managerIp, boolean isManagerNode,
        BlockNodeInfo blockNodeInfo) {
        // There are three cases. A manager node without combined deploy is not stored as a storage
        // node. A manager node with combined deploy is stored with both roles. Any other node is
        // stored with the storage role only.
        if (isManagerNodeAndNotCombineDeploy(fusionStorage, isManagerNode)) {
            // 管理节点且非融合部署，无需处理
            logger.warn("manager node is not combine deploy {}", blockNodeInfo.getManagementInternalIp());
        } else if (isManagerNodeAndCombineDeploy(fusionStorage, isManagerNode)) {
            // 管理节点且融合部署，需要将角色设置为管理+存储
            logger.warn("manager node is combine deploy {}", fusionStorage.isCombineDeploy());
            setCombineNode(fusionStorage, managerIp, blockNodeInfo);
        } else {
            setPureStorageNode(fusionStorage, managerIp, blockNodeInfo);
        }
    }

    private boolean isManagerNodeAndCombineDeploy(FusionStorage fusionStorage, boolean isManagerNode) {
        return isManagerNode && fusionStorage.isCombineDeploy();
    }

    private boolean isManagerNodeAndNotCombineDeploy(FusionStorage fusionStorage, boolean isManagerNode) {
        return isManagerNode && !fusionStorage.isCombineDeploy();
    }

    private void setPureStorageNode(FusionStorage fusionStorage, String managerIp, BlockNodeInfo blockNodeInfo) {
        // Plain nodes get a fresh object from getBlockNodeInfo, so each row yields its own entry,
        // keyed by the management address.
        blockNodeInfo.setRole(Collections.singletonList("storage"));
        fusionStorage.setClusterStorageNodeInfo(managerIp, blockNodeInfo);
    }

    private void setCombineNode(FusionStorage fusionStorage, String managerIp, BlockNodeInfo blockNodeInfo) {
        blockNodeInfo.setRole(new ArrayList<String>() {
            {
                add("storage");
                add("management");
            }
        });
        // Reinstalling manager nodes forces password authentication even on a
        // production-preinstalled cluster, which overrides what setAuthMode chose.
        if (fusionStorage.isReInstallManagerNodes()) {
            blockNodeInfo.setAuthenticationMode("password");
        }
        fusionStorage.setClusterStorageNodeInfo(managerIp, blockNodeInfo);
    }

    private void setBmcIpOmIpMap(FusionStorage fusionStorage, Sheet sheet, int index) {
        // The BMC address comes from column 18. The management address comes from column 24 and
        // goes through Utils.checkManagementIp as in getManagerIp, so it matches the node's stored
        // address.
        String bmcIp = TemplateUtils.getCellValue(sheet.getRow(index).getCell(18));
        String managerIp = Utils.checkManagementIp(TemplateUtils.getCellValue(sheet.getRow(index).getCell(24)));
        fusionStorage.addBmcOmIpMap(bmcIp, managerIp);
    }

    private Optional<String> getManagerIp(int index, Row row) {
        if (row == null) {
            logger.warn("blank row: {}", index);
            return Optional.empty();
        }

        String managerIp = TemplateUtils.getCellValue(row.getCell(24));
        // Both IPv4 and IPv6 are accepted. The Utils.checkManagementIp form of the address is
        // returned, and every later step and map key uses that form.
        if (!Utils.isValidIPV4(managerIp) && !Utils.isValidIPV6(managerIp)) {
            logger.warn("invalid ip: {}", managerIp);
            return Optional.empty();
        }

        return Optional.of(Utils.checkManagementIp(managerIp));
    }

    private void setBaseNodeInfo(Sheet sheet, int index, String managerIp, BlockNodeInfo blockNodeInfo) {
        blockNodeInfo.setManagementInternalIp(managerIp);
        // Columns used here are 0 model, 2 cabinet, 3 chassis and subrack, 4 slot, 5 name and 6
        // serial number.
        blockNodeInfo.setModel(TemplateUtils.getCellValue(sheet.getRow(index).getCell(0)));
        blockNodeInfo.setCabinet(TemplateUtils.getCellValue(sheet.getRow(index).getCell(2)));
        blockNodeInfo.setChassis(TemplateUtils.getCellValue(sheet.getRow(index).getCell(3)));
        blockNodeInfo.setSubrack(TemplateUtils.getCellValue(sheet.getRow(index).getCell(3)));
        blockNodeInfo.setSlotNumber(TemplateUtils.getCellValue(sheet.getRow(index).getCell(4)));
        blockNodeInfo.setName(TemplateUtils.getCellValue(sheet.getRow(index).getCell(5)));
        blockNodeInfo.setSerialNumber(TemplateUtils.getCellValue(sheet.getRow(index).getCell(6)));
        // The BMC credentials go to the application-wide list, not into the node. rebuildSn runs
        // after this because it needs the model, serial number and slot set above.
        setBmcInfo(sheet, index, managerIp);
        rebuildSn(blockNodeInfo);
        setPasswordInfo(sheet, index, blockNodeInfo);
    }

    /**
     * 9950 9550机型拼接serialnumber和slotnumber
     *
     * @param node node
     */
    private void rebuildSn(BlockNodeInfo node) {
        // The slot is appended to the serial number only when the model contains one of the two
        // numbers and a serial number exists, e.g. serial "ABC" with slot "3" becomes "ABC3".
        if (StringUtils.isNotEmpty(node.getModel())
            && (node.getModel().contains("9950") || node.getModel().contains("9550"))
            && StringUtils.isNotEmpty(node.getSerialNumber())) {
            node.setSerialNumber(node.getSerialNumber() + node.getSlotNumber());
        }
    }

    private void setBaseStoragePoolInfo(Sheet sheet, int index, BlockNodeInfo blockNodeInfo) {
        ServerList serverList = new ServerList();
        String belongStoragePoolName = TemplateUtils.getCellValue(sheet.getRow(index).getCell(7));
        String belongDiskPoolName = TemplateUtils.getCellValue(sheet.getRow(index).getCell(8));
        // The pool name is set only when both columns 7 and 8 are filled, e.g. "pool1" and "disk1"
        // give "pool1_disk1". Otherwise it stays unset.
        if (StringUtils.isNotEmpty(belongStoragePoolName) && StringUtils.isNotEmpty(belongDiskPoolName)) {
            serverList.setPoolName(belongStoragePoolName + "_" + belongDiskPoolName);
        }
        serverList.setNodeMgrIp(blockNodeInfo.getManagementInternalIp());
        blockNodeInfo.setServerPoolInfo(serverList);
    }

    private void setBmcInfo(Sheet sheet, int index, String managerIp) {
        if (StringUtils.isEmpty(managerIp)) {
            return;
        }

        // A node reaches the BMC list only with a user name from column 14 and a password from
        // column 16, or from column 15 when 16 is empty. A missing value skips the node quietly,
        // but a present invalid value throws.
        String bmcUserName = TemplateUtils.getCellValue(sheet.getRow(index).getCell(14));
        if (StringUtils.isEmpty(bmcUserName)) {
            return;
        }
        checkBmcUserName(bmcUserName);

        String bmcPassword = TemplateUtils.getCellValue(sheet.getRow(index).getCell(16));
        if (StringUtils.isEmpty(bmcPassword)) {
            bmcPassword = TemplateUtils.getCellValue(sheet.getRow(index).getCell(15));
        }
        if (StringUtils.isEmpty(bmcPassword)) {
            return;
        }
        checkBmcPassword(bmcPassword);

        // The list was cleared at the start of parse, so entries from an earlier parse do not
        // remain.
        ApplicationContext.getBmcServerList().add(new BmcServer(managerIp, bmcUserName, bmcPassword));
    }

    /**
     * 检查BMC用户名的合法性
     *
     * @param username BMC用户名
     */
    private void checkBmcUserName(String username) {
        // A user name longer than 16 characters, or one containing any entry of
        // TemplateConstants.SPECIAL_CHARS, aborts the whole parse with a CustomException.
        if (StringUtils.isEmpty(username) || username.length() > 16) {
            logger.error("Length of BMC username is illegal, the max length is [{}].", 16);
            throw new CustomException(48322127L);
        }
        for (String specialChar : TemplateConstants.SPECIAL_CHARS) {
            if (username.contains(specialChar)) {
                logger.error("BMC username from STORAGE_NODE_INFO of LLD template is illegal.");
                throw new CustomException(48322127L);
            }
        }
    }

    private void checkBmcPassword(String password) {
        // matches checks the whole string, so the password must be 8 to 20 characters drawn only
        // from letters, digits, space and the listed punctuation.
        if (StringUtils.isEmpty(password) || !password.matches(
            "[a-zA-Z0-9" + "`~!@#$%^&*()" + "_=+" + "\\\\" + "|" + "\\[" + "{" + "}" + "\\]" + ";" + ":" + "'"
                + "\"," + "<" + ".>/? " + "\\-]{8,20}")) {
            logger.error("BMC new password from STORAGE_NODE_INFO of LLD template is illegal.");
            throw new CustomException(48322127L);
        }
    }

    private void setPasswordInfo(Sheet sheet, int index, BlockNodeInfo blockNodeInfo) {
        // Column 9 holds the user name, columns 10 and 11 the password, and columns 12 and 13 the
        // root password. In each pair the second column wins when it is filled.
        blockNodeInfo.setUserName(TemplateUtils.getCellValue(sheet.getRow(index).getCell(9)));
        blockNodeInfo.setPassword(StringUtils.isEmpty(TemplateUtils.getCellValue(sheet.getRow(index).getCell(11)))
            ? TemplateUtils.getCellValue(sheet.getRow(index).getCell(10))
            : TemplateUtils.getCellValue(sheet.getRow(index).getCell(11)));
        blockNodeInfo.setRootPassword(StringUtils.isEmpty(TemplateUtils.getCellValue(sheet.getRow(index).getCell(13)))
            ? TemplateUtils.getCellValue(sheet.getRow(index).getCell(12))
            : TemplateUtils.getCellValue(sheet.getRow(index).getCell(13)));
        // 用户名为root且密码为空时，使用root密码
        if (StringUtils.isEmpty(blockNodeInfo.getPassword()) && "root".equals(blockNodeInfo.getUserName())) {
            blockNodeInfo.setPassword(blockNodeInfo.getRootPassword());
        }
    }

    private BlockNodeInfo getBlockNodeInfo(FusionStorage fusionStorage, String managerIp, boolean isManagerNode) {
        // Manager nodes reuse the cluster's first or second manager node object, so the row's
        // values are written into those shared objects even when setBaseInfoIntoMem does not store
        // them. The second object is used whenever the first address does not match.
        if (isManagerNode) {
            return Utils.checkManagementIpSame(managerIp, fusionStorage.getFirstNodeIp())
                ? fusionStorage.getFirstManagerNode()
                : fusionStorage.getSecondManagerNode();
        } else {
            return new BlockNodeInfo();
        }
    }
}
