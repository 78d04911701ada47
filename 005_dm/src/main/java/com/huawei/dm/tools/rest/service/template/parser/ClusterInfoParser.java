/*
 * Reads the cluster-information sheet of an uploaded Excel workbook into one cluster bean, wraps
 * the bean in a Template added to the shared ApplicationContext list, and saves the bean as JSON.
 * parse reads the cluster name, then fills the bean from fixed row offsets below the sheet's start
 * row, from the manager-node sheet, and from storage-node rows found by BMC IP.
 * ControlClusterInfoParser and IpSegmentParser then add to the same bean. Flags kept in an earlier
 * JSON file are merged in before the bean is written back to that file. A failed check throws
 * CustomException and stops the whole parse.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.alibaba.fastjson.JSON;
import com.huawei.dm.tools.Constants;
import com.huawei.dm.tools.bean.commonenum.DeployScenesEnum;
import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.deploymanager.BlockNodeInfo;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.deploymanager.StorageNetwork;
import com.huawei.dm.tools.bean.deploymanager.Template;
import com.huawei.dm.tools.bean.deploymanager.TemplateParserInfo;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.service.template.TemplateParseHandler;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;
import com.huawei.dm.tools.utils.DeployFileUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Each call to parse builds a new cluster bean and a new Template, so parsing two workbooks adds
 * two Templates to the shared ApplicationContext list.
 */
public class ClusterInfoParser extends TemplateParseHandler {
    private static final Logger logger = LogManager.getLogger(ClusterInfoParser.class);

    @Override
    public void parse(TemplateParserInfo templateParserInfo) {
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(templateParserInfo, SheetEnum.CLUSTER_INFO.getValue());
        logger.info("parseClusterInfo num is {}", sheetInfo.getNum());
        TemplateUtils.checkLegal(sheetInfo.getNum());

        Template template = initTemplate(templateParserInfo);
        // The start index is the title row, and every cell this class reads from the cluster sheet
        // is column 1 of a row at a fixed offset from it. For example, the cluster name is at
        // offset 0, the service float IP at 1, the password at 3 and the dual-stack flag at 10.
        int titleRow = sheetInfo.getNum().get("start");

        FusionStorage fusionStorage = new FusionStorage();
        // 存分布式存储集群名称到对象fusionStorage
        String clusterName = TemplateUtils.getCellValue(sheetInfo.getSheet().getRow(titleRow).getCell(1));
        fusionStorage.setClusterName(clusterName);

        // Base info is parsed first because the manager-node, HA and dual-stack steps depend on
        // the float IP and isolation flag it sets. The control-cluster and IP-segment parsers then
        // add to the same bean from the whole workbook.
        parseBaseClusterInfo(templateParserInfo.getXssfWorkbook(), sheetInfo.getSheet(), fusionStorage, titleRow);
        ControlClusterInfoParser.getInstance().parse(templateParserInfo.getXssfWorkbook(), fusionStorage);
        IpSegmentParser.getInstance().parser(templateParserInfo.getXssfWorkbook(), fusionStorage);

        // Reload runs after all sheet parsing so saved flags are merged into the freshly parsed
        // bean. Persist runs last so the file holds the merged result, which the next parse reads
        // again.
        parseProductionPreinstall(templateParserInfo, fusionStorage);
        reloadContentFromFile(fusionStorage);
        persistenceInfo(fusionStorage);

        // Registers the finished Template in the shared ApplicationContext list and records the
        // cluster name on the parser info that was passed in.
        template.addFusionStorages(fusionStorage);
        ApplicationContext.getTemplate().add(template);
        templateParserInfo.setClusterName(clusterName);
    }

    private Template initTemplate(TemplateParserInfo templateParserInfo) {
        Template template = new Template();
        template.setPath(templateParserInfo.getExcelSrc());
        template.setName(templateParserInfo.getFileName());
        return template;
    }

