/*
 * Plugs into PKIX certificate path validation and requires each checked certificate to list a
 * configured extended-key-usage OID, marking the extended key usage extension as handled when it
 * does. The validator calls init and then check once per certificate; the only state is the OID
 * fixed at construction.
 */
package com.huawei.dm.tools.cms;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtendedKeyUsagePropertyChecker extends PKIXCertPathChecker {

    /**
     * The standard id-kp-timeStamping and id-kp-codeSigning purposes, usable as the constructor
     * argument.
     */
    public static final String TIMESTAMPING_OID = "1.3.6.1.5.5.7.3.8";
    public static final String CODESIGNING_OID = "1.3.6.1.5.5.7.3.3";
    /**
     * Positions in the boolean array from X509Certificate.getKeyUsage, following the X.509
     * KeyUsage bit order.
     */
    public static final int DIGITALSIGNATURE    = 0;
    public static final int KEY_CERT_SIGN       = 5;
    public static final int CRL_SIGN            = 6;
    private static final String EXTENDED_KEY_USAGE_OID = "2.5.29.37";
    private String keyUsageOID;

    public ExtendedKeyUsagePropertyChecker(String keyUsageOID) {
        this.keyUsageOID = keyUsageOID;
    }

    public String getkeyUsageOID(){
        return this.keyUsageOID; 
    }
    

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        // Returning false limits this checker to reverse checking, from the trust anchor toward
        // the target certificate.
        return false;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {

        // Skips certificates that neither mark extended key usage as an unresolved critical
        // extension nor assert digitalSignature. getKeyUsage returns null when the extension is
        // absent, which places no restriction, so such certificates are checked.
        boolean[] keyUsage = ((X509Certificate)cert).getKeyUsage();
        if (!unresolvedCritExts.contains(EXTENDED_KEY_USAGE_OID) && keyUsage != null && !keyUsage[DIGITALSIGNATURE]) {
            return;
        }
        try {
            List<String> extendedKeyUsages = ((X509Certificate)cert).getExtendedKeyUsage();
            if (((extendedKeyUsages != null) && (extendedKeyUsages.contains(keyUsageOID)))) {
                // Removing the extension OID tells the validator this critical extension was
                // processed, so it does not remain unresolved. Example: with CODESIGNING_OID
                // configured, a certificate whose extended key usage lists only timeStamping, or
                // has none, fails here.
                unresolvedCritExts.remove(EXTENDED_KEY_USAGE_OID);
            } else {
                throw new CertPathValidatorException("Certificate doesn't have ExtendedKeyUsage.");
            }

        } catch (CertificateParsingException e) {
            throw new CertPathValidatorException("Can't parse certificate ExtendedKeyUsage.", e);
        }
    }

    @Override
    public Set<String> getSupportedExtensions() {
        // A new set on every call, holding the configured OID.
        Set<String> supportedExtensions = new HashSet<String>();
        supportedExtensions.add(keyUsageOID);
        return supportedExtensions;
    }
}
