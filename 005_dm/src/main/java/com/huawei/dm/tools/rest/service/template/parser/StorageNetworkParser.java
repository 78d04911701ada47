/*
 * Reads the network-plan sheet of an Excel template and builds three Network objects keyed
 * "storage_frontend", "storage_backend" and "storage_ctrl_network". The sheet supplies isolation,
 * protocol, traffic-classification and multi-IP settings. IP segments already stored on the
 * FusionStorage are attached to these networks. When either side uses multiple IPs, the control
 * network also gets segments and a multi-IP sheet is scanned to count addresses per node. Flags
 * and IP counts are written back onto the FusionStorage, and only networks that received IP lists
 * are returned.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.commonenum.StorageNetPlatformEnum;
import com.huawei.dm.tools.bean.commonenum.TrafficClassificationEnum;
import com.huawei.dm.tools.bean.commonenum.TransferProtocolEnum;
import com.huawei.dm.tools.bean.deploymanager.FsSheet;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.fsm.IpList;
import com.huawei.dm.tools.bean.fsm.Network;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class StorageNetworkParser {
    private static final Logger logger = LogManager.getLogger(StorageNetworkParser.class);

    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls still create
     * a single instance.
     */
    private static StorageNetworkParser instance;

    private StorageNetworkParser() {
    }

    public static synchronized StorageNetworkParser getInstance() {
        if (instance == null) {
            instance = new StorageNetworkParser();
        }

        return instance;
    }

    /**
     * 解析存储网络信息
     *
     * @param fusionStorage 融合存储
     * @param excelSrc 文件路径
     * @return 解析存储网络信息后的networkList
     * @throws Exception Exception
     */
    public List<Network> parse(FusionStorage fusionStorage, String excelSrc) throws Exception {
        XSSFWorkbook xssfWorkbook = TemplateUtils.readXssWorkBook(excelSrc);
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.NETWORK_PLAN.getValue());
        Map<String, Integer> netPlaneNum = sheetInfo.getNum();
        TemplateUtils.checkLegal(netPlaneNum);
        // All settings come from column 1 at fixed offsets from the "start" row: +0 isolation, +1
        // front protocol, +3 front traffic class, +5 front multi-IP, +6 backend protocol, +8
        // backend traffic class, +10 backend multi-IP; only a case-insensitive "Y" counts as true.
        boolean isFrontUseMultiIp = "Y"
            .equalsIgnoreCase(TemplateUtils.getCellValue(sheetInfo.getSheet().getRow(netPlaneNum.get("start") + 5)
                .getCell(1)));
        fusionStorage.setFrontUseMultiIp(isFrontUseMultiIp);
        boolean isFrontBackIsolation = "Y"
            .equalsIgnoreCase(TemplateUtils.getCellValue(sheetInfo.getSheet().getRow(netPlaneNum.get("start"))
                .getCell(1)));
        // Without front/back isolation the backend multi-IP flag simply mirrors the frontend flag,
        // and row start+10 is not read.
        boolean isBackendUseMultiIp = isFrontBackIsolation
            ? "Y".equalsIgnoreCase(TemplateUtils.getCellValue(sheetInfo.getSheet().getRow(netPlaneNum.get("start") + 10)
            .getCell(1))) : isFrontUseMultiIp;
        fusionStorage.setBackendUseMutiIp(isBackendUseMultiIp);
        String backendNetworkTransferProtocol = TemplateUtils.getCellValue(sheetInfo.getSheet()
            .getRow(netPlaneNum.get("start") + 6)
            .getCell(1));
        String frontNetworkTransferProtocol = TemplateUtils.getCellValue(sheetInfo.getSheet()
            .getRow(netPlaneNum.get("start") + 1)
            .getCell(1));

        logger.info("network plane is {}, {}, {}, {}, {}, {}.", isFrontBackIsolation,
            frontNetworkTransferProtocol, backendNetworkTransferProtocol, isFrontBackIsolation,
            isFrontUseMultiIp, isBackendUseMultiIp);
        String frontTrafficClassification = TemplateUtils.getCellValue(sheetInfo.getSheet()
            .getRow(netPlaneNum.get("start") + 3)
            .getCell(1));
        String backendTrafficClassification = TemplateUtils.getCellValue(sheetInfo.getSheet()
            .getRow(netPlaneNum.get("start") + 8)
            .getCell(1));
        // 初始化前控后端相关信息
        Map<String, Network> diffNetPlatMap = initNetWorkInfoMap(isFrontBackIsolation, frontNetworkTransferProtocol,
            backendNetworkTransferProtocol, frontTrafficClassification, backendTrafficClassification);
        // 解析存储前后端网络信息，IP地址、掩码、VLAN等
        parseNetworkInfo(fusionStorage, xssfWorkbook, isFrontBackIsolation, diffNetPlatMap);
        // Networks whose IP list is null or empty are dropped; the control network, for example,
        // only gets segments when the frontend uses multiple IPs, so otherwise it is absent from
        // the result.
        List<Network> networkList = new ArrayList<>(diffNetPlatMap.values())
            .stream()
            .filter(network -> !CollectionUtils.isEmpty(network.getIpList()))
            .collect(Collectors.toList());
        logger.info("After filter ip list is {}", networkList);
        return networkList;
    }

    private void parseNetworkInfo(FusionStorage fusionStorage, XSSFWorkbook xssfWorkbook, boolean isFrontBackIsolation,
        Map<String, Network> diffNetPlatMap) throws Exception {
        // Fetches the storage-node sheet and passes its row range to TemplateUtils.checkLegal
        // before any segments are applied.
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.STORAGE_NODE_INFO.getValue());
        Map<String, Integer> num = sheetInfo.getNum();
        TemplateUtils.checkLegal(num);

        // Segments must already be on the FusionStorage; a null or empty map aborts with error
        // code 48322127.
        if (fusionStorage.getIpSegmentInfo() == null || fusionStorage.getIpSegmentInfo().isEmpty()) {
            logger.error("cannot get ip segment info from memory");
            throw new CustomException(48322127L);
        }

        Map<String, List<IpList>> ipSegments = fusionStorage.getIpSegmentInfo();

        // The segment map must hold a list under the frontend key's value, otherwise the forEach
        // in parseDifferentNetPlane fails on null.
        parseDifferentNetPlane(diffNetPlatMap, ipSegments, StorageNetPlatformEnum.STORAGE_FRONT_ENUM_CN,
            "storage_frontend");

        parseBackendNetPlane(isFrontBackIsolation, diffNetPlatMap, ipSegments);
        logger.info("parseStorageNetwork {}", diffNetPlatMap);
        // 如果前端后端有一个是多IP，则先将默认的控制网的IP等信息补充完整
        if (fusionStorage.isFrontUseMultiIp() || fusionStorage.isBackendUseMutiIp()) {
            parseMultiIpInfo(xssfWorkbook, diffNetPlatMap, fusionStorage, isFrontBackIsolation);
        }
    }

    private void parseBackendNetPlane(boolean isFrontBackIsolation, Map<String, Network> diffNetPlatMap,
        Map<String, List<IpList>> ipSegments) throws Exception {
        if (isFrontBackIsolation) {
            parseDifferentNetPlane(diffNetPlatMap, ipSegments, StorageNetPlatformEnum.STORAGE_BACKEND_ENUM_CN,
                "storage_backend");
        } else {
            // Without isolation the backend mirrors the frontend; after Utils.copyProperties the
            // type is set back to storage_backend so the two entries stay distinguishable in the
            // returned list.
            Network backend = diffNetPlatMap.get("storage_backend");
            Network front = diffNetPlatMap.get("storage_frontend");
            Utils.copyProperties(front, backend);
            backend.setNetworkType("storage_backend");
            logger.info("front and back is same, backend network is {}", backend);
        }
    }

    private void parseMultiIpInfo(XSSFWorkbook xssfWorkbook, Map<String, Network> diffNetPlatMap,
        FusionStorage fusionStorage, boolean isFrontBackIsolation) {
        logger.info("Start parse multi IP excel");
        FsSheet networkPlaneSheet = ApplicationContext.getSheetByLanguage(
            ApplicationContext.getSheetLanguage()).get(SheetEnum.MULTI_IP_NETWORK.getValue());
        // If the current sheet language has no multi-IP sheet, the method returns before control
        // segments are added and the ip-num parameters are never set.
        if (networkPlaneSheet == null) {
            logger.warn("multi ip table not configured, return");
            return;
        }
        // Control segments are attached before scanning, so they exist even if the scan finds no
        // rows.
        parseControlIp(diffNetPlatMap, fusionStorage);
        Sheet sheet = xssfWorkbook.getSheet(networkPlaneSheet.getName());
        parseMultiIpInfo(diffNetPlatMap, fusionStorage, isFrontBackIsolation, sheet);
    }

    private void parseMultiIpInfo(Map<String, Network> diffNetPlatMap, FusionStorage fusionStorage,
        boolean isFrontBackIsolation, Sheet sheet) {
        long sumOfFrontIp = 0;
        long sumOfBackendIp = 0;
        // Nodes occupy two rows: a row whose column 0 holds a valid IPv4 or IPv6 address is the
        // frontend row, and the next row is the backend row. For example, if row 3 matches, i
        // becomes 4 inside the body, the loop moves to 5, and row 4 is never tested as a frontend
        // row.
        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row == null || !isValidIp(TemplateUtils.getCellValue(row.getCell(0)))) {
                continue;
            }
            if (fusionStorage.isFrontUseMultiIp()) {
                // The per-node IP count on the network is fixed at 4 once any matching row exists;
                // the actual filled addresses are only summed into the total.
                diffNetPlatMap.get("storage_frontend").setIpNum(4);
                sumOfFrontIp += getIpNum(row);
            }
            // The index advances even when the backend row is not read, keeping the two-row
            // pairing intact.
            i++;
            // The backend row is only counted when backend multi-IP is on and the planes are
            // isolated; otherwise the backend total stays 0 here.
            if (needParseStorageBackend(fusionStorage, isFrontBackIsolation)) {
                row = sheet.getRow(i);
                diffNetPlatMap.get("storage_backend").setIpNum(4);
                sumOfBackendIp += getIpNum(row);
            }
        }
        // Totals are stored even when zero, so both keys always exist after a scan.
        fusionStorage.setNetworkParam("storage_frontend_ip_num", sumOfFrontIp);
        fusionStorage.setNetworkParam("storage_backend_ip_num", sumOfBackendIp);
        // Must run after the backend total is stored, because without isolation it overwrites that
        // 0 with the frontend sum.
        setBackendIpInfo(diffNetPlatMap, fusionStorage, isFrontBackIsolation, sumOfFrontIp);
        logger.info("multi ip: sumOfFrontIp is {}, sumOfBackendIp is {}", fusionStorage
            .getNetworkParam().get("storage_frontend_ip_num"), fusionStorage.getNetworkParam()
            .get("storage_backend_ip_num"));
    }

    private boolean needParseStorageBackend(FusionStorage fusionStorage, boolean isFrontBackIsolation) {
        // Both conditions are required; a backend multi-IP flag alone is not enough without
        // isolation.
        return fusionStorage.isBackendUseMutiIp() && isFrontBackIsolation;
    }

    private void setBackendIpInfo(Map<String, Network> diffNetPlatMap, FusionStorage fusionStorage,
        boolean isFrontBackIsolation, long sumOfFrontIp) {
        if (!isFrontBackIsolation) {
            logger.info("front and back is same");
            // Without isolation the backend takes the frontend's per-node count (4 or the value it
            // already had) and the frontend total, e.g. 12 frontend addresses yield backend_ip_num
            // 12.
            diffNetPlatMap.get("storage_backend").setIpNum(diffNetPlatMap.get("storage_frontend").getIpNum());
            fusionStorage.setNetworkParam("storage_backend_ip_num", sumOfFrontIp);
        }
    }

    /**
     * Accepts either address family; anything else, including empty text, marks the row as not a
     * node row.
     */
    private boolean isValidIp(String bmcIp) {
        return Utils.isValidIPV4(bmcIp) || Utils.isValidIPV6(bmcIp);
    }

    private void parseControlIp(Map<String, Network> diffNetPlatMap, FusionStorage fusionStorage) {
        // Only a multi-IP frontend brings in control-network segments; a backend-only multi-IP
        // setup leaves the control network empty.
        if (fusionStorage.isFrontUseMultiIp()) {
            parseDifferentNetPlane(diffNetPlatMap, fusionStorage.getIpSegmentInfo(),
                StorageNetPlatformEnum.STORAGE_CONTROL_ENUM_CN, "storage_ctrl_network");
        }
    }

    private void parseDifferentNetPlane(Map<String, Network> diffNetPlatMap,
        Map<String, List<IpList>> ipSegments, StorageNetPlatformEnum storageControlEnumCn, String storageCtrl) {
        List<IpList> storageFrontSegments = ipSegments.get(storageControlEnumCn.getValue());
        // Each segment list entry is added to the target network one by one, so several segments
        // accumulate in that network's IP list.
        storageFrontSegments.forEach(ipList -> parseStorageNetworkInfoByType(diffNetPlatMap, ipList, storageCtrl));
    }

    private int getIpNum(Row row) {
        int ipNum = 0;
        // Checks columns 5, 10, 15 and 20 (3 plus 2, 7, 12, 17) and counts the non-empty ones,
        // giving 0 to 4; e.g. values in columns 5 and 10 only give 2.
        for (int interval = 2; interval <= 17; interval = interval + 5) {
            String ipAddress = TemplateUtils.getCellValue(row.getCell(3 + interval));
            if (StringUtils.isNotEmpty(ipAddress)) {
                ipNum++;
            }
        }
        return ipNum;
    }

    /**
     * 设置存储前后端节点的ip、默认网关、掩码等相关信息
     *
     * @param diffNetPlatMap 存储网络中不同网络类型信息的map,根据各个网络类型来统计IP相关信息
     * @param ipList 当前网络类型ip地址和网关等相关信息
     * @param netPlatformType type
     */
    private void parseStorageNetworkInfoByType(Map<String, Network> diffNetPlatMap, IpList ipList,
        String netPlatformType) {
        String beginIp = ipList.getIpSegment().getBeginIp();
        Network network = diffNetPlatMap.get(netPlatformType);
        // The version follows the first address of the segment, and the default gateway is set to
        // the unspecified address of that family on the shared IpList object itself.
        if (Utils.isValidIPV4(beginIp)) {
            network.setIpVersion(4);
            ipList.setDefaultGateway("0.0.0.0");
        } else if (Utils.isValidIPV6(beginIp)) {
            network.setIpVersion(6);
            ipList.setDefaultGateway("::");
        } else {
            // An unparseable begin IP keeps the version set earlier (6 from initialization) but
            // the segment is still added.
            logger.warn("it is illegal ip: {}", ipList.getIpSegment().getBeginIp());
        }
        network.addIpList(ipList);
        logger.info("network platform: {}, network: {}", netPlatformType, network);
    }

    private Map<String, Network> initNetWorkInfoMap(boolean isFrontBackIsolation,
        String frontNetworkTransferProtocol, String backendNetworkTransferProtocol, String frontTrafficClassification,
        String backendTrafficClassification) {
        Map<String, Network> diffNetPlatMap = new HashMap<>();
        diffNetPlatMap.put("storage_frontend", new Network());
        diffNetPlatMap.put("storage_backend", new Network());
        diffNetPlatMap.put("storage_ctrl_network", new Network());
        // 前端初始化
        initNetwork(diffNetPlatMap.get("storage_frontend"), "storage_frontend");
        // The default TCP set by initNetwork is replaced with the protocol looked up from the
        // sheet text.
        diffNetPlatMap.get("storage_frontend")
            .setTransferProtocol(TransferProtocolEnum.getValueByName(frontNetworkTransferProtocol));
        dealRoceProtocol(frontNetworkTransferProtocol, frontTrafficClassification, diffNetPlatMap);
        // 控制网初始化
        initCtrlNetwork(diffNetPlatMap.get("storage_ctrl_network"),
            diffNetPlatMap.get("storage_frontend").getRoceFlowType());
        // 后端初始化
        initNetwork(diffNetPlatMap.get("storage_backend"), "storage_backend");
        // Without isolation the backend reuses the frontend's protocol and traffic classification,
        // ignoring the backend rows.
        if (!isFrontBackIsolation) {
            diffNetPlatMap.get("storage_backend")
                .setTransferProtocol(TransferProtocolEnum.getValueByName(frontNetworkTransferProtocol));
            if (frontNetworkTransferProtocol.equals(TransferProtocolEnum.ROCE.getName())) {
                diffNetPlatMap.get("storage_backend")
                    .setRoceFlowType(TrafficClassificationEnum.getValueByName(frontTrafficClassification));
            }
        } else {
            diffNetPlatMap.get("storage_backend")
                .setTransferProtocol(TransferProtocolEnum.getValueByName(backendNetworkTransferProtocol));
            if (backendNetworkTransferProtocol.equals(TransferProtocolEnum.ROCE.getName())) {
                diffNetPlatMap.get("storage_backend")
                    .setRoceFlowType(TrafficClassificationEnum.getValueByName(backendTrafficClassification));
            }
        }
        return diffNetPlatMap;
    }

    private void dealRoceProtocol(String front, String trafficClassification, Map<String, Network> diffNetPlatMap) {
        // Flow type is only set when the protocol text equals the RoCE name exactly; other
        // protocols leave it unset.
        if (front.equals(TransferProtocolEnum.ROCE.getName())) {
            diffNetPlatMap.get("storage_frontend")
                .setRoceFlowType(TrafficClassificationEnum.getValueByName(trafficClassification));
        }
    }

    private void initNetwork(Network front, String storageFrontend) {
        // Baseline shared by frontend and backend: initialization scenario, TCP, empty bond mode
        // and IPv6, to be overridden by the caller and by parseStorageNetworkInfoByType.
        front.setScenario("initialization");
        front.setNetworkType(storageFrontend);
        front.setTransferProtocol(TransferProtocolEnum.TCP.getVal());
        front.setBondMode("");
        front.setIpVersion(6);
    }

    private void initCtrlNetwork(Network ctrl, int frontRoceFlowType) {
        ctrl.setScenario("initialization");
        ctrl.setNetworkType("storage_ctrl_network");
        // The control network is always RoCE regardless of the frontend protocol; only its flow
        // type follows the frontend.
        ctrl.setTransferProtocol(TransferProtocolEnum.ROCE.getVal());
        ctrl.setRoceFlowType(frontRoceFlowType);
        ctrl.setBondMode("");
        ctrl.setIpVersion(6);
    }
}