    /**
     * Only two things are taken from the saved JSON. A true reinstall flag is set on the bean, but
     * a false in the file never clears it. Authentication entries are added to the bean's set. An
     * empty file, or a body that parses to null, leaves the bean exactly as read from the
     * workbook.
     */
    private void reloadContentFromFile(FusionStorage fusionStorage) {
        // 从操作json文件中获取操作内容
        String content = DeployFileUtils.readJsonFile(ApplicationContext.getFusionstorageSerializePath());
        if (StringUtils.isEmpty(content)) {
            return;
        }
        // 通过json反序列化出fusionStorageFromJson对象
        FusionStorage fusionStorageFromJson = JSON.parseObject(content, FusionStorage.class);
        if (fusionStorageFromJson == null) {
            return;
        }
        if (fusionStorageFromJson.isReInstallManagerNodes()) {
            fusionStorage.setReInstallManagerNodes(true);
            logger.info("restore reinstall management node status from json");
        }
        if (!CollectionUtils.isEmpty(fusionStorageFromJson.getAuthenticationSet())) {
            fusionStorage.getAuthenticationSet().addAll(fusionStorageFromJson.getAuthenticationSet());
            logger.info("restore authentication mode from json, nodes's ips are [{}]",
                fusionStorageFromJson.getAuthenticationSet());
        }
    }

    // 把集群内容保存到json文件
    private void persistenceInfo(FusionStorage fusionStorage) {
        // Writes the whole bean as fastjson text to the same path that reloadContentFromFile
        // reads, so what is saved here feeds the next parse.
        DeployFileUtils.storageToFile(JSON.toJSONString(fusionStorage),
            ApplicationContext.getFusionstorageSerializePath());
    }

    private void parseProductionPreinstall(TemplateParserInfo templateParserInfo, FusionStorage fusionStorage) {
        // The preinstall flag comes from the parser info, not from the sheet. When it is set, it
        // also forces the authentication mode string, and the JSON merge that follows does not
        // touch that mode.
        fusionStorage.setProductionPreinstall(templateParserInfo.isPreinstall());
        if (fusionStorage.isProductionPreinstall()) {
            fusionStorage.setAuthenticationMode("production_preinstall");
        }
    }

    /**
     * Order matters here. parseFloatIpInfo must run first because manager-node parsing reads the
     * isolation flag and float IP it sets, and the dual-stack step compares the secondary IP with
     * that float IP. parseProductSeries must also come before parseServiceType, which branches on
     * the series.
     */
    private void parseBaseClusterInfo(XSSFWorkbook xssfWorkbook, Sheet sheet, FusionStorage fusionStorage,
        int titleRow) {
        parseFloatIpInfo(sheet, fusionStorage, titleRow);
        parseAccountInfo(sheet, fusionStorage, titleRow);
        parseManagerNodeCombineDeployInfo(sheet, fusionStorage, titleRow);
        parseManagerNodeInfo(xssfWorkbook, fusionStorage);
        parseProductSeries(sheet, fusionStorage, titleRow);
        parseServiceType(sheet, fusionStorage, titleRow);
        parseDuplicationCompressInfo(sheet, fusionStorage, titleRow);
        parseDualStackInfo(xssfWorkbook, sheet, fusionStorage, titleRow);
    }

    private void parseDuplicationCompressInfo(Sheet sheet, FusionStorage fusionStorage, int titleRow) {
        // Offset 9. Only a cell reading Y or y enables dedupe and compression; a blank cell or any
        // other text gives false.
        fusionStorage.setUseDedupeCompress(
            "Y".equalsIgnoreCase(TemplateUtils.getCellValue(sheet.getRow(titleRow + 9).getCell(1))));
    }

    private void parseAccountInfo(Sheet sheet, FusionStorage fusionStorage, int titleRow) {
        // 默认登录账号
        fusionStorage.setDeviceLoginName("admin");
        // The password is at offset 3 and must pass isLoginPwdLegal, or CustomException aborts the
        // parse. The newTemplate flag is set only after that check passes.
        String loginPwd = TemplateUtils.getCellValue(sheet.getRow(titleRow + 3).getCell(1));
        if (!com.huawei.dm.tools.utils.StringUtils.isLoginPwdLegal(loginPwd)) {
            logger.error("lld user authentication verify failed");
            throw new CustomException(48322058L);
        }
        fusionStorage.setDeviceLoginPwd(loginPwd);
        fusionStorage.setNewTemplate(true);
    }

    private void parseManagerNodeCombineDeployInfo(Sheet sheet, FusionStorage fusionStorage, int titleRow) {
        // Offset 6, using the same Y-only rule as the other yes/no cells.
        boolean isCombineDeploy = "Y"
            .equalsIgnoreCase(TemplateUtils.getCellValue(sheet.getRow(titleRow + 6).getCell(1)));
        fusionStorage.setCombineDeploy(isCombineDeploy);
        logger.info("isCombineDeploy is {}", isCombineDeploy);
    }

