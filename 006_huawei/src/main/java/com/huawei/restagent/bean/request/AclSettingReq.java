/*
 * Serializable request body holding a list of AclSettingBean entries, with a no-argument
 * constructor and accessors so Jackson can build and read it.
 */
package com.huawei.restagent.bean.request;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.huawei.restagent.bean.domain.AclSettingBean;

import java.io.Serializable;
import java.util.List;

/**
 * @ClassName: AclSettingReq
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AclSettingReq implements Serializable {
    private static final long serialVersionUID = -7848952452701106644L;
    /**
     * The class-level NON_NULL setting drops this key from the JSON while the list is null; an
     * empty list is still written.
     */
    private List<AclSettingBean> aclSettingList;

    public AclSettingReq() {
        super();
    }

    public List<AclSettingBean> getAclSettingList() {
        return aclSettingList;
    }

    public void setAclSettingList(List<AclSettingBean> aclSettingList) {
        this.aclSettingList = aclSettingList;
    }

    @Override
    public String toString() {
        // A null list prints as "null" here.
        return "AclSettingReq [aclSettingList=" + aclSettingList + "]";
    }

}
