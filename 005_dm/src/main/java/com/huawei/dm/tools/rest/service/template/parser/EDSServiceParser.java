/*
 * Parses EDS service assignments and OBS cluster settings from a template workbook into the
 * FusionStorage bean. The node service path reads one row per node, resolves its management IP
 * from the IP column or from the node name, and keeps only nodes already in the cluster's storage
 * node info. It then groups nodes sharing a storage pool and service set into one EDSServiceConfig
 * in the bean's map. Storage node info must therefore be filled before parseNodeEDSServiceInfo
 * runs. The OBS path chooses single cluster mode when its three fields are filled, otherwise it
 * reads the multi cluster sheet.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.huawei.dm.tools.bean.commonenum.ServiceSwitchEnum;
import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.deploymanager.BlockNodeInfo;
import com.huawei.dm.tools.bean.deploymanager.FsSheet;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.fsm.EDSServiceConfig;
import com.huawei.dm.tools.bean.obs.OBSConfigParam;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class EDSServiceParser {
    private static final Logger logger = LogManager.getLogger(EDSServiceParser.class);

    /**
     * Lazily created by the synchronized getInstance; the parser itself keeps no state between
     * calls.
     */
    private static EDSServiceParser instance;

    private EDSServiceParser() {

    }

    /**
     * parse block eds service .
     *
     * @return return parse instance.
     */
    public synchronized static EDSServiceParser getInstance() {
        if (instance == null) {
            instance = new EDSServiceParser();
        }
        return instance;
    }

    /**
     * poolIdNodeMapping maps a management IP to its storage pool id. The result is written into
     * the map returned by fusionStorage.getEdsServiceConfigMap rather than returned.
     */
    public void parseNodeEDSServiceInfo(FusionStorage fusionStorage, String excelSrc,
                                        Map<String, Integer> poolIdNodeMapping) {
        XSSFWorkbook xssfWorkbook = TemplateUtils.readXssWorkBook(excelSrc);

        FsSheet fsSheet = ApplicationContext.getSheetByLanguage(ApplicationContext.getSheetLanguage())
            .get(SheetEnum.EDS_NODE_SERVICE.getValue());

        // sheet is not exist in template
        if (xssfWorkbook.getSheet(fsSheet.getName()) == null) {
            logger.info("sheet [{}] is not exist in template", fsSheet.getName());
            return;
        }

        // get sheet info, include sheet begin line and end line.
        Sheet sheet = xssfWorkbook.getSheet(fsSheet.getName());
        Map<String, Integer> num = TemplateUtils.parseSheetByType(sheet, fsSheet);

        // get global eds service Map. required.
        Map<String, EDSServiceConfig> globalEdsServiceMap = fusionStorage.getEdsServiceConfigMap();

        // clear eds service Map if it is not empty.
        clearGlobalEdsServiceMap(globalEdsServiceMap);

        // Data rows run from start+1 up to but excluding "end", so both the "start" row and the
        // "end" row are skipped.
        for (int i = num.get("start") + 1; i < num.get("end"); i++) {
            parseEdsServiceInfo(fusionStorage, poolIdNodeMapping, sheet, globalEdsServiceMap, i);
        }
    }

    private void parseEdsServiceInfo(FusionStorage fusionStorage, Map<String, Integer> poolIdNodeMapping, Sheet sheet,
                                     Map<String, EDSServiceConfig> globalEdsServiceMap, int index) {
        Row row = sheet.getRow(index);
        // Column 0 is the IP and column 1 the node name, both trimmed; the name is used only when
        // the IP cell is empty.
        String managerIp = getManagerIpByName(fusionStorage, TemplateUtils.getCellValue(row.getCell(0)).trim(),
            TemplateUtils.getCellValue(row.getCell(1)).trim());

        // An IP that stays empty because no node name matched fails this check, and the row is
        // skipped.
        if (!Utils.isValidIPV4(managerIp) && !Utils.isValidIPV6(managerIp)) {
            logger.warn("invalid ip: {}", managerIp);
            return;
        }

        managerIp = Utils.checkManagementIp(managerIp);
        //check ip is exist in nodeInfo
        Map<String, BlockNodeInfo> nodeInfoMap = fusionStorage.getClusterStorageNodeInfo();
        // Only nodes present in the storage node info, keyed by management IP, get EDS services;
        // other rows are logged and skipped.
        if (!nodeInfoMap.containsKey(managerIp)) {
            logger.warn("nodeInfo map {} do not contains ip {}", nodeInfoMap.keySet(), managerIp);
            return;
        }

        // An IP missing from poolIdNodeMapping gives a null pool id, which is kept and becomes the
        // text "null" in the grouping key.
        Integer poolId = poolIdNodeMapping.get(managerIp);
        List<Integer> serviceList = getNodeService(row, managerIp);

        // A row with no enabled service in columns 2 to 4 adds nothing.
        if (CollectionUtils.isEmpty(serviceList)) {
            return;
        }

        logger.info("pool id is {}, service is {}, manager ip is {}, service is {}, {} ,{}",
            poolId,
            serviceList,
            managerIp,
            row.getCell(2),
            row.getCell(3),
            row.getCell(4));

        buildEdsConfigBean(globalEdsServiceMap, managerIp, poolId, serviceList);
    }

    /**
     * MapUtils.isNotEmpty treats null as empty, so a null map is neither logged nor cleared here.
     */
    private void clearGlobalEdsServiceMap(Map<String, EDSServiceConfig> globalEdsServiceMap) {
        if (MapUtils.isNotEmpty(globalEdsServiceMap)) {
            logger.info("globalEdsServiceMap is not empty, clear it: {}", globalEdsServiceMap);
            globalEdsServiceMap.clear();
        }
    }

    /**
     * Lookup order is the iteration order of the node info values, and the first node whose name
     * equals nodeName wins. If the IP cell is non-empty, or no node matches, the cell's IP is
     * returned unchanged.
     */
    private String getManagerIpByName(FusionStorage fusionStorage, String ipInExcel, String nodeName) {
        String managerIp = ipInExcel;
        if (StringUtils.isEmpty(ipInExcel) && StringUtils.isNotEmpty(nodeName)) {
            BlockNodeInfo blockNodeInfo = fusionStorage.getClusterStorageNodeInfo()
                .values()
                .stream()
                .filter(e -> nodeName.equals(e.getName()))
                .findFirst()
                .orElse(null);

            if (blockNodeInfo != null) {
                managerIp = blockNodeInfo.getManagementInternalIp();
            }
        }
        return managerIp;
    }

    /**
     * Nodes are grouped by pool id plus service list. For pool 1 with services [2, 4] the key is
     * "1[2, 4]", so a second node with the same pool and services only appends its IP to the
     * existing config. A new config is created with action 0 and this node's IP as its first
     * server.
     */
    private void buildEdsConfigBean(Map<String, EDSServiceConfig> globalEdsServiceMap, String managerIp, Integer poolId,
                                    List<Integer> serviceList) {
        // The key relies on the list's toString; getNodeService always adds codes in ascending
        // column order, so equal service sets give equal keys.
        String key = String.valueOf(poolId) + serviceList;
        if (globalEdsServiceMap.containsKey(key)) {
            globalEdsServiceMap.get(key).addServerIpList(managerIp);
        } else {
            EDSServiceConfig edsServiceConfig = new EDSServiceConfig();
            edsServiceConfig.setAction(0);
            edsServiceConfig.setStoragePoolId(poolId);
            edsServiceConfig.addServerIpList(managerIp);
            edsServiceConfig.setServiceTypeList(serviceList);
            globalEdsServiceMap.put(key, edsServiceConfig);
        }
    }

    /**
     * get node service info by row and manager ip.
     *
     * @param row       row .
     * @param managerIp manager ip
     * @return return list, 2/3/4, map to one service
     */
    public static List<Integer> getNodeService(Row row, String managerIp) {
        List<Integer> serviceList = new ArrayList<>();

        // check service in column 2 is opened or not
        checkServiceIsOpened(row, serviceList, 2, 2);

        // check service in column 3 is opened or not
        checkServiceIsOpened(row, serviceList, 3, 3);

        // check service in column 4 is opened or not
        checkServiceIsOpened(row, serviceList, 4, 4);

        if (serviceList.isEmpty()) {
            logger.warn("{} do not contain any service", managerIp);
            return serviceList;
        }

        return serviceList;
    }

    /**
     * The trimmed cell text is turned into on or off by ServiceSwitchEnum.getValueByName, and
     * targetService is appended only when it is on.
     */
    private static void checkServiceIsOpened(Row row, List<Integer> serviceList, int position, int targetService) {
        boolean isTargetServiceOpened = ServiceSwitchEnum.getValueByName(TemplateUtils.getCellValue(row.getCell(
            position)).trim());
        if (isTargetServiceOpened) {
            serviceList.add(targetService);
        }
    }

    /**
     * parse obs service info.
     *
     * @param fusionStorage fusion storage bean
     * @param excelSrc      template srouce path
     */
    public void parseObsServiceInfo(FusionStorage fusionStorage, String excelSrc) {
        XSSFWorkbook xssfWorkbook = TemplateUtils.readXssWorkBook(excelSrc);

        FsSheet fsSheet = ApplicationContext.getSheetByLanguage(ApplicationContext.getSheetLanguage())
            .get(SheetEnum.OBS_SINGLE_OBS_CLUSTER.getValue());

        // sheet is not exist in template
        Sheet sheet = xssfWorkbook.getSheet(fsSheet.getName());
        if (sheet == null) {
            logger.info("sheet [{}] is not exist in template", fsSheet.getName());
            return;
        }

        // get sheet info, include sheet begin line and end line.
        Map<String, Integer> num = TemplateUtils.parseSheetByType(sheet, fsSheet);

        // read existing obs configuration. optional.
        OBSConfigParam obsConfigParam = fusionStorage.getObsConfigParam();
        // An existing parameter object is reused so single cluster mode only overwrites its four
        // single cluster fields and keeps the rest.
        if (obsConfigParam == null) {
            obsConfigParam = new OBSConfigParam();
        }

        // parse single obs cluster info
        int initRow = num.get("start");
        String globalDomainName = TemplateUtils.getCellValue(sheet.getRow(initRow).getCell(1));
        String obsServiceClusterName = TemplateUtils.getCellValue(sheet.getRow(initRow + 1).getCell(1));
        String authType = TemplateUtils.getCellValue(sheet.getRow(initRow + 2).getCell(1));

        // use single obs cluster mode when all single cluster fields are filled
        if (isSingleClusterInfoValid(globalDomainName, obsServiceClusterName, authType)) {
            obsConfigParam.setSingleCluster(true);
            obsConfigParam.setGlobalDomainName(globalDomainName);
            obsConfigParam.setObsServiceClusterName(obsServiceClusterName);
            obsConfigParam.setAuthType(authType);
            logger.info("all single cluster is not empty, use single obs cluster mode: {}", obsConfigParam);
            fusionStorage.setObsConfigParam(obsConfigParam);
            return;
        }

        // In multi cluster mode the existing or newly created object is discarded, and
        // fusionStorage receives a fresh object built only from the multi cluster sheet.
        obsConfigParam = parseMultiObsCluster(xssfWorkbook);
        logger.info("after parsing multi obs param: {}", obsConfigParam.toString());
        fusionStorage.setObsConfigParam(obsConfigParam);
    }

    private boolean isSingleClusterInfoValid(String globalDomainName, String obsServiceClusterName, String authType) {
        return StringUtils.isNotEmpty(globalDomainName) && StringUtils.isNotEmpty(obsServiceClusterName)
            && StringUtils.isNotEmpty(authType);
    }

    /**
     * Each value is read from column 1 of row start+k, with k from 0 to 13 in the order of the
     * setters below. Only the default cluster (k=0) and default region (k=2) flags go through
     * ServiceSwitchEnum; every other value is stored as raw text.
     */
    private OBSConfigParam parseMultiObsCluster(XSSFWorkbook xssfWorkbook) {
        // get 'multi obs cluster' sheet info.
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.OBS_MULTI_OBS_CLUSTER.getValue());

        // 14 row, parse multi obs cluster info
        int initRow = sheetInfo.getNum().get("start");
        Sheet sheet = sheetInfo.getSheet();

        OBSConfigParam obsConfigParam = new OBSConfigParam();

        // is default cluster or not
        obsConfigParam.setDefaultCluster(ServiceSwitchEnum.getValueByName(TemplateUtils.getCellValue(
            sheet.getRow(initRow).getCell(1))));
        obsConfigParam.setGlobalDomainName(TemplateUtils.getCellValue(sheet.getRow(initRow + 1).getCell(1)));
        obsConfigParam.setDefaultRegion(ServiceSwitchEnum.getValueByName(TemplateUtils.getCellValue(sheet.getRow(
            initRow + 2).getCell(1))));
        obsConfigParam.setRegionName(TemplateUtils.getCellValue(sheet.getRow(initRow + 3).getCell(1)));
        obsConfigParam.setRegionDomainName(TemplateUtils.getCellValue(sheet.getRow(initRow + 4).getCell(1)));
        obsConfigParam.setObsServiceClusterName(TemplateUtils.getCellValue(sheet.getRow(initRow + 5).getCell(1)));
        obsConfigParam.setObsServiceDomainName(TemplateUtils.getCellValue(sheet.getRow(initRow + 6).getCell(1)));
        obsConfigParam.setObsFloatIp(TemplateUtils.getCellValue(sheet.getRow(initRow + 7).getCell(1)));
        obsConfigParam.setAuthType(TemplateUtils.getCellValue(sheet.getRow(initRow + 8).getCell(1)));
        obsConfigParam.setPoeServiceDomainName(TemplateUtils.getCellValue(sheet.getRow(initRow + 9).getCell(1)));
        obsConfigParam.setAccessCert(TemplateUtils.getCellValue(sheet.getRow(initRow + 10).getCell(1)));
        obsConfigParam.setSecurityCert(TemplateUtils.getCellValue(sheet.getRow(initRow + 11).getCell(1)));
        obsConfigParam.setLocationServiceName(TemplateUtils.getCellValue(sheet.getRow(initRow + 12).getCell(1)));
        obsConfigParam.setRegionLocationServiceBusinessAddress(TemplateUtils.getCellValue(sheet.getRow(initRow + 13)
            .getCell(1)));

        // Marks the result as multi cluster mode, the opposite of the flag set on the single
        // cluster path.
        obsConfigParam.setSingleCluster(false);

        return obsConfigParam;
    }
}