    private void parseProductSeries(Sheet sheet, FusionStorage fusionStorage, int titleRow) {
        // Offset 7 holds the series display name, and getValueByName maps it to the stored value.
        // parseServiceType later compares against this mapped value, not the raw cell text.
        String productSeries = TemplateUtils.getCellValue(sheet.getRow(titleRow + 7).getCell(1));
        // 根据产品名称找到对应值
        productSeries = Constants.ProductSeriesEnum.getValueByName(productSeries);
        fusionStorage.setProductSeries(productSeries);
        logger.info("productSeries is {}", productSeries);
    }

    private void parseDualStackInfo(XSSFWorkbook xssfWorkbook, Sheet sheet, FusionStorage fusionStorage, int titleRow) {
        // 获取IPv4/IPv6双栈信息
        boolean isDualStack = "Y".equalsIgnoreCase(TemplateUtils.getCellValue(sheet.getRow(titleRow + 10)
            .getCell(1)));
        fusionStorage.setDualStack(isDualStack);
        logger.info("IPv4/IPv6 Dual-Stack is {}", isDualStack);
        if (isDualStack) {
            parseSecondaryManagerIpInfo(xssfWorkbook, fusionStorage);
        }
    }

    private void parseFloatIpInfo(Sheet sheet, FusionStorage fusionStorage, int titleRow) {
        // 从对象sheet中获取分布式存储集群业务浮动IP 和 存储集群业务内网IP
        String serviceFloatIp = TemplateUtils.getCellValue(sheet.getRow(titleRow + 1).getCell(1));
        fusionStorage.setFloatIp(serviceFloatIp);
        // 获取管理面网络是否隔离
        boolean isManagerPlaneIsolation = "Y"
            .equalsIgnoreCase(TemplateUtils.getCellValue(sheet.getRow(titleRow + 5).getCell(1)));
        logger.info("isManagerPlaneIsolation {}", isManagerPlaneIsolation);
        fusionStorage.setManagerPlaneIsolation(isManagerPlaneIsolation);
        String innerNetFloatIp = serviceFloatIp;
        // 如果管理面隔离，则从表中读取内网浮动IP，否则与业务浮动IP相同
        if (isManagerPlaneIsolation) {
            innerNetFloatIp = TemplateUtils.getCellValue(sheet.getRow(titleRow + 2).getCell(1));
        }
        fusionStorage.setServiceFloatIp(innerNetFloatIp);
    }

    private void parseServiceType(Sheet sheet, FusionStorage fusionStorage, int titleRow) {
        // PACIFIC系列时，从表中解析业务场景
        String solutionScenes = DeployScenesEnum.GENERIC.getValue();
        // Any other series keeps the generic scene and never reads offset 8. For the matching
        // series, the trimmed cell must map to a known scene name; an empty mapping result throws.
        if (Constants.ProductSeriesEnum.PACIFIC.getValue().equals(fusionStorage.getProductSeries())) {
            solutionScenes = TemplateUtils.getCellValue(sheet.getRow(titleRow + 8).getCell(1)).trim();
            solutionScenes = DeployScenesEnum.getValueByName(solutionScenes);
            logger.info("service type is {}", solutionScenes);
            if (StringUtils.isEmpty(solutionScenes)) {
                logger.error("service type cannot be parse.");
                throw new CustomException(48322127L);
            }
        }
        fusionStorage.setDeployScene(solutionScenes);
    }

    /**
     * Reads the manager-node sheet from its own start row: the first node is at offset 2 and the
     * second at offset 3. It relies on the isolation flag and float IP already being on the bean.
     */
    private void parseManagerNodeInfo(XSSFWorkbook xssfWorkbook, FusionStorage fusionStorage) {
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.MANAGER_NODE_INFO.getValue());
        TemplateUtils.checkLegal(sheetInfo.getNum());
        int titleRow = sheetInfo.getNum().get("start");

        // 添加第一台管理节点
        addManagerNode(xssfWorkbook, fusionStorage, titleRow, sheetInfo.getSheet(), true);

