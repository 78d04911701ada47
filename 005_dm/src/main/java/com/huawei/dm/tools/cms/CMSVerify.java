/*
 * Checks a CMS signature over a separate source file, which verify reads from the signature file
 * as PEM or as raw bytes. For the first signer, verify validates its timestamp token and uses the
 * token's generation time as the validation date for a PKIX path build of the signer certificate.
 * Certificates and CRLs come from the configured paths and byte arrays. Certificates are indexed
 * by serial number, self-issued ones become trust anchors, and CRLs are kept per issuer with the
 * newest thisUpdate kept. Inputs must be configured before verify is called.
 */
package com.huawei.dm.tools.cms;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CRLReason;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.CollectionStore;

public class CMSVerify {

    private static final Logger LOGGER = Logger.getLogger(CMSVerify.class.getName());

    private static final String VERSION = "V100R002C00SPC660";

    private String sigFile;

    private String srcFile;

    /**
     * Certificate file paths, read in loadCert on every verify call.
     */
    private List<String> crtFiles;

    /**
     * Certificate byte arrays; addCrtData stores a clone, so later changes to the caller's array
     * do not reach this list.
     */
    private List<byte[]> crtDatas;

    /**
     * CRL sources, which readCRLs may also pull certificates from; these are read only when
     * shouldCheckCRL is true.
     */
    private List<String> crlFiles;

    private List<byte[]> crlDatas;

    /**
     * Gates CRL loading in loadFiles and revocation checking in every path build; here only the
     * constructors and reSet assign it.
     */
    private boolean shouldCheckCRL;

    /**
     * Combined with shouldCheckCRL in checkTimeStamp to choose how the timestamp authority's chain
     * is checked for revocation.
     */
    private boolean shouldCheckTsaSignatureCrl;

    /**
     * Serial number of the last timestamp signing certificate processed; it is set before that
     * certificate's revocation and token checks run, so it is set even when those checks then
     * throw.
     */
    private BigInteger tsaEndEntrySerialNum;

    /**
     * Keyed by serial number, so two different certificates sharing a serial make addCert throw.
     */
    private Map<BigInteger, X509Certificate> certMap;

    /**
     * At most one CRL per issuer name; addCRL replaces it only with a strictly newer one.
     */
    private Map<X500Principal, X509CRL> crlMap;

    /**
     * Trust anchors for path building, filled only by addCert from self-issued certificates.
     */
    private Set<TrustAnchor> crts;

    static {
        // Registers the provider so the "Collection" store and "PKIX" builder lookups by provider
        // name in checkCertPath can resolve.
        Security.addProvider(new BouncyCastleProvider());
    }

    public CMSVerify() {
        crtFiles = new ArrayList<String>();
        crtDatas = new ArrayList<byte[]>();
        crlFiles = new ArrayList<String>();
        crlDatas = new ArrayList<byte[]>();
        this.shouldCheckCRL = true;
        this.shouldCheckTsaSignatureCrl = true;
        this.tsaEndEntrySerialNum = null;
        this.certMap = new HashMap<BigInteger, X509Certificate>();
        crlMap = new HashMap<X500Principal, X509CRL>();
        crts = new HashSet<TrustAnchor>();
    }

    /**
     * The arrays are copied element by element into fresh lists, and a null array leaves its list
     * empty; the add methods can still append to these lists afterwards.
     */
    public CMSVerify(String sigFile, String srcFile, String[] crtFiles, String[] crlFiles) {
        this.crtFiles = new ArrayList<String>();
        this.crlFiles = new ArrayList<String>();
        this.crtDatas = new ArrayList<byte[]>();
        this.crlDatas = new ArrayList<byte[]>();
        this.shouldCheckCRL = true;
        this.shouldCheckTsaSignatureCrl = true;
        this.tsaEndEntrySerialNum = null;
        certMap = new HashMap<BigInteger, X509Certificate>();
        crlMap = new HashMap<X500Principal, X509CRL>();
        crts = new HashSet<TrustAnchor>();
        this.sigFile = sigFile;
        this.srcFile = srcFile;
        if (crtFiles != null) {
            List<String> crtList = Arrays.asList(crtFiles);
            Iterator<String> crtiterator = crtList.iterator();
            while (crtiterator.hasNext()) {
                this.crtFiles.add(crtiterator.next());
            }
        }
        if (crlFiles != null) {
            List<String> crlList = Arrays.asList(crlFiles);
            Iterator<String> crliterator = crlList.iterator();
            while (crliterator.hasNext()) {
                this.crlFiles.add(crliterator.next());
            }
        }
    }

