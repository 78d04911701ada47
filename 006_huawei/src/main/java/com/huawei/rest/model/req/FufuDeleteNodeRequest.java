/*
 * Names one data unit inside one cloud by id; fastjson writes cloudid and then dataunitid, which
 * matches Constant.DATA_UNIT_ID, and the setters store values without any check.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 删除节点.
 */
public class FufuDeleteNodeRequest {

    @JSONField(ordinal = 1, name = "cloudid")
    private String cloudId;

    @JSONField(ordinal = 2, name = "dataunitid")
    private String dataUnitID;

    public String getCloudId() {
        return cloudId;
    }

    public String getDataUnitID() {
        return dataUnitID;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setDataUnitID(String dataUnitID) {
        this.dataUnitID = dataUnitID;
    }
}