        // 添加第二台管理节点
        String firstManagerIp = fusionStorage.getFirstNodeIp();
        if (fusionStorage.isManagerPlaneIsolation()) {
            // 管理网隔离时需要获取管理外网地址
            firstManagerIp = fusionStorage.getFirstManagerNode().getManagementExternalIp();
        }
        // If Utils.checkManagementIpSame reports the float IP and the first manager's address as
        // the same, there is only one manager. In that case HA mode becomes single and offset 3 is
        // never read. Otherwise the second node is parsed and HA mode is left as the bean already
        // holds it.
        if (Utils.checkManagementIpSame(fusionStorage.getFloatIp(), firstManagerIp)) {
            fusionStorage.setHaMode("single");
            logger.info("No second management node,ha mode is {}", fusionStorage.getHaMode());
        } else {
            addManagerNode(xssfWorkbook, fusionStorage, titleRow, sheetInfo.getSheet(), false);
        }
    }

    private void addManagerNode(XSSFWorkbook xssfWorkbook, FusionStorage fusionStorage, int titleRow, Sheet sheet,
        boolean isFirstNode) {
        // An offset of 2 or 3 picks the node's row. Column 1 of that row is the BMC IP used to
        // find the storage-node row, and column 24 of the storage-node row gives the internal
        // management IP. The external IP in column 5 is read and validated only under isolation.
        int offset = isFirstNode ? 2 : 3;
        String bmcIp = TemplateUtils.getCellValue(sheet.getRow(titleRow + offset).getCell(1));
        Row row = getRowByBmc(xssfWorkbook, bmcIp);
        String ip = Utils.checkManagementIp(getManagementIp(row));
        BlockNodeInfo blockNodeInfo = new BlockNodeInfo();
        blockNodeInfo.setRole(Collections.singletonList("management"));
        if (fusionStorage.isManagerPlaneIsolation()) {
            String managementExternalIp = Utils
                .checkManagementIp(TemplateUtils.getCellValue(sheet.getRow(titleRow + offset).getCell(5)));
            blockNodeInfo.setManagementExternalIp(managementExternalIp);
        }
        if (isFirstNode) {
            fusionStorage.setFirstNodeIp(ip);
            blockNodeInfo.setManagementInternalIp(ip);
            fusionStorage.setFirstManagerNode(blockNodeInfo);
        } else {
            fusionStorage.setSecondNodeIp(ip);
            blockNodeInfo.setManagementInternalIp(ip);
            fusionStorage.setSecondManagerNode(blockNodeInfo);
        }
        // Both network helpers run for every node added, so two managers can add up to two
        // internal and two external network entries.
        parseManagerInternalNetWork(fusionStorage, row);
        parseManagerExternalNetwork(fusionStorage, sheet, titleRow, offset);
    }

    private void parseSecondaryManagerIpInfo(XSSFWorkbook xssfWorkbook, FusionStorage fusionStorage) {
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.SECONDARY_MANAGER_IP.getValue());
        logger.info("parseSecondaryManagerIpInfo num is {}", sheetInfo.getNum());
        TemplateUtils.checkLegal(sheetInfo.getNum());

        // Rows below the start of the secondary sheet are: 0 IP, 1 mask, 2 gateway, 3 port name.
        // The IP, mask and port name are required; the gateway may be blank.
        int titleRow = sheetInfo.getNum().get("start");
        String secondaryManagerIp = Utils
            .checkManagementIp(TemplateUtils.getCellValue(sheetInfo.getSheet().getRow(titleRow).getCell(1)));
        // The secondary IP must be valid and of the other family than the float IP. An IPv4 float
        // IP needs an IPv6 secondary, and an IPv6 float IP needs an IPv4 secondary.
        if (!checkSecondaryManagerIp(secondaryManagerIp, fusionStorage.getFloatIp())) {
            throw new CustomException(48322127L);
        }

        StorageNetwork storageNetworkExternalManager = new StorageNetwork();
        storageNetworkExternalManager.setIp(secondaryManagerIp);

        String secondaryManagerIpMask = TemplateUtils
            .getCellValue(sheetInfo.getSheet().getRow(titleRow + 1).getCell(1));
        if (StringUtils.isEmpty(secondaryManagerIpMask)) {
            logger.error("invalid secondary manage ip mask {}.", secondaryManagerIpMask);
            throw new CustomException(48322127L);
        }
        // For example, a dotted IPv4 mask goes through ipv4MaskToPrefix, while fd00::/64 yields 64
        // when it is not accepted as IPv4.
        storageNetworkExternalManager.setServiceMask(convertSecondaryManagerIpMask(secondaryManagerIpMask));

        String secondaryManagerIpGateway = TemplateUtils
            .getCellValue(sheetInfo.getSheet().getRow(titleRow + 2).getCell(1));
        // A blank or null gateway is stored as an empty string, so this network entry never
        // carries a null gateway.
        if (StringUtils.isEmpty(secondaryManagerIpGateway)) {
            secondaryManagerIpGateway = "";
        }
        storageNetworkExternalManager.setServiceGateway(secondaryManagerIpGateway);

        String secondaryManagerIpPortName = TemplateUtils
            .getCellValue(sheetInfo.getSheet().getRow(titleRow + 3).getCell(1));
        if (StringUtils.isEmpty(secondaryManagerIpPortName)) {
            logger.error("invalid secondary manage ip network name {}.", secondaryManagerIpPortName);
            throw new CustomException(48322127L);
        }
        storageNetworkExternalManager.setPortName(secondaryManagerIpPortName);
        // The fixed plane name tags this entry as the secondary external float network among the
        // entries added to the bean.
        storageNetworkExternalManager.setNetPlaneName("secondary_management_external_float");
        fusionStorage.addNetwork(storageNetworkExternalManager);
    }

    private boolean checkSecondaryManagerIp(String secondaryManagerIp, String floatIp) {
        if (!Utils.checkIp(secondaryManagerIp)) {
            logger.error("invalid secondary manage ip {}.", secondaryManagerIp);
            return false;
        }
        if (floatIpAndSecnodaryIpIsDiffType(secondaryManagerIp, floatIp)) {
            logger.error("secondary manage ip {} and float ip {} must be different ip type.", secondaryManagerIp,
                floatIp);
            return false;
        }
        return true;
    }

    /**
     * Returns true when both addresses are IPv4 or both are IPv6, and checkSecondaryManagerIp
     * treats true as a failure. For example, an IPv4 secondary with an IPv4 float IP returns true
     * and is rejected.
     */
    private boolean floatIpAndSecnodaryIpIsDiffType(String secondaryManagerIp, String floatIp) {
        return ((Utils.isValidIPV4(secondaryManagerIp) && Utils.isValidIPV4(floatIp))
            || (Utils.isValidIPV6(secondaryManagerIp) && Utils.isValidIPV6(floatIp)));
    }

    private String getManagementIp(Row row) {
        // 管理面内网IP
        String managementIp = TemplateUtils.getCellValue(row.getCell(24));
        // The value is returned unvalidated; addManagerNode passes it through
        // Utils.checkManagementIp.
        logger.info("management internal ip is [{}]", managementIp);
        return managementIp;
    }

    private String convertSecondaryManagerIpMask(String serviceMask) {
        // getMask already returns a valid IPv4 mask whole, so the IPv4 branch converts the
        // original input. Any other form keeps only the text after the last slash.
        String result = getMask(serviceMask);
        if (Utils.isValidIPV4(serviceMask)) {
            result = Utils.ipv4MaskToPrefix(serviceMask);
        }
        return result;
    }

    private Row getRowByBmc(XSSFWorkbook xssfWorkbook, String bmcIp) {
        logger.info("start get row by bmcip [{}]", bmcIp);
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.STORAGE_NODE_INFO.getValue());
        logger.info("parseManagerNodeInfo num is {}", sheetInfo.getNum());
        TemplateUtils.checkLegal(sheetInfo.getNum());
        logger.info("physical number of rows is [{}]", sheetInfo.getSheet().getPhysicalNumberOfRows());
        // Data rows start one below the title row. The upper bound is inclusive and uses the
        // last row index, so blank rows are skipped with a warning rather than ending the
        // scan. An unmatched BMC IP always throws.
        for (int i = sheetInfo.getNum().get("start") + 1; i <= sheetInfo.getSheet()
            .getLastRowNum(); i++) {
            Row row = sheetInfo.getSheet().getRow(i);
            if (row == null) {
                logger.warn("row is blank");
                continue;
            }
            // Column 18 holds each storage node's BMC IP. The match ignores case and the first
            // matching row wins, so a duplicated BMC IP resolves to its earliest row.
            String bmcIpStorageNodeInfo = TemplateUtils.getCellValue(row.getCell(18));
            logger.info("bmc ip is [{}]", bmcIpStorageNodeInfo);
            if (bmcIp.equalsIgnoreCase(bmcIpStorageNodeInfo)) {
                logger.info("bmc ip is [{}], bmc from sheet2 is [{}]", bmcIp, bmcIpStorageNodeInfo);
                return row;
            }
        }
        logger.error("can not find row ip by bmc ip.");
        throw new CustomException(48322127L);
    }

    /**
     * Reads from the storage-node row found by BMC IP: port name from column 21, IP from column 24
     * (validated again), mask from column 25 and the optional gateway from column 26.
     */
    private void parseManagerInternalNetWork(FusionStorage fusionStorage, Row row) {
        // 不在管理面隔离场景不必解析网络配置
        if (!fusionStorage.isManagerPlaneIsolation()) {
            return;
        }
        StorageNetwork storageNetworkInternalManager = new StorageNetwork();
        storageNetworkInternalManager.setNetPlaneName("network_platform_internal");
        storageNetworkInternalManager.setPortName(TemplateUtils.getCellValue(row.getCell(21)));
        // 管理面内网IP，复用管理节点信息
        storageNetworkInternalManager
            .setIp(Utils.checkManagementIp(TemplateUtils.getCellValue(row.getCell(24))));
        String serviceMask = TemplateUtils.getCellValue(row.getCell(25));
        parseServiceMask(storageNetworkInternalManager, serviceMask);

        String gateway = TemplateUtils.getCellValue(row.getCell(26));
        // 网关是可选的，如果有值则校验格式，如果没值则保持为空
        if (StringUtils.isNotEmpty(gateway)) {
            gateway = Utils.checkManagementIp(gateway);
        }
        storageNetworkInternalManager.setServiceGateway(gateway);
        fusionStorage.addNetwork(storageNetworkInternalManager);
    }

    /**
     * managerNodeRow is the offset of 2 or 3 passed from addManagerNode. This runs whether or not
     * isolation is on, and an entry is added only when column 2 holds a port name. The IP, mask
     * and gateway in columns 5, 6 and 7 are then read, and the gateway goes through
     * checkManagementIp with no blank allowance, unlike the internal gateway.
     */
    private void parseManagerExternalNetwork(FusionStorage fusionStorage, Sheet sheet, int titleRow,
        int managerNodeRow) {
        StorageNetwork storageNetworkExternalManager = new StorageNetwork();
        storageNetworkExternalManager.setNetPlaneName("network_platform_external");
        String externalPortName = TemplateUtils.getCellValue(sheet.getRow(titleRow + managerNodeRow).getCell(2));
        // 如果有第2个管理面网络，则解析
        if (!StringUtils.isEmpty(externalPortName)) {
            logger.info("manager node bmc [{}] has 2 net plane, start check",
                TemplateUtils.getCellValue(sheet.getRow(titleRow + managerNodeRow).getCell(1)));
            storageNetworkExternalManager
                .setPortName(TemplateUtils.getCellValue(sheet.getRow(titleRow + managerNodeRow).getCell(2)));
            // 管理面外网IP
            storageNetworkExternalManager.setIp(
                Utils.checkManagementIp(TemplateUtils.getCellValue(sheet.getRow(titleRow + managerNodeRow).getCell(5))));
            String serviceMask = TemplateUtils.getCellValue(sheet.getRow(titleRow + managerNodeRow).getCell(6));
            parseServiceMask(storageNetworkExternalManager, serviceMask);
            // The catch only logs which field failed and then rethrows the same exception.
            try {
                storageNetworkExternalManager.setServiceGateway(Utils
                    .checkManagementIp(TemplateUtils.getCellValue(sheet.getRow(titleRow + managerNodeRow).getCell(7))));
            } catch (CustomException exception) {
                logger.error("check param failed: external management network gateway");
                throw exception;
            }
            fusionStorage.addNetwork(storageNetworkExternalManager);
        }
    }

    /**
     * Used for both internal and external entries. getMask first reduces the cell to its mask
     * part, and a result accepted as IPv4 is then converted by Utils.ipv4MaskToPrefix.
     */
    private void parseServiceMask(StorageNetwork storageNetworkExternalManager, String serviceMask) {
        String mask = getMask(serviceMask);
        if (Utils.isValidIPV4(mask)) {
            mask = Utils.ipv4MaskToPrefix(mask);
        }
        storageNetworkExternalManager.setServiceMask(mask);
    }

    /**
     * A valid IPv4 string is returned whole. Anything else keeps the piece after the last slash,
     * so fd00::/64 gives 64 and a bare 24 stays 24.
     */
    private String getMask(String serviceMask) {
        String[] arr = serviceMask.split("/");
        String mask;
        if (Utils.isValidIPV4(serviceMask)) {
            mask = arr[0];
        } else {
            mask = arr[arr.length - 1];
        }
        return mask;
    }
}