    public static String getVersion() {
        return VERSION;
    }

    public boolean isShouldCheckCRL() {
        return shouldCheckCRL;
    }

    public void setCheckTsaEndEntryByCrl(boolean shouldCheckTsaEntryByCrl) {
        this.shouldCheckTsaSignatureCrl = shouldCheckTsaEntryByCrl;
    }

    /**
     * Returns the object to the same state as the no-argument constructor, including both CRL
     * flags set back to true.
     */
    public void reSet() {
        this.sigFile = null;
        this.srcFile = null;
        crtFiles.clear();
        crtDatas.clear();
        crlFiles.clear();
        crlDatas.clear();
        certMap.clear();
        crlMap.clear();
        crts.clear();
        this.shouldCheckCRL = true;
        this.shouldCheckTsaSignatureCrl = true;
        this.tsaEndEntrySerialNum = null;
    }

    /**
     * Collects every stored certificate followed by every stored CRL into one list for the
     * collection CertStore.
     */
    private ArrayList getCertAndCRLs() {
        ArrayList<Object> certAndCRLs = new ArrayList<Object>();

        for (Entry certEntry : certMap.entrySet()) {
            certAndCRLs.add(certEntry.getValue());
        }
        for (Entry crlEntry : crlMap.entrySet()) {
            certAndCRLs.add(crlEntry.getValue());
        }

        return certAndCRLs;
    }

    /**
     * Builds a PKIX path from endCert to one of the trust anchors in crts, evaluated at signDate,
     * and requires the given extended key usage OID through the path checker.
     */
    private PKIXCertPathBuilderResult checkCertPath(CollectionStore certs,
            X509Certificate endCert, Date signDate, String keyUsageOID, boolean shouldCheckCrl)
            throws AnnotatedException,
            GeneralSecurityException {
        // The end certificate itself is checked here but not passed to addCert, so it never
        // becomes a trust anchor.
        CMSVerifyUtil.getInstance().checkCertHaveKeyUsage(endCert);
        CMSVerifyUtil.getInstance().checkKeyUsage(endCert, 0);
        X509CertSelector endConstraints = new X509CertSelector();
        endConstraints.setCertificate(endCert);

        Iterator iterator = certs.iterator();
        while (iterator.hasNext()) {
            // Self-issued certificates carried inside the CMS or token are skipped, so anchors
            // come only from the configured certificate and CRL sources.
            X509Certificate cert = CMSVerifyUtil.getInstance().coverte(
                    (X509CertificateHolder) iterator.next());
            if (!(CMSVerifyUtil.getInstance().isSelfIssued(cert))) {
                // Non-self-issued certificates from the message are merged into certMap, and a
                // serial-number clash with a different stored certificate aborts the build.
                addCert(cert);
            }
        }

        // The end certificate is the target through the selector, and crts must already hold at
        // least one anchor before this point.
        PKIXBuilderParameters buildParams = new PKIXBuilderParameters(crts, endConstraints);

        ArrayList<Object> certAndCRLs = getCertAndCRLs();

        /* Set the maxPathLegth same with cert and crl count. */
        buildParams.setMaxPathLength(certAndCRLs.size());

        CollectionCertStoreParameters params = new CollectionCertStoreParameters(certAndCRLs);
        CertStore store = CertStore.getInstance("Collection", params, BouncyCastleProvider.PROVIDER_NAME);

        buildParams.addCertStore(store);
        buildParams.addCertPathChecker(new ExtendedKeyUsagePropertyChecker(keyUsageOID));
        // When true, the provider's revocation checking runs against the CRLs placed in the
        // collection store.
        buildParams.setRevocationEnabled(shouldCheckCrl);
        if (signDate != null) {
            // Validating at the timestamp time rather than now lets a signature stay valid after
            // its certificates expire.
            buildParams.setDate(signDate);
        }

        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", BouncyCastleProvider.PROVIDER_NAME);

        // A builder failure throws, so a returned result always holds a built path.
        return (PKIXCertPathBuilderResult) builder.build(buildParams);
    }

