/*
 * Creates storage pools on a cluster through its REST API, using the pools described in the loaded
 * template. createPool records the names of pools to skip and has the template parser fill the
 * cluster's virtual pools. For each remaining pool it scans every disk pool's servers for unused
 * disks, assigns main-storage and cache roles by slot range and count, and trims vnode layouts
 * when required. Each pool is then reshaped into the request format and posted. Only after all
 * posts are the responses checked: the first failure becomes a CustomException, and otherwise the
 * task IDs are collected.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.SecurityEnum;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.fsm.Media;
import com.huawei.dm.tools.bean.fsm.ServerList;
import com.huawei.dm.tools.bean.fsm.StoragePool;
import com.huawei.dm.tools.bean.fsm.VirtualStoragePool;
import com.huawei.dm.tools.common.Constants;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.service.template.parser.StoragePoolParser;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeployPoolService {
    private static final Logger logger = LogManager.getLogger(DeployPoolService.class);

    /**
     * 扫描服务器磁盘信息
     *
     * @param nodeIps 节点ip
     * @return 查询磁盘介质信息返回值
     */
    public JSONObject scanServerMedia(List<String> nodeIps, String floatIp, DeploySession deploySession)
            throws CustomException {
        // One scan request covers all given servers, with the body shaped as a nodeIpList array.
        String params = buildRequestBody(nodeIps);
        logger.info("url {} request body {}", "/dsware/service/vsan/scanServerMedia", params);
        JSONObject jsonObject =
                RestConnect.getInstance()
                        .postJSONResp(floatIp, "/dsware/service/vsan/scanServerMedia", deploySession, params);
        // A top-level result other than "0" fails the whole scan with a fixed code, before
        // per-server failures are looked at.
        if (!jsonObject.getString("result").equals(String.valueOf(0))) {
            logger.error("scanServerMedia failed");
            throw new CustomException(48322201L);
        }
        JSONArray failedServers = jsonObject.getJSONArray("failedServers");
        if (failedServers != null && !failedServers.isEmpty()) {
            logger.error("scanServerMedia failedServers = [{}]", failedServers);
            // Only the first failed server is reported. Its errorCode string goes through str2Long
            // with the scan-failure code as the default.
            String errorCode = ((JSONObject) failedServers.get(0)).getString("errorCode");
            String desc = ((JSONObject) failedServers.get(0)).getString("desc");
            String suggestion = ((JSONObject) failedServers.get(0)).getString("suggestion");
            long errCode = StringUtils.str2Long(errorCode, 48322201L);
            throw new CustomException(errCode, desc, suggestion);
        }

        // Callers read each server's disks from this response's servers object, keyed by node
        // management IP.
        return jsonObject;
    }

    /**
     * 构造
     *
     * @param nodeIps ip列表
     */
    private String buildRequestBody(List<String> nodeIps) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("nodeIpList", nodeIps);
        return jsonObject.toJSONString();
    }

    /**
     * Names of pools that already exist on the cluster. createPool sets this and the request
     * builder reads it, so it is per-call state kept on the instance.
     */
    private List<String> poolNameList;

    /**
     * Returns the task IDs of the create requests, skipping pools named in list. The session is
     * found under the float-IP/cluster-name key. The responses sit in a HashMap, so the task IDs
     * come back in no fixed pool order.
     */
    public List<Integer> createPool(FusionStorage fusionStorage, List<String> list) throws CustomException {
        this.poolNameList = list;
        List<Integer> result = new ArrayList<>();
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterName);
        DeploySession deploySession = ApplicationContext.getDeploySession().get(key);
        Map<VirtualStoragePool, JSONObject> virtualStoragePoolMap = new HashMap<>();

        // Every pool is posted here before any response is inspected. A failing pool therefore
        // does not stop the posts for the pools after it.
        buildNewTemplateCreateStorageParam(fusionStorage, floatIp, deploySession, virtualStoragePoolMap);
        sendCreatePoolRequest(result, virtualStoragePoolMap);

        return result;
    }

    private void sendCreatePoolRequest(List<Integer> result, Map<VirtualStoragePool, JSONObject> virtualStoragePoolMap) {
        Set<Map.Entry<VirtualStoragePool, JSONObject>> entries = virtualStoragePoolMap.entrySet();
        for (Map.Entry<VirtualStoragePool, JSONObject> respones : entries) {
            VirtualStoragePool storagePool = respones.getKey();
            JSONObject resp = respones.getValue();
            // First failure shape: a numeric, non-zero top-level result, answered with the default
            // code. Past this check, result is read as an object that carries code.
            if (org.apache.commons.lang3.StringUtils.isNumeric(resp.getString("result"))
                    && resp.getInteger("result") != 0) {
                logger.error("http error {}", resp);
                throw new CustomException(Constants.DEFALT_CODE);
            }
            if (!resp.getJSONObject("result").getString("code").equals(String.valueOf(0))) {
                logger.error("create pool failed with info [{}]", JSON.toJSONString(storagePool));
                JSONObject respObject = resp.getJSONObject("result");
                // errorCode is parsed first with a fixed default, then replaced by the code field
                // whenever that key exists.
                long errorCode =
                        StringUtils.str2Long(respObject.getString("errorCode"), 37000212L);
                if (respObject.containsKey("code")) {
                    errorCode = respObject.getLongValue("code");
                } else {
                    logger.warn("cannot fetch error code from response, use default error code");
                }
                // Prefers the localized description, falling back to the plain one when that is
                // null or empty.
                String description =
                        org.apache.commons.lang3.StringUtils.isNotEmpty(respObject.getString("i18n_description"))
                                ? respObject.getString("i18n_description") : respObject.getString("description");
                String suggestion = respObject.getString("suggestion");
                // When details sit under detail and there is no top-level suggestion, the code,
                // description and suggestion all come from that detail object instead.
                if (respObject.containsKey("detail") && !respObject.containsKey("suggestion")) {
                    JSONObject errorMessage = getErrorMessageObj(respObject);
                    errorCode = errorMessage.getLongValue("errorCode");
                    description = org.apache.commons.lang3.StringUtils
                            .isNotEmpty(errorMessage.getString("i18n_description"))
                            ? errorMessage.getString("i18n_description") : errorMessage.getString("description");
                    suggestion = errorMessage.getString("suggestion");
                }
                logger.info("resp is {}, error message: {}, {}, {}", respObject, errorCode, suggestion, description);
                throw new CustomException(errorCode, description, suggestion);
            }

            result.add(resp.getJSONObject("data").getInteger("taskId"));
        }
    }

    private JSONObject getErrorMessageObj(JSONObject respObject) {
        // detail may be a single object or an array. For an array, only its first element is used.
        Object errorMessageObj = respObject.get("detail");

        if (errorMessageObj instanceof JSONArray) {
            errorMessageObj = ((JSONArray) errorMessageObj).get(0);
        }
        return (JSONObject) errorMessageObj;
    }

    private void buildNewTemplateCreateStorageParam(FusionStorage fusionStorage, String floatIp,
            DeploySession deploySession, Map<VirtualStoragePool, JSONObject> virtualStoragePoolMap) {
        StoragePoolParser storagePoolParser = StoragePoolParser.getInstance();
        // The parser fills the cluster's virtual pool map from the first template's file, and the
        // loop below reads that map.
        storagePoolParser.parseParentStoragePool(ApplicationContext.getTemplate().get(0).getPath(), fusionStorage);
        List<VirtualStoragePool> virtualStoragePoolList =
                new ArrayList<>(fusionStorage.getVirtualStoragePoolMap().values());
        logger.info("virtualStoragePoolList is {}:", virtualStoragePoolList);
        for (VirtualStoragePool storagePool : virtualStoragePoolList) {
            // Pools already on the cluster are skipped by name, so only the missing ones are
            // posted.
            if (poolNameList.contains(storagePool.getStoragePoolName())) {
                logger.info("pool:{} has been created, ignore.", storagePool.getStoragePoolName());
                continue;
            }
            // Each disk pool triggers its own media scan and rewrites its server lists with the
            // chosen media. This must happen before serialization so the request body carries
            // those disks.
            for (StoragePool diskPool : storagePool.getDiskPoolMap().values()) {
                setStoragePool(floatIp, deploySession, diskPool, fusionStorage, storagePool);
            }
            // Round-trips the pool through JSON to get a mutable JSONObject that changeJsonKey can
            // reshape.
            JSONObject param = JSONObject.parseObject(JSON.toJSONString(storagePool));
            changeJsonKey(param);
            logger.info("create storage pool request params: {}", JSON.toJSONString(param));
            virtualStoragePoolMap.put(storagePool, RestConnect.getInstance().postJSONResp(floatIp,
                    "/api/v2/data_service/storagepool", deploySession, JSON.toJSONString(param)));
        }
    }

    /**
     * Reshapes the serialized pool into the create request. diskPoolMap is flattened into
     * diskPoolList, each disk pool's poolPara becomes diskPoolParam and its poolName becomes
     * diskPoolName, and the top-level redundancy values are copied into every disk pool. Example:
     * numDataUnits "-1" with a non-replication policy leaves only numParityUnits at the top level.
     * Each diskPoolParam then holds replicaNum and numParityUnits but no numDataUnits.
     */
    private void changeJsonKey(JSONObject dswareParam) {
        logger.info("before change: {}", dswareParam);
        dswareParam.put("createSource", "DeviceManager");
        dswareParam.put("createType", "custom");
        Map<String, Object> diskPoolMap =
                JSONObject.toJavaObject((JSONObject) dswareParam.get("diskPoolMap"), Map.class);
        List<Object> diskPoolListParam = new ArrayList<>(diskPoolMap.values());
        String numDataUnits = dswareParam.getString("numDataUnits");
        String numParityUnits = dswareParam.getString("numParityUnits");
        String replicaNum = dswareParam.getString("replicaNum");
        // "-1" marks numDataUnits as absent. Removing the key here is what makes the per-disk-pool
        // containsKey check below drop it too.
        if ("-1".equals(numDataUnits)) {
            logger.warn("excel do not contains numDataUnits, remove this key");
            dswareParam.remove("numDataUnits");
        }
        diskPoolListParam.forEach(obj -> {
            Map<String, Object> tmp = (Map<String, Object>) obj;
            Map<String, String> diskPoolParam = (Map<String, String>) tmp.get("poolPara");
            diskPoolParam.put("replicaNum", replicaNum);
            if (dswareParam.containsKey("numDataUnits")) {
                diskPoolParam.put("numDataUnits", numDataUnits);
            } else {
                diskPoolParam.remove("numDataUnits");
            }
            diskPoolParam.put("numParityUnits", numParityUnits);
            // numFaultTolerance is removed from every disk pool whatever the policy.
            diskPoolParam.remove("numFaultTolerance");
            diskPoolParam.put("diskPoolName", diskPoolParam.get("poolName"));
            tmp.put("diskPoolParam", diskPoolParam);
            tmp.remove("poolPara");
            String diskPoolName = (String) tmp.get("poolName");
            tmp.put("diskPoolName", diskPoolName);
            tmp.remove("poolName");
        });
        dswareParam.put("diskPoolList", diskPoolListParam);
        dswareParam.remove("diskPoolMap");
        // Only the top level is pruned by policy. Replication drops the parity, data-unit and
        // fault-tolerance fields, and any other policy drops replicaNum.
        if (dswareParam.get("redundancyPolicy").equals("replication")) {
            dswareParam.remove("numParityUnits");
            dswareParam.remove("numDataUnits");
            dswareParam.remove("numFaultTolerance");
        } else {
            dswareParam.remove("replicaNum");
        }
        logger.info("after change: {}", dswareParam);
    }

    /**
     * Scans the disk pool's servers once and assigns roles to their unused disks. When the pool's
     * security level is VNODE_EN it also trims each server's vnode layout. Finally it drops
     * servers left with no media, so they do not appear in the request.
     */
    private void setStoragePool(String floatIp, DeploySession deploySession, StoragePool diskPool,
            FusionStorage fusionStorage, VirtualStoragePool storagePool) {
        logger.info("create storage pool parames {}", JSON.toJSONString(diskPool));
        List<String> nodeIps =
                diskPool.getServerList().stream().map(ServerList::getNodeMgrIp).collect(Collectors.toList());
        JSONObject jsonObject = scanServerMedia(nodeIps, floatIp, deploySession);
        String mainType = diskPool.getPoolPara().getStorageMediaType();
        String cacheType = diskPool.getPoolPara().getCacheMediaType();
        String securityLevel = storagePool.getSecurityLevel();
        for (ServerList serverList : diskPool.getServerList()) {
            setMedia(fusionStorage, jsonObject, mainType, cacheType, serverList, securityLevel);
            if (SecurityEnum.VNODE_EN.getName().equals(securityLevel)) {
                checkVnodeMedia(serverList);
            }
        }
        List<ServerList> serverLists = diskPool.getServerList().stream()
                .filter(serverList -> !CollectionUtils.isEmpty(serverList.getMediaList())).collect(Collectors.toList());
        diskPool.setServerList(serverLists);
    }

    /**
     * Balances main-storage disks across vnodes so each group keeps diskNum / vnodeCount, the
     * share, and the remainder gives one extra disk to that many larger groups. Groups are visited
     * smallest first and trimmed from the end of their scan order. If the smallest group is below
     * the share, the share drops to its size and each group keeps the lesser of its size and share
     * + 1. Example: diskNum 10 with groups of 3, 4 and 5 keeps 3, 4 and 3. Example: diskNum 12
     * with groups of 2, 5 and 6 keeps 2, 3 and 3.
     */
    private void checkVnodeMedia(ServerList serverList) {
        List<Media> mainMediaList = serverList.getMediaList().stream()
                .filter(media -> "main_storage".equals(media.getMediaRole())).collect(Collectors.toList());
        Map<Integer, List<Media>> vNodeGroup =
                mainMediaList.stream().collect(Collectors.groupingBy(Media::getVNodeId));
        List<Map.Entry<Integer, List<Media>>> list = new ArrayList<>(vNodeGroup.entrySet());
        list.sort(Comparator.comparingInt(o -> o.getValue().size()));
        Set<Integer> vnodeIdSet = serverList.getMediaList().stream()
                .filter(media -> "main_storage".equals(media.getMediaRole())).map(media -> media.getVNodeId())
                .collect(Collectors.toSet());
        // An integer division by the number of distinct vnodes; a server with no main-storage
        // media returns before it.
        if (vnodeIdSet.isEmpty()) {
            return;
        }
        int minMediaNum = serverList.getDiskNum() / vnodeIdSet.size();
        int minflag = 0;
        // minflag 1 means the smallest group cannot reach the share, so the share is lowered to
        // that group's size.
        if (minMediaNum > list.get(0).getValue().size()) {
            minMediaNum = list.get(0).getValue().size();
            minflag = 1;
        }
        // Number of groups still allowed one disk above the share, counted down as those extra
        // disks are handed out.
        int maxMediaSize = serverList.getDiskNum() % vnodeIdSet.size();
        List<Integer> slotIdList = new ArrayList<>();
        for (Map.Entry<Integer, List<Media>> entry : list) {
            int removeMediaNum = entry.getValue().size() - minMediaNum;
            if (minflag == 1 && entry.getValue().size() - minMediaNum < 2) {
                slotIdList.addAll(entry.getValue().stream().map(Media::getPhySlotId).collect(Collectors.toList()));
                continue;
            } else if (minflag == 1) {
                removeMediaNum = entry.getValue().size() - minMediaNum - 1;
            } else if (minflag == 0 && maxMediaSize > 0 && removeMediaNum > 0) {
                removeMediaNum = entry.getValue().size() - minMediaNum - 1;
                maxMediaSize--;
            }
            for (int i = 1; i <= removeMediaNum; i++) {
                entry.getValue().remove(entry.getValue().size() - 1);
            }
            slotIdList.addAll(entry.getValue().stream().map(Media::getPhySlotId).collect(Collectors.toList()));
            logger.info("vnode id:{}. slot id in the vnode:{}", entry.getKey(),
                    entry.getValue().stream().map(Media::getPhySlotId).collect(Collectors.toList()));
        }
        logger.info("slot id of media to remove: {}", slotIdList);
        // The groups are new lists built by groupingBy, so trimming them changed nothing yet. This
        // removes every main-storage media whose slot was not kept and leaves cache media alone.
        serverList.getMediaList().removeIf(media -> !slotIdList.contains(media.getPhySlotId())
                && "main_storage".equals(media.getMediaRole()));
    }

    /**
     * Rebuilds the server's media list from the scan results. Only unused disks with a non-empty
     * ESN, of the main or cache type and with a slot id below 5000 are considered, in the order
     * the scan returns them.
     */
    private void setMedia(FusionStorage fusionStorage, JSONObject jsonObject, String mainType, String cacheType,
            ServerList serverList, String securityLevel) {
        int startSlot = serverList.getStartSlot();
        int endSlot = serverList.getEndSlot();
        int startCacheSlot = serverList.getStartCacheSlot();
        int endCacheSlot = serverList.getEndCacheSlot();
        int storageDiskNum = serverList.getDiskNum();
        int cacheDiskNum = serverList.getCacheDiskNum();
        // Clearing first makes a repeated run start from the scan, not from earlier picks.
        if (!CollectionUtils.isEmpty(serverList.getMediaList())) {
            serverList.getMediaList().clear();
        }
        JSONArray serverMediaInfo = jsonObject.getJSONObject("servers").getJSONArray(serverList.getNodeMgrIp());
        logger.info("scan media result: {}", serverMediaInfo);
        for (int i = 0; i < serverMediaInfo.size(); i++) {
            JSONObject obj = serverMediaInfo.getJSONObject(i);
            String mediaType = obj.getString("mediaType");
            String mediaRole = obj.getString("mediaRole");
            String phyDevEsn = obj.getString("phyDevEsn");
            int mediaSize = obj.getInteger("mediaSize");
            int phySlotId = obj.getInteger("phySlotId");
            int vNodeId = obj.getInteger("vNodeId");
            if (phySlotId < 5000 && isNoUseMedia(mainType, cacheType, mediaType, mediaRole, phyDevEsn)) {
                Media media = new Media();
                media.setPhyDevEsn(phyDevEsn);
                media.setMediaSize(mediaSize);
                media.setPhySlotId(phySlotId);
                media.setMediaType(mediaType);
                media.setVNodeId(vNodeId);
                if (fusionStorage.isNewTemplate()) {
                    // Under VNODE_EN every matching main disk in the slot range is taken with no
                    // count limit, and checkVnodeMedia trims them afterwards.
                    if (SecurityEnum.VNODE_EN.getName().equals(securityLevel)) {
                        if (mediaType.equals(mainType)
                                && phySlotId >= startSlot
                                && phySlotId <= endSlot) {
                            media.setMediaRole("main_storage");
                            serverList.addMediaList(media);
                        }
                    } else {
                        // Otherwise main disks are taken in scan order until diskNum is used up.
                        // For example, diskNum 2 with three matching slots keeps the first two
                        // returned.
                        if (mediaType.equals(mainType)
                                && storageDiskNum > 0
                                && phySlotId >= startSlot
                                && phySlotId <= endSlot) {
                            media.setMediaRole("main_storage");
                            storageDiskNum--;
                            serverList.addMediaList(media);
                        }
                    }
                    // Cache disks follow the same count-and-range rule, using their own slot range
                    // and cacheDiskNum.
                    if (mediaType.equals(cacheType)
                            && cacheDiskNum > 0
                            && phySlotId >= startCacheSlot
                            && phySlotId <= endCacheSlot) {
                        media.setMediaRole("osd_cache");
                        cacheDiskNum--;
                        serverList.addMediaList(media);
                    }
                } else {
                    setOldTemplateMedia(mainType, serverList, mediaType, phySlotId, media);
                }
            }
        }
    }

    /**
     * For old templates, main-type disks must fall in the main slot range. Any other type, which
     * isNoUseMedia has already limited to the cache type, becomes cache with no slot range or
     * count limit.
     */
    private void setOldTemplateMedia(String mainType, ServerList serverList, String mediaType, int phySlotId,
            Media media) {
        if (mediaType.equals(mainType)
                && phySlotId >= serverList.getStartSlot() && phySlotId <= serverList.getEndSlot()) {
            media.setMediaRole("main_storage");
            serverList.addMediaList(media);
        }
        if (!mediaType.equals(mainType)) {
            media.setMediaRole("osd_cache");
            serverList.addMediaList(media);
        }
    }

    private boolean isNoUseMedia(String mainType, String cacheType, String mediaType, String mediaRole,
            String phyDevEsn) {
        // Admits a scanned disk only when its role is no_use, its ESN is non-empty and its type
        // matches the main or cache type, so disks in use or of other types never enter a pool.
        return mediaRole.equals("no_use")
                && org.apache.commons.lang3.StringUtils.isNotEmpty(phyDevEsn)
                && (mediaType.equals(mainType) || mediaType.equals(cacheType));
    }
}
