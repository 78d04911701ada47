/*
 * Carries the configuration for one distributed block storage cluster during deployment: cluster
 * identity, flags, manager nodes, credentials, network settings and maps of pools, IP mappings and
 * iSCSI ports. Fields marked serialize=false stay out of fastjson output, and Jackson skips
 * unknown properties when reading. Several collections are created on first use by their add or
 * keyed set methods. Others have no setter and are filled by mutating the reference their getter
 * returns.
 */
package com.huawei.dm.tools.bean.deploymanager;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.huawei.dm.tools.bean.AccountSetting;
import com.huawei.dm.tools.bean.fsm.ControlCluster;
import com.huawei.dm.tools.bean.fsm.EDSServiceConfig;
import com.huawei.dm.tools.bean.fsm.IpList;
import com.huawei.dm.tools.bean.fsm.IscsiPortDto;
import com.huawei.dm.tools.bean.fsm.NetworkPlan;
import com.huawei.dm.tools.bean.fsm.VirtualStoragePool;
import com.huawei.dm.tools.bean.obs.OBSConfigParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 分布式块存储
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FusionStorage {
    /**
     * Like every field marked serialize=false, this flag stays out of fastjson output but can
     * still be set in code.
     */
    @JSONField(serialize = false)
    private boolean isNewTemplate;

    /**
     * Defaults to false until setProductionPreinstall changes it.
     */
    private boolean isProductionPreinstall = false;

    private boolean isReInstallManagerNodes = false;

    /**
     * Primitive boolean, false unless setCombineDeploy sets it.
     */
    private boolean isCombineDeploy;

    private String productSeries;

    /**
     * 部署场景
     */
    private String deployScene;

    private String partition;

    /**
     * Starts as "double" and keeps that value unless setHaMode replaces it.
     */
    private String haMode = "double";

    /**
     * Fastjson reads and writes this field as "cluster_name".
     */
    @JSONField(name = "cluster_name")
    private String clusterName;

    /**
     * 管理网面隔离标记 true 启用隔离,false 不启用隔离
     */
    private boolean isManagerPlaneIsolation;

    /**
     * 主机服务平面浮动IP
     */
    private String serviceFloatIp;

    /**
     * 浮动IP
     */
    @JSONField(name = "float_ip")
    private String floatIp;

    // 关联的节点1
    private String firstNodeIp;

    // 关联的节点2
    private String secondNodeIp;

    /**
     * Starts as "password" until setAuthenticationMode changes it.
     */
    private String authenticationMode = "password";

    //是否启用重删压缩
    private boolean isUseDedupeCompress;

    /**
     * Dual-stack flag. It stays out of fastjson output and defaults to false.
     */
    @JSONField(serialize = false)
    private boolean isDualStack;

    @JSONField(serialize = false)
    private boolean isFrontUseMultiIp = false;

    @JSONField(serialize = false)
    private boolean isBackendUseMutiIp = false;

    /**
     * Created at construction, so getEdsServiceConfigMap gives a map without any prior call.
     */
    private Map<String, EDSServiceConfig> edsServiceConfigMap = new HashMap<>();

    /**
     * Has no setter. Callers add modes through the set that getAuthenticationSet returns.
     */
    private Set<String> authenticationSet = new HashSet<>();

    /**
     * 第一个管理节点信息
     */
    @JSONField(serialize = false)
    private BlockNodeInfo firstManagerNode;

    /**
     * 第二个管理节点信息
     */
    @JSONField(serialize = false)
    private BlockNodeInfo secondManagerNode;

    /**
     * Slot bounds are plain ints and read 0 until set.
     */
    @JSONField(serialize = false)
    private int startSlot;

    @JSONField(serialize = false)
    private int endSlot;

    /**
     * This login name and the passwords and device names below it stay out of fastjson output.
     */
    @JSONField(serialize = false)
    private String loginName;

    @JSONField(serialize = false)
    private String loginPwd;

    @JSONField(serialize = false)
    private String rootPwd;

    @JSONField(serialize = false)
    private String deviceLoginName;

    @JSONField(serialize = false)
    private String deviceInitPwd;

    @JSONField(serialize = false)
    private String deviceLoginPwd;

    @JSONField(serialize = false)
    private String storageRootPwd;

    @JSONField(serialize = false)
    private String storageLoginPwd;

    @JSONField(serialize = false)
    private String storageLoginName;

    /**
     * Stays null until the first setClusterStorageNodeInfo call, so getClusterStorageNodeInfo can
     * return null.
     */
    @JSONField(serialize = false)
    private Map<String, BlockNodeInfo> clusterStorageNodeInfo;

    @JSONField(serialize = false)
    private NetworkPlan networkPlan;

    /**
     * Created at construction and not serialized. addVirtualStoragePoolMap adds entries keyed by
     * pool name.
     */
    @JSONField(serialize = false)
    private Map<String, VirtualStoragePool> virtualStoragePoolMap = new HashMap<>();

    /**
     * Not serialized, and null until setStorageIps is called.
     */
    @JSONField(serialize = false)
    private List<String> storageIps;

    @JSONField(serialize = false)
    private ControlCluster controlCluster;

    /**
     * Null until the first addAccountSettingList call creates it.
     */
    @JSONField(serialize = false)
    private List<AccountSetting> accountSettingList;

    /**
     * Serialized, unlike most fields around it. addNetwork appends to it and setNetwork replaces
     * it.
     */
    private List<StorageNetwork> network;

    private OBSConfigParam obsConfigParam;

    /**
     * 存储网络配置信息
     */
    private Map<String, Object> networkParam;

    /**
     * BMC IP与管理IP的映射
     */
    private Map<String, String> bmcOmIpMap = new HashMap<>();

    /**
     * 存放iscsi信息
     */
    private Map<String, List<IscsiPortDto>> iscsiInfo = new HashMap<>();

    /**
     * Null until setIpSegmentInfo supplies a map.
     */
    private Map<String, List<IpList>> ipSegmentInfo;

    /**
     * There is no setter, so iSCSI ports are recorded by putting lists into the map returned here.
     */
    public Map<String, List<IscsiPortDto>> getIscsiInfo() {
        return iscsiInfo;
    }

    public Map<String, List<IpList>> getIpSegmentInfo() {
        return ipSegmentInfo;
    }

    public void setIpSegmentInfo(Map<String, List<IpList>> ipSegmentInfo) {
        this.ipSegmentInfo = ipSegmentInfo;
    }

    public boolean isFrontUseMultiIp() {
        return isFrontUseMultiIp;
    }

    public void setFrontUseMultiIp(boolean frontUseMultiIp) {
        isFrontUseMultiIp = frontUseMultiIp;
    }

    public boolean isBackendUseMutiIp() {
        return isBackendUseMutiIp;
    }

    public void setBackendUseMutiIp(boolean backendUseMutiIp) {
        isBackendUseMutiIp = backendUseMutiIp;
    }

    public List<AccountSetting> getAccountSettingList() {
        return accountSettingList;
    }

    /**
     * Returns the live set, and changes made through it stay in this object.
     */
    public Set<String> getAuthenticationSet() {
        return authenticationSet;
    }

    /**
     * Creates the list on the first call, then appends. Repeated settings are kept as separate
     * entries.
     */
    public void addAccountSettingList(AccountSetting accountSetting) {
        if (accountSettingList == null) {
            accountSettingList = new ArrayList<>();
        }
        accountSettingList.add(accountSetting);
    }

    public boolean isReInstallManagerNodes() {
        return isReInstallManagerNodes;
    }

    public void setReInstallManagerNodes(boolean reInstallManagerNodes) {
        isReInstallManagerNodes = reInstallManagerNodes;
    }

    public boolean isNewTemplate() {
        return isNewTemplate;
    }

    public void setNewTemplate(boolean newTemplate) {
        isNewTemplate = newTemplate;
    }

    public boolean isCombineDeploy() {
        return isCombineDeploy;
    }

    public void setCombineDeploy(boolean combineDeploy) {
        isCombineDeploy = combineDeploy;
    }

    public String getServiceFloatIp() {
        return serviceFloatIp;
    }

    public void setServiceFloatIp(String serviceFloatIp) {
        this.serviceFloatIp = serviceFloatIp;
    }

    public ControlCluster getControlCluster() {
        return controlCluster;
    }

    public List<String> getStorageIps() {
        return storageIps;
    }

    public void setStorageIps(List<String> storageIps) {
        this.storageIps = storageIps;
    }

    public void setControlCluster(ControlCluster controlCluster) {
        this.controlCluster = controlCluster;
    }

    public String getStorageRootPwd() {
        return storageRootPwd;
    }

    public void setStorageRootPwd(String storageRootPwd) {
        this.storageRootPwd = storageRootPwd;
    }

    public String getStorageLoginPwd() {
        return storageLoginPwd;
    }

    public void setStorageLoginPwd(String storageLoginPwd) {
        this.storageLoginPwd = storageLoginPwd;
    }

    public String getStorageLoginName() {
        return storageLoginName;
    }

    public void setStorageLoginName(String storageLoginName) {
        this.storageLoginName = storageLoginName;
    }

    public String getFirstNodeIp() {
        return firstNodeIp;
    }

    public void setFirstNodeIp(String firstNodeIp) {
        this.firstNodeIp = firstNodeIp;
    }

    public String getSecondNodeIp() {
        return secondNodeIp;
    }

    public void setSecondNodeIp(String secondNodeIp) {
        this.secondNodeIp = secondNodeIp;
    }


    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getFloatIp() {
        return floatIp;
    }

    public void setFloatIp(String floatIp) {
        this.floatIp = floatIp;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public String getRootPwd() {
        return rootPwd;
    }

    public void setRootPwd(String rootPwd) {
        this.rootPwd = rootPwd;
    }

    public String getDeviceLoginName() {
        return deviceLoginName;
    }

    public void setDeviceLoginName(String deviceLoginName) {
        this.deviceLoginName = deviceLoginName;
    }

    public String getDeviceInitPwd() {
        return deviceInitPwd;
    }

    public void setDeviceInitPwd(String deviceInitPwd) {
        this.deviceInitPwd = deviceInitPwd;
    }

    public String getDeviceLoginPwd() {
        return deviceLoginPwd;
    }

    public void setDeviceLoginPwd(String deviceLoginPwd) {
        this.deviceLoginPwd = deviceLoginPwd;
    }

    public List<StorageNetwork> getNetwork() {
        return network;
    }

    public void setNetwork(List<StorageNetwork> network) {
        this.network = network;
    }

    /**
     * Replaces the list with a new one when it is null or empty, so an empty list given earlier to
     * setNetwork is dropped rather than filled.
     */
    public void addNetwork(StorageNetwork storageNetwork) {
        if (CollectionUtils.isEmpty(this.network)) {
            this.network = new ArrayList<>();
        }
        this.network.add(storageNetwork);
    }

    public int getStartSlot() {
        return startSlot;
    }

    public void setStartSlot(int startSlot) {
        this.startSlot = startSlot;
    }

    public int getEndSlot() {
        return endSlot;
    }

    public void setEndSlot(int endSlot) {
        this.endSlot = endSlot;
    }

    /**
     * Despite the set prefix, this adds one node under nodeName, creating the map on first use. A
     * second call with the same name replaces that node's entry.
     */
    public void setClusterStorageNodeInfo(String nodeName, BlockNodeInfo blockNodeInfo) {
        if (clusterStorageNodeInfo == null) {
            clusterStorageNodeInfo = new HashMap<>();
        }
        clusterStorageNodeInfo.put(nodeName, blockNodeInfo);
    }

    public Map<String, BlockNodeInfo> getClusterStorageNodeInfo() {
        return clusterStorageNodeInfo;
    }

    public String getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public boolean isUseDedupeCompress() {
        return isUseDedupeCompress;
    }

    public void setUseDedupeCompress(boolean useDedupeCompress) {
        isUseDedupeCompress = useDedupeCompress;
    }

    public boolean isDualStack() {
        return isDualStack;
    }

    public void setDualStack(boolean dualStack) {
        isDualStack = dualStack;
    }

    public BlockNodeInfo getFirstManagerNode() {
        return firstManagerNode;
    }

    public void setFirstManagerNode(BlockNodeInfo firstManagerNode) {
        this.firstManagerNode = firstManagerNode;
    }

    public BlockNodeInfo getSecondManagerNode() {
        return secondManagerNode;
    }

    public void setSecondManagerNode(BlockNodeInfo secondManagerNode) {
        this.secondManagerNode = secondManagerNode;
    }

    public Map<String, VirtualStoragePool> getVirtualStoragePoolMap() {
        return virtualStoragePoolMap;
    }

    /**
     * Keyed by pool name, so adding a pool with an existing name replaces the earlier one.
     */
    public void addVirtualStoragePoolMap(String poolName, VirtualStoragePool virtualStoragePool) {
        if (virtualStoragePoolMap == null) {
            virtualStoragePoolMap = new HashMap<>();
        }
        virtualStoragePoolMap.put(poolName, virtualStoragePool);
    }

    public boolean isProductionPreinstall() {
        return isProductionPreinstall;
    }

    public void setProductionPreinstall(boolean productionPreinstall) {
        isProductionPreinstall = productionPreinstall;
    }

    public String getProductSeries() {
        return productSeries;
    }

    public void setProductSeries(String productSeries) {
        this.productSeries = productSeries;
    }

    public String getDeployScene() {
        return deployScene;
    }

    public void setDeployScene(String deployScene) {
        this.deployScene = deployScene;
    }

    public boolean isManagerPlaneIsolation() {
        return isManagerPlaneIsolation;
    }

    public void setManagerPlaneIsolation(boolean managerPlaneIsolation) {
        isManagerPlaneIsolation = managerPlaneIsolation;
    }

    public NetworkPlan getNetworkPlan() {
        return networkPlan;
    }

    public void setNetworkPlan(NetworkPlan networkPlan) {
        this.networkPlan = networkPlan;
    }

    public Map<String, EDSServiceConfig> getEdsServiceConfigMap() {
        return edsServiceConfigMap;
    }

    public void setHaMode(String haMode) {
        this.haMode = haMode;
    }

    public String getHaMode() {
        return haMode;
    }

    /**
     * Adds or replaces one pool's config rather than swapping the whole map.
     */
    public void setEdsServiceConfigMap(String poolName, EDSServiceConfig edsServiceConfig) {
        if (edsServiceConfigMap == null) {
            edsServiceConfigMap = new HashMap<>();
        }
        edsServiceConfigMap.put(poolName, edsServiceConfig);
    }

    public OBSConfigParam getObsConfigParam() {
        return obsConfigParam;
    }

    public void setObsConfigParam(OBSConfigParam obsConfigParam) {
        this.obsConfigParam = obsConfigParam;
    }

    public Map<String, Object> getNetworkParam() {
        return networkParam;
    }

    /**
     * The type parameter only shapes the call site. Values are stored as Object, so whoever reads
     * getNetworkParam must cast them back.
     */
    public <T> void setNetworkParam(String paramName, T param) {
        if (networkParam == null) {
            networkParam = new HashMap<>();
        }
        networkParam.put(paramName, param);
    }

    /**
     * 添加节点管理IP和BMC IP关系的映射
     *
     * @param bmcIp 节点BMC IP
     * @param omIp 节点管理IP
     */
    public void addBmcOmIpMap(String bmcIp, String omIp) {
        // A repeated BMC IP overwrites its earlier management IP.
        bmcOmIpMap.put(bmcIp, omIp);
    }

    /**
     * 通过bmcIp获取当前节点管理IP
     *
     * @param omIp bmcIp
     * @return 节点管理IP
     */
    public String getManagerIpByBmcIp(String omIp) {
        // The argument is used as the BMC IP key, and an unknown key gives an empty string instead
        // of null.
        if (bmcOmIpMap == null) {
            return "";
        }

        return bmcOmIpMap.getOrDefault(omIp, "");
    }
}