    public String getSigFile() {
        return sigFile;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }

    public void addCrlFile(String crlFile) {
        crlFiles.add(crlFile);
    }

    public void addCrtData(byte[] data) {
        crtDatas.add(data.clone());
    }

    public void addCrtFile(String crtFile) {
        crtFiles.add(crtFile);
    }

    public void addCrlData(byte[] data) {
        crlDatas.add(data.clone());
    }

    public void setSigFile(String sigFile) {
        this.sigFile = sigFile;
    }

    /**
     * Validates the signature algorithm and the presence of key usage before storing the
     * certificate, so one rejected certificate aborts the whole load.
     */
    private void addCert(X509Certificate cert) throws AnnotatedException {
        CMSVerifyUtil.getInstance().checkAlgAlgorithm(cert.getSigAlgOID());
        CMSVerifyUtil.getInstance().checkCertHaveKeyUsage(cert);
        BigInteger serialNum = cert.getSerialNumber();

        // A duplicate serial with an equal certificate is ignored, while a different certificate
        // with that serial throws.
        if (certMap.containsKey(serialNum)) {
            if (!(certMap.get(serialNum).equals(cert))) {
                throw new AnnotatedException("Certificates has conflict.");
            }
        } else {
            certMap.put(serialNum, cert);
            // A self-issued certificate must pass the key usage check at index 5 and the basic
            // constraints check before it is trusted as an anchor.
            if (CMSVerifyUtil.getInstance().isSelfIssued(cert)) {
                CMSVerifyUtil.getInstance().checkKeyUsage(cert, 5);
                CMSVerifyUtil.getInstance().checkBasicConstraints(cert);
                crts.add(new TrustAnchor(cert, null));
            }
        }
    }

    private void addCRL(X509CRL crl) {
        X500Principal principal = crl.getIssuerX500Principal();
        if (crlMap.containsKey(principal)) {
            X509CRL oldCRL = crlMap.get(principal);
            // Keeps only the newer CRL per issuer; for example, an existing CRL from March is
            // replaced by one from April, and one with an equal thisUpdate is discarded.
            if (crl.getThisUpdate().after(oldCRL.getThisUpdate())) {
                crlMap.remove(principal);
                crlMap.put(principal, crl);
            }
        } else {
            crlMap.put(crl.getIssuerX500Principal(), crl);
        }
    }

    /**
     * File-based certificates are added before byte-array ones, so the first source to register a
     * given serial decides which certificate is kept.
     */
    private void loadCert() throws GeneralSecurityException, IOException, AnnotatedException {
        byte[] crtByte;
        X509Certificate cert;
        for (String crtFile : crtFiles) {
            cert = CMSVerifyUtil.getInstance().readCert(crtFile);
            addCert(cert);
        }
        for (byte[] crtByte1 : crtDatas) {
            crtByte = crtByte1;
            cert = CMSVerifyUtil.getInstance().readCertBuf(crtByte);
            addCert(cert);
        }
    }

    /**
     * All CRLs are stored before the certificates found in the CRL sources are passed to addCert.
     */
    private void loadCRL() throws GeneralSecurityException, IOException, AnnotatedException {
        byte[] crlByte;
        ArrayList<X509CRL> crlList = new ArrayList<X509CRL>();
        ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
        for (String crlFile : crlFiles) {
            CMSVerifyUtil.getInstance().readCRLs(crlFile, crlList, certList);
        }
        for (byte[] crlByte1 : crlDatas) {
            crlByte = crlByte1;
            CMSVerifyUtil.getInstance().readCRLBuf(crlByte, crlList, certList);
        }

        for (X509CRL crl : crlList) {
            addCRL(crl);
        }
        for (X509Certificate cert : certList) {
            addCert(cert);
        }
    }

