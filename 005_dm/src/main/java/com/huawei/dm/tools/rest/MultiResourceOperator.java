package com.huawei.dm.tools.rest;

/**
 * <Description>multiple resources generally has multiple types, one request
 * has corresponding resource type
 * 
 */
public interface MultiResourceOperator extends ResourceOperator {
    /**
     * the method whether can process a REST request. if return true, caller
     * will call method of this class to perform a business process
     * 
     * @param requestPath the URL path
     * @param method the REST http method, e.g. GET
     * @return whether can process
     */
    public boolean canProcessURL(String requestPath, String method);
}
