package com.huawei.dm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Util {
    private static final Logger LOGGER = Logger.getLogger(Util.class.getName());

    private Util() {
    }

    private static final Util INSTANCE = new Util();
    
    public static Util getInstance() {
    	return INSTANCE;
    }

    /**
     * Read an X509Certificate object from the specified bytes encoding the certificate per X.509 format.
     *
     * @param signCert
     *            The certificate data
     * @return The X509Certificate object or empty if the parsed certificate is not an X.509 certificate
     * @throws GeneralSecurityException
     *             In case no X.509 certificate factory could be created or the bytes are not a valid certificate
     * @throws IOException
     *             In case the certificate data is null
     */
    public Optional<X509Certificate> readCertBuf(byte[] signCert) throws GeneralSecurityException, IOException {
        // Null input throws instead of returning empty, so callers can tell missing data from a
        // non-X.509 certificate.
        if (signCert != null) {
            InputStream bis = new ByteArrayInputStream(signCert);
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Only the first certificate in the bytes is parsed, and a malformed encoding
                // throws a CertificateException.
                Certificate certificate = cf.generateCertificate(bis);
                if (certificate instanceof X509Certificate) {
                    return Optional.of((X509Certificate) certificate);
                }
                return Optional.empty();
            } finally {
                try {
                    bis.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Close byte array failed.");
                }
            }
        } else {
            throw new IOException("Certificate data is empty.");
        }
    }

}