    /**
     * Reads the signature before clearing and reloading the maps, so a read failure leaves the
     * previous maps untouched.
     */
    public boolean verify() throws Exception {
        byte[] sigbuf = readSigFile();
        cleanAllMap();
        // The maps are rebuilt on each call from the retained path and byte lists, so repeated
        // calls see the same inputs.
        loadFiles();

        File src = new File(srcFile);
        CMSProcessableFile file = new CMSProcessableFile(src);
        CMSSignedData signed = new CMSSignedData(file, sigbuf);
        SignerInformation signer = null;
        // The loop body returns during its first pass, so only the first signer is verified, and
        // the throw after the loop is reached only when there are no signers.
        for (Iterator<SignerInformation> it = signed.getSignerInfos().iterator(); it.hasNext();) {
            signer = it.next();
            CMSVerifyUtil.getInstance().checkAlgAlgorithm(signer.getDigestAlgOID());
            Date signDate = null;

            AttributeTable uats = signer.getUnsignedAttributes();
            ASN1Set uat = null;

            if (uats != null) {
                uat = uats.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
                        .getAttrValues();
                if (uat != null) {
                    ASN1Encodable asn1 = uat.getObjectAt(0);
                    if (asn1 != null) {
                        // The timestamp covers the signer's signature value, so those bytes are
                        // the content checked against the token's message imprint.
                        CMSTypedData tspData = new CMSProcessableByteArray(signer.getSignature());
                        TimeStampToken tspToken = new TimeStampToken(new CMSSignedData(asn1
                                .toASN1Primitive().getEncoded()));
                        signDate = checkTimeStamp(tspData, tspToken);
                    }
                }
            }
            // A signature without a usable timestamp token is rejected.
            if (signDate == null) {
                throw new AnnotatedException("CMS signature does not have time stamp.");
            }
            CollectionStore certs = (CollectionStore) signed.getCertificates();
            X509CertificateHolder signCertHold = getSignCert(certs, signer.getSID());

            // The signer certificate must carry the code-signing extended key usage and chain to
            // an anchor as of the timestamp date.
            checkCertPath(certs, CMSVerifyUtil.getInstance().coverte(signCertHold), signDate,
                    KeyPurposeId.id_kp_codeSigning.getId(), shouldCheckCRL);

            SignerInformationVerifier verifier = CMSVerifyUtil.getInstance().genVerifier(
                    signCertHold);
            // Only after the certificate path is accepted is the signature itself checked, and its
            // boolean result becomes the result of verify.
            return signer.verify(verifier);
        }
        throw new AnnotatedException("CMS signature does not have signer information.");
    }

    /**
     * Hashes the content with the timestamp's hash algorithm and compares the result in constant
     * time with the token's message imprint.
     */
    private void verifyTSPMatchCMS(SignerInformationVerifier verifier, CMSTypedData content,
            TimeStampToken tspToken) throws AnnotatedException,
            OperatorCreationException, CMSException, IOException {
        byte[] resultDigest = null;
        if (content != null) {
            DigestCalculator calc = verifier.getDigestCalculator(tspToken.getTimeStampInfo()
                    .getHashAlgorithm());
            OutputStream digOut = calc.getOutputStream();

            if (digOut != null) {
                try {
                    content.write(digOut);
                    resultDigest = calc.getDigest();
                } finally {
                    try {
                        digOut.close();
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Close output stream failed.");
                    }
                }
            }
        }

        // A null content or a null digest stream leaves resultDigest null and is reported as a
        // mismatch.
        if ((resultDigest == null) || !org.bouncycastle.util.Arrays.constantTimeAreEqual(resultDigest,
                tspToken.getTimeStampInfo().getMessageImprintDigest())) {
            throw new AnnotatedException("MessageImprint digest value does not match "
                    + "calculated value.");
        }
    }

