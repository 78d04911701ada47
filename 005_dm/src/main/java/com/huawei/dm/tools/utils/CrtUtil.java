/*
 * Parses raw certificate bytes into an X509Certificate with the JDK X.509 CertificateFactory,
 * through one shared eagerly created instance. The in-memory stream is closed whatever the parse
 * outcome.
 */
package com.huawei.dm.tools.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 证书工具类
 */
public final class CrtUtil {
    private static final Logger LOGGER = Logger.getLogger(CrtUtil.class.getName());

    /**
     * This is the only instance; the private constructor keeps other code from creating more.
     */
    private static final CrtUtil INSTANCE = new CrtUtil();

    private CrtUtil() {

    }

    public static CrtUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 把证书buff转换为X509Certificate对象
     *
     * @param crt 证书内容
     * @return java.security.cert.X509Certificate
     * @throws GeneralSecurityException 安全异常
     * @throws IOException              IO异常
     */
    public Optional<X509Certificate> readCertBuf(byte[] crt) throws GeneralSecurityException, IOException {
        // Null input skips parsing and reaches the IOException at the end of the method, so
        // callers never get an empty Optional for null.
        if (crt != null) {
            InputStream ins = new ByteArrayInputStream(crt);
            try {
                Object obj = CertificateFactory.getInstance("X.509").generateCertificate(ins);
                if (obj instanceof X509Certificate) {
                    X509Certificate certificate = (X509Certificate) obj;
                    return Optional.of(certificate);
                }
                // This is reached only when the factory yields a certificate that is not an
                // X509Certificate; the caller then gets an empty Optional instead of an exception.
                return Optional.empty();
            } finally {
                // A close failure is only logged, so it cannot replace the parse result or the
                // exception already propagating.
                try {
                    ins.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Close byte array failed.");
                }
            }
        }

        throw new IOException("Certificate data is empty.");
    }

}
