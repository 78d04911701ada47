package com.huawei.restagent.protocol;

/**
 * Domain IDs passed to KMCA encrypt and decrypt.
 */
public class KmcaConstant {

    /**
     * PMS encryption domain Id
     */
    public final static int KMCA_DOMAIN_ID_PMS_ENCRYPT = 3;

}