    /**
     * Validates the token's hash algorithm, its signing certificate path with the timestamping
     * extended key usage, its revocation status and its signature, then returns the token's
     * generation time.
     */
    private Date checkTimeStamp(CMSTypedData content, TimeStampToken tspToken) throws Exception {
        CollectionStore tspCerts = (CollectionStore) tspToken.getCertificates();
        TimeStampTokenInfo tspInfo = tspToken.getTimeStampInfo();
        CMSVerifyUtil.getInstance().checkAlgAlgorithm(
                tspInfo.getHashAlgorithm().getAlgorithm().getId());
        X509CertificateHolder signCertHold = getSignCert(tspCerts, tspToken.getSID());
        Date date = tspInfo.getGenTime();

        // Revocation runs in the path build only when both flags are true; with end-entity CRL
        // checking off, the revocation check is done after the build.
        PKIXCertPathBuilderResult result = checkCertPath(tspCerts,
               CMSVerifyUtil.getInstance().coverte(signCertHold),
                date, KeyPurposeId.id_kp_timeStamping.getId(), shouldCheckTsaSignatureCrl
                        && shouldCheckCRL);

        X509Certificate tsaEndCert = CMSVerifyUtil.getInstance().coverte(signCertHold);
        this.tsaEndEntrySerialNum = tsaEndCert.getSerialNumber();
        // With both flags true, certificates in the built path that a CRL lists as revoked pass
        // only with an allowed reason. With only shouldCheckCRL true, the issuing CAs are walked
        // instead. With shouldCheckCRL false, nothing further is checked here.
        if (shouldCheckCRL && shouldCheckTsaSignatureCrl) {
            checkCertPathResult(result);
        } else if (shouldCheckCRL) {
            checkTimestampCertChainWithoutEndCrl(tspCerts, date, tsaEndCert);
        } else {
            LOGGER.info("unknown condition");
        }

        SignerInformationVerifier verifier = CMSVerifyUtil.getInstance().genVerifier(signCertHold);
        // The token's own signature is validated before its imprint is compared with the CMS
        // signature bytes.
        tspToken.validate(verifier);
        verifyTSPMatchCMS(verifier, content, tspToken);
        return date;
    }

    /**
     * Checks the chain above the timestamp signing certificate without looking that certificate up
     * in any CRL, starting from its issuer and requiring CA key usages there.
     */
    private void checkTimestampCertChainWithoutEndCrl(CollectionStore tspCerts,
            Date date, X509Certificate tsaEndCert)
            throws GeneralSecurityException,
            AnnotatedException {
        X509Certificate baseCheckCert = getSignCert(tspCerts, tsaEndCert.getIssuerX500Principal());
        if (baseCheckCert == null) {
            throw new AnnotatedException("Get issuer of timestamp siganture certificate failed.");
        }
        checkCAUsage(baseCheckCert);
        checkCAOfCrl(baseCheckCert, tspCerts, date);
    }

    /**
     * Searches the message certificates first and then certMap for a certificate whose subject
     * matches the CRL issuer, returning the first match or null.
     */
    private X509Certificate getCertSignCertByCrl(CollectionStore tspCerts, X509CRL crl) throws
            GeneralSecurityException {
        for (Object certHolder : tspCerts) {
            X509Certificate x509Cert = CMSVerifyUtil.getInstance().coverte((X509CertificateHolder) certHolder);
            if (x509Cert != null && x509Cert.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
                return x509Cert;
            }
        }
        for (Entry<BigInteger, X509Certificate> bigIntegerX509CertificateEntry : certMap.entrySet()) {
            X509Certificate x509Cert = bigIntegerX509CertificateEntry.getValue();
            if (x509Cert.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
                return x509Cert;
            }
        }
        return null;
    }

