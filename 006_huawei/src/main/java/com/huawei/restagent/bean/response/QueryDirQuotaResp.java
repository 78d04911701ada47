/*
 * Holds the reply to a directory quota query: a list of quota entries and an error. Jackson leaves
 * out null fields when this is written, so a reply that carries only an error omits data, and a
 * successful reply can omit error.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.huawei.restagent.bean.ErrorInfo;
import com.huawei.restagent.bean.domain.DirQuotaInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of GET /quotas: the capacity and file entries of a directory.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class QueryDirQuotaResp implements Serializable
{
    private static final long serialVersionUID = -572291670429200946L;

    /**
     * Holds one DirQuotaInfo for each entry returned; it is null rather than empty when unset, and
     * NON_NULL then drops the key.
     */
    private List<DirQuotaInfo> data;

    private ErrorInfo error;

    public List<DirQuotaInfo> getData()
    {
        return data;
    }

    public void setData(List<DirQuotaInfo> data)
    {
        this.data = data;
    }

    public ErrorInfo getError()
    {
        return error;
    }

    public void setError(ErrorInfo error)
    {
        this.error = error;
    }

    @Override
    public String toString()
    {
        // Lists both fields by their own toString and prints null for an unset one.
        return "QueryDirQuotaResp [data=" + data + ", error=" + error + "]";
    }
}
