/*
 * Tomcat NIO HTTP/1.1 protocol whose configured keystore password is stored encrypted; init
 * decrypts it with KMCA in the PMS domain before the normal startup.
 */
package com.huawei.restagent.protocol;

import org.apache.coyote.http11.Http11NioProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tomcat Handler
 *
 */
public class RestagentHttp11Protocol extends Http11NioProtocol {

    private static final Logger LOG = LoggerFactory.getLogger(RestagentHttp11Protocol.class);

    /**
     * Decrypts the keystore password with KMCA before initializing the protocol
     */
    @Override
    public void init() {
        String password = this.getKeystorePass();
        String realPassword = new KmcaCryptProvider().decryptWithDomainId(password, KmcaConstant.KMCA_DOMAIN_ID_PMS_ENCRYPT);
        // If decryption fails, the password set here is "", and any startup exception is logged
        // and rethrown as an IllegalStateException.
        this.setKeystorePass(realPassword);
        try {
            super.init();
        }catch (Exception e){
            LOG.error("init tomcat password error", e);
            throw new IllegalStateException("init tomcat protocol failed", e);
        }
    }
}