    /**
     * Walks upward from the given CA: at each step it finds the CRL issued by the current
     * certificate's issuer, checks and verifies that CRL with the issuer's key, then moves to the
     * issuer, and it stops at the first self-issued issuer.
     */
    private void checkCAOfCrl(X509Certificate baseCheckCert, CollectionStore tspCerts, Date date)
            throws
            GeneralSecurityException, AnnotatedException {
        X509Certificate uncheckedCert = baseCheckCert;
        while (true) {
            X509CRL crl = getCRLFromCAIssuer(uncheckedCert);
            if (crl == null) {
                throw new AnnotatedException("No crl issuered by " +
                        uncheckedCert.getIssuerX500Principal().getName() + " is found.");
            }
            X509Certificate issuerCert = getCertSignCertByCrl(tspCerts, crl);
            if (issuerCert == null) {
                throw new AnnotatedException("No certificate named " +
                        uncheckedCert.getIssuerX500Principal().getName() + " is found.");
            }
            checkCAUsage(issuerCert);
            crl.verify(issuerCert.getPublicKey());
            // A revoked entry passes only with an allowed reason and a revocation date no earlier
            // than the timestamp; for example, a certificate superseded after the timestamp
            // passes, but one superseded before it throws.
            X509CRLEntry crlEntry = crl.getRevokedCertificate(uncheckedCert);
            if (crlEntry != null) {
                checkRevokeReason(crlEntry.getRevocationReason());
                if (crlEntry.getRevocationDate().before(date)) {
                    throw new AnnotatedException("CRL revoke date is before timestamp date");
                }
            }
            // The CRL's thisUpdate must fall within the issuer's own validity period.
            if (crl.getThisUpdate().before(issuerCert.getNotBefore()) ||
                    crl.getThisUpdate().after(issuerCert.getNotAfter())) {
                throw new AnnotatedException("CRL issue time is not in the period of validity of " +
                        "issuer.");
            }
            // A CRL whose nextUpdate is earlier than the timestamp date is rejected.
            if (crl.getNextUpdate().before(date)) {
                throw new AnnotatedException("Crl issuerd by" +
                        uncheckedCert.getIssuerX500Principal().getName() + " is not valid.");
            }
            if (CMSVerifyUtil.getInstance().isSelfIssued(issuerCert)) {
                return;
            }
            uncheckedCert = issuerCert;
        }
    }

    /**
     * Requires the keyUsage extension with both the keyCertSign and cRLSign bits set.
     */
    private void checkCAUsage(X509Certificate issuerCert) throws AnnotatedException {
        if (issuerCert.getKeyUsage() == null) {
            throw new AnnotatedException("Key usage is null, certficcate subject:" +
                    issuerCert.getSubjectX500Principal().getName() + ".");
        }
        // index 5: keyCertSign
        if (!issuerCert.getKeyUsage()[5]) {
            throw new AnnotatedException("Certficate have not certficate sign usage, " +
                    "certficcate subject:" + issuerCert.getSubjectX500Principal().getName() + ".");
        }
        // index 6: cRLSign
        if (!issuerCert.getKeyUsage()[6]) {
            throw new AnnotatedException("Certficate have not crl sign usage, certficcate " +
                    "subject:" + issuerCert.getSubjectX500Principal().getName() + ".");
        }
    }
    
    /**
     * The first certificate in the message matching the signer identifier wins; otherwise the
     * certificate is looked up in certMap by the identifier's serial number alone, and a miss
     * throws.
     */
    private X509CertificateHolder getSignCert(CollectionStore certs, SignerId sID)
            throws GeneralSecurityException, IOException, AnnotatedException {
        for (Iterator it = certs.getMatches(sID).iterator(); it.hasNext();) {
            return (X509CertificateHolder) it.next();
        }

        X509Certificate signCert = certMap.get(sID.getSerialNumber());
        if (signCert == null) {
            throw new AnnotatedException("No certificate serial number is" + sID.getSerialNumber().toString());
        } else {
          return new X509CertificateHolder(signCert.getEncoded());
        }
    }

    /**
     * Subject-name lookup with the same order as the other getSignCert, message certificates then
     * certMap, returning null rather than throwing when nothing matches.
     */
    private X509Certificate getSignCert(CollectionStore certs, X500Principal x500Principal) throws
            GeneralSecurityException {
        for (Iterator iter = certs.iterator(); iter.hasNext();) {
            X509CertificateHolder x509CertHolder = (X509CertificateHolder) iter.next();
            X509Certificate x509Cert = CMSVerifyUtil.getInstance().coverte(x509CertHolder);
            if (x509Cert != null &&
                    x509Cert.getSubjectX500Principal().equals(x500Principal)) {
                return x509Cert;
            }
        }

        for (Iterator iter = certMap.entrySet().iterator(); iter.hasNext(); ) {
            X509Certificate x509Cert = ((Entry<BigInteger, X509Certificate>) iter.next()).getValue();
            if (x509Cert.getSubjectX500Principal().equals(x500Principal)) {
                return x509Cert;
            }
        }

        return null;
    }

