/*
 * Forwards license operations for one storage cluster, identified by float_ip and cluster_name, to
 * the device manager REST API at that IP. It uses the DeploySession stored in ApplicationContext
 * under Utils.contactFileName(floatIp, clusterName). GET picks one of four license endpoints by
 * "type". PUT calls the license endpoint with an empty body. POST forwards a multipart upload.
 * Each path runs the inherited checkSession before reading the session; PUT and POST first also
 * require checkDeployStatus to return true. convertResp copies the device reply into the
 * RestResult.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.LicenseTypeEnum;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.utils.Utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Restful(url = "/deployment/license")
public class LicenseOperator extends DeployCommonOperator implements ResourceOperator {

    /**
     * This logger is created for LLDTemplateUploadOperator, so its entries appear under that
     * class's name.
     */
    private static final Logger logger = LogManager.getLogger(LLDTemplateUploadOperator.class);

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        JSONObject jsonObject = requestInfo.getRequestJsonObject();
        String floatIp = jsonObject.getString("float_ip");
        String clusterName = jsonObject.getString("cluster_name");
        // The type is compared case-insensitively against the LicenseTypeEnum values; a request
        // without "type" fails with NullPointerException at the first comparison.
        String type = jsonObject.getString("type");

        checkSession(floatIp, clusterName);
        // The session map is keyed by the same value the other methods build from float_ip and
        // cluster_name.
        String key = Utils.contactFileName(floatIp, clusterName);
        DeploySession deploySession = ApplicationContext.getDeploySession().get(key);
        String url;
        // Each endpoint embeds the session's serial number; for sn "S1", the active type gives
        // /deviceManager/rest/S1/license/activelicense.
        if (type.equalsIgnoreCase(LicenseTypeEnum.ACTIVE.getValue())) {
            url = String.format("/deviceManager/rest/%s/license/activelicense", deploySession.getSn());
        } else if (type.equalsIgnoreCase(LicenseTypeEnum.INACTIVE.getValue())) {
            url = String.format("/deviceManager/rest/%s/license/inactivelicense", deploySession.getSn());
        } else if (type.equalsIgnoreCase(LicenseTypeEnum.INACTIVE_STATUS.getValue())) {
            url = String.format("/deviceManager/rest/%s/license/getInActLicenseStatus", deploySession.getSn());
        } else if (type.equalsIgnoreCase(LicenseTypeEnum.FEATURE.getValue())) {
            url = String.format("/deviceManager/rest/%s/license/feature", deploySession.getSn());
        } else {
            logger.error("param error.");
            // An unrecognised type is rejected before any remote call is made.
            throw new CustomException(48322128L);
        }
        RestfulRespBuilder resp = RestConnect.getInstance().get(floatIp, url, deploySession);
        RestResult result = new RestResult();
        convertResp(result, resp);
        return result;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        JSONObject jsonObject = requestInfo.getRequestJsonObject();
        String floatIp = jsonObject.getString("float_ip");
        String clusterName = jsonObject.getString("cluster_name");

        // The deploy-status check runs before the session check, so a cluster whose deploy status
        // check fails gets 48322169 whatever its session state.
        if(!checkDeployStatus(floatIp, clusterName)) {
            logger.error("The file upload Request not a Multipart Request");
            throw new CustomException(48322169L);
        }

        checkSession(floatIp, clusterName);
        String key = Utils.contactFileName(floatIp, clusterName);
        DeploySession deploySession = ApplicationContext.getDeploySession().get(key);
        String url = String.format("/deviceManager/rest/%s/license", deploySession.getSn());
        RestfulRespBuilder resp = RestConnect.getInstance().put(floatIp, url, deploySession,"");
        RestResult result = new RestResult();
        convertResp(result, resp);
        return result;
    }

    private void convertResp(RestResult result, RestfulRespBuilder resp) {
        // Null fields in the device reply are skipped, so the RestResult keeps its defaults for
        // them.
        if(resp.getData() != null) {
            result.setData(resp.getData());
        }
        if(resp.getResult() != null) {
            result.convert(resp.getResult());
        }
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();
        HttpServletRequest request = requestInfo.getRequest();
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // Rejected before float_ip and cluster_name are read.
        if (!isMultipart) {
            logger.error("The file upload Request not a Multipart Request");
            throw new CustomException(48322128L);
        }
        JSONObject jsonObject = requestInfo.getRequestJsonObject();
        String floatIp = jsonObject.getString("float_ip");
        String clusterName = jsonObject.getString("cluster_name");
        String name = Utils.contactFileName(floatIp, clusterName);
        try {
            // check deploy state
            if(!checkDeployStatus(floatIp, clusterName)) {
                logger.error("The file upload Request not a Multipart Request");
                throw new CustomException(48322169L);
            }
            checkSession(floatIp, clusterName);
            String sn = ApplicationContext.getDeploySession().get(name).getSn();
            // The whole RequestInfo is handed to post together with the session, targeting the
            // file/license/Upload path for this serial number.
            RestfulRespBuilder resp = RestConnect.getInstance().post(floatIp,
                    String.format("/deviceManager/rest/%s/file/license/Upload", sn),
                    ApplicationContext.getDeploySession().get(name), requestInfo);
            convertResp(result, resp);
            return result;
        } catch (Exception e) {
            // Every failure in the try is reported as 200010. This includes the CustomException
            // 48322169 thrown above and any thrown by checkSession.
            logger.error("upload license failed, [{}]", e);
            throw new CustomException(200010L);
        }

    }

}
