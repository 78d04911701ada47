/*
 * Manages iSCSI on a storage cluster over its REST API: switching iSCSI on or off for a list of
 * IPs, listing configured portals, and adding portals not yet present. Every call posts to the
 * cluster float IP with the deploy session stored under the float IP and cluster name key.
 * addIscsiPort first queries the existing portals, then skips or trims each requested portal
 * before posting it. Replies to the changing calls go through parseResponse, which turns any
 * non-"0" result into a CustomException. One stateless shared instance is reached through
 * getInstance.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.fsm.IscsiPortDto;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ISCSIService {
    private static final Logger logger = LogManager.getLogger(ISCSIService.class);

    private static final ISCSIService INSTANCE = new ISCSIService();

    public static ISCSIService getInstance() {return INSTANCE;}

    /**
     * 初始化 ISCSI IP
     */
    public void setIscsiSwitch(FusionStorage fusionStorage, int enableSwitch, List<String> ips) throws CustomException {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        JSONObject params = new JSONObject();
        params.put("ips", ips);
        params.put("switch", enableSwitch);
        logger.info("configIscsiSwitch params= {}", params);
        JSONObject resp = RestConnect.getInstance()
                .postJSONResp(floatIp,
                        "/dsware/service/configIscsiSwitch", ApplicationContext.getDeploySession().get(key),
                        params.toJSONString());
        logger.info("configIscsiSwitch response= {}, ", resp);
        parseResponse(resp);
    }

    /**
     * Returns an empty list, never null, when the reply is null, its result is not "0", or
     * nodeResultList is missing or empty; otherwise the portals of each non-null node are
     * flattened into one list.
     */
    public List<IscsiPortDto> queryIscsiPort(FusionStorage fusionStorage) {
        List<IscsiPortDto> iscsiPortDtos = new ArrayList<>();
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        JSONObject resp = RestConnect.getInstance()
                .postJSONResp(floatIp,
                        "/dsware/service/cluster/dswareclient/queryIscsiPortal",
                        ApplicationContext.getDeploySession().get(key),
                        JSONObject.toJSONString(new JSONObject()));
        logger.info("queryIscsiPortal response= {}, ", resp);
        if (resp != null && "0".equals(resp.getString("result"))) {
            JSONArray nodeResultList = resp.getJSONArray("nodeResultList");
            if (nodeResultList != null && !nodeResultList.isEmpty()) {
                for (int i = 0; i < nodeResultList.size(); i++) {
                    JSONObject nodeResult = nodeResultList.getJSONObject(i);
                    if (nodeResult != null) {
                        List<IscsiPortDto> subIscsiPorts = getIscsiPortDtos(nodeResult);
                        if (!subIscsiPorts.isEmpty()) {
                            iscsiPortDtos.addAll(subIscsiPorts);
                        }
                    }
                }
                return iscsiPortDtos;
            }
        }
        return iscsiPortDtos;
    }

    private List<IscsiPortDto> getIscsiPortDtos(JSONObject nodeResult) {
        List<IscsiPortDto> iscsiPortDtos = new ArrayList<>();
        List<String> nodeIp = new ArrayList<>();
        nodeIp.add(nodeResult.getString("nodeMgrIp"));
        JSONArray iscsiList = nodeResult.getJSONArray("iscsiPortalList");
        if (iscsiList != null && !iscsiList.isEmpty()) {
            Iterator iterator = iscsiList.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj == null || !(obj instanceof JSONObject)) {
                    continue;
                }
                JSONObject iscsiObj = (JSONObject) obj;
                String iscsiPortal = iscsiObj.getString("iscsiPortal");
                IscsiPortDto dto = new IscsiPortDto();
                dto.setIscsiIp(StringUtils.substringBeforeLast(iscsiPortal, ":"));
                dto.setIscsiPort(StringUtils.substringAfterLast(iscsiPortal, ":"));
                // All DTOs from one node share this single-element list holding that node's
                // nodeMgrIp.
                dto.setNodeMgrIps(nodeIp);
                iscsiPortDtos.add(dto);
            }
        }
        return iscsiPortDtos;
    }

    /**
     * 配置iscsi ip
     */
    public void addIscsiPort(FusionStorage fusionStorage, List<IscsiPortDto> list) throws CustomException {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        // Existing portals are queried once before the loop, so portals added inside the loop are
        // not seen when later entries are checked.
        List<IscsiPortDto> queryIscsiPorts = queryIscsiPort(fusionStorage);
        logger.info("queryIscsiPorts = {}", JSONArray.toJSONString(queryIscsiPorts));
        for (IscsiPortDto iscsiPortDto : list) {
            if (!isNeedAdd(queryIscsiPorts, iscsiPortDto)) {
                logger.info("no need addIscsiPortal iscsi= {}", JSONObject.toJSONString(iscsiPortDto));
                continue;
            }
            logger.info("addIscsiPortal params= {}", JSONObject.toJSONString(iscsiPortDto));
            JSONObject resp = RestConnect.getInstance()
                    .postJSONResp(floatIp, "/dsware/service/cluster/dswareclient/addIscsiPortal",
                            ApplicationContext.getDeploySession().get(key),
                            JSONObject.toJSONString(iscsiPortDto));
            logger.info("addIscsiPortal response= {}, ", resp);
            // A failed add throws and stops the loop; portals already added stay in place.
            parseResponse(resp);
        }
    }

    // false 表示不需要 true表示需要
    private boolean isNeedAdd(List<IscsiPortDto> queryIscsiPorts, IscsiPortDto iscsiPortDto) {
        if (queryIscsiPorts.isEmpty()) {
            return true;
        }
        Optional<IscsiPortDto> opt = queryIscsiPorts.stream().filter(iscsi -> iscsiPortDto.getIscsiIp().equals(iscsi.getIscsiIp()) && iscsiPortDto.getIscsiPort().equals(iscsi.getIscsiPort())).findFirst();
        if (!opt.isPresent()) {
            return true;
        }
        IscsiPortDto filterIscsi = opt.get();
        List<String> ips = new ArrayList<>();
        ips.addAll(iscsiPortDto.getNodeMgrIps());
        ips.removeIf(ip -> filterIscsi.getNodeMgrIps().contains(ip));
        if (ips.isEmpty()) {
            return false;
        } else {
            iscsiPortDto.setNodeMgrIps(ips);
            return true;
        }
    }

    /**
     * Result "2" takes errorCode from the top level and uses the description as both message and
     * suggestion; any other non-"0" result takes the code and suggestion from the first "detail"
     * entry, or throws the fixed code 37000212 when detail is missing or empty.
     */
    private void parseResponse(JSONObject resp) {
        String resultCode = resp.getString("result");
        if (!resultCode.equals(String.valueOf(0))) {
            if (resultCode.equals(String.valueOf(2))) {
                long errorCode = Long.valueOf(resp.getString("errorCode"));
                throw new CustomException(errorCode, resp.getString("description"), resp.getString("description"));
            } else {
                JSONArray errorArr = resp.getJSONArray("detail");
                if (errorArr != null && !errorArr.isEmpty()) {
                    JSONObject errorObj = errorArr.getJSONObject(0);
                    long errorCode = Long.valueOf(errorObj.getString("errorCode"));
                    throw new CustomException(errorCode, resp.getString("description"), errorObj.getString("description"));
                } else {
                    throw new CustomException(37000212L);
                }
            }
        }
    }
}