    /**
     * Returns the first stored CRL, from any issuer, that lists the certificate as revoked, or
     * null; iteration order over the hash map is unspecified.
     */
    private X509CRL getCRLOfCert(X509Certificate cert) {
        if (cert != null) {
            for (Entry<X500Principal, X509CRL> crlEntry : crlMap.entrySet()) {
                X509CRL crl = crlEntry.getValue();
                if (crl.getRevokedCertificate(cert) != null) {
                    return crl;
                }
            }
        }
        return null;
    }

    /**
     * Since crlMap is keyed by issuer name, at most one CRL can match the certificate's issuer.
     */
    private X509CRL getCRLFromCAIssuer(X509Certificate cert) {
        if (cert != null) {
            for (Entry<X500Principal, X509CRL> crlEntry : crlMap.entrySet()) {
                X509CRL crl = crlEntry.getValue();
                X500Principal p1 = crl.getIssuerX500Principal();
                X500Principal p2 = cert.getIssuerX500Principal();

                if (p1.equals(p2)) {
                    return crl;
                }
            }
        }
        return null;
    }

    /**
     * A null reason, meaning the entry has no reason code, matches none of the allowed values and
     * so throws.
     */
    private void checkRevokeReason(CRLReason reason) throws AnnotatedException {
        //凭证撤销判定：允许的撤销原因：AFFILIATION_CHANGED = 3
        //SUPERSEDED = 4或CESSATION_OF_OPERATION  = 5，
        if (!(reason == CRLReason.AFFILIATION_CHANGED ||
                reason == CRLReason.SUPERSEDED
                || reason == CRLReason.CESSATION_OF_OPERATION)) {
            throw new AnnotatedException("Certificate has revoked");
        }
    }

    /**
     * Checks each certificate of the built path, which excludes the trust anchor, against any CRL
     * listing it, rejecting revocation reasons outside the allowed set.
     */
    private void checkCertPathResult(PKIXCertPathBuilderResult result) throws AnnotatedException {
        for (Certificate cert : result.getCertPath().getCertificates()) {
            X509Certificate x509cert = (X509Certificate) cert;
            X509CRL crl = getCRLOfCert(x509cert);
            if (crl != null) {
                X509CRLEntry crlEnt = crl.getRevokedCertificate(x509cert);
                if (crlEnt != null) {
                    checkRevokeReason(crlEnt.getRevocationReason());
                }
            }
        }
    }

    public BigInteger getTsaEndEntrySerialNum() {
        return this.tsaEndEntrySerialNum;
    }
    
    /**
     * Leaves the configured file and data lists and the flags in place, unlike reSet.
     */
    private void cleanAllMap() {
        certMap.clear();
        crlMap.clear();
        crts.clear();
    }
    
    /**
     * Tries to read the signature as PEM first and falls back to the raw file bytes when readPEM
     * returns null; I/O errors are rethrown as AnnotatedException.
     */
    private byte[] readSigFile() throws AnnotatedException {
        byte[] sigbuf;
        try {
            sigbuf = CMSVerifyUtil.getInstance().readPEM(sigFile);
            if (sigbuf == null) {
                sigbuf = CMSVerifyUtil.getInstance().readbuf(sigFile);
            }
        } catch (IOException e) {
            throw new AnnotatedException("Read signature file fail.", e);
        }
        return sigbuf;
    }
    
    /**
     * Certificates are loaded before CRLs, and CRLs are skipped entirely when shouldCheckCRL is
     * false.
     */
    private void loadFiles() throws AnnotatedException, GeneralSecurityException, IOException {
        loadCert();
        if (shouldCheckCRL) {
            loadCRL();
        }
    }
}
