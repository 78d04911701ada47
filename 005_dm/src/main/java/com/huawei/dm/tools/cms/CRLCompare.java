/*
 * Decides whether an updated CRL bundle is newer than, older than, the same as or inconsistent
 * with an original bundle. Both are checked against one self-issued root CA certificate. Each file
 * is split into CRLs and issuer certificates and loaded into a CRLNode with the same root.
 * checkCRLs then validates each issuer's certificate path before any comparison is made. The
 * result comes first from per-issuer thisUpdate dates, then from CRL counts when the dates tie,
 * and finally from a check that no needed issuer has gone missing.
 */
package com.huawei.dm.tools.cms;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 比较两个CRL文件大小，提供定制CA根证书和内部证书.
 *
 */

public class CRLCompare {
    /*** original/new time same and size same. */
    public static final int CRL_SAME = 0;

    /*** old CRL first. */
    public static final int CRL_NEW = 1;

    /*** new CRL first. */
    public static final int CRL_OLD = 2;

    /*** time/size not identify. */
    public static final int CRL_MIX = 3;

    /**
     * Only one of these two is set by a constructor; loadRoot uses whichever is present.
     */
    private String crtFile;
    private byte[] crtData;

    /**
     * Constructor.
     * @param data 证书文件内容
     */
    public CRLCompare(byte[] data) {
        // The Bouncy Castle provider must be registered because CRLNode asks for the "BC"
        // CertStore and CertPathBuilder. Adding a provider that is already installed has no
        // effect.
        Security.addProvider(new BouncyCastleProvider());
        crtData = data.clone();
    }

    /**
     * Constructor.
     *
     * @param crtFile 证书文件名
     */
    public CRLCompare(String crtFile) {
        Security.addProvider(new BouncyCastleProvider());
        this.crtFile = crtFile;
    }

    /**
     * The root has to be self-issued, signed with a supported algorithm, and carry keyCertSign and
     * cA=true. Otherwise an exception is thrown and no comparison happens.
     */
    private X509Certificate loadRoot() throws GeneralSecurityException, IOException, AnnotatedException {
        if (crtFile != null && crtData != null) {
            throw new AnnotatedException("Certificate setting has conflict.");
        }
        X509Certificate cert;
        if (crtFile != null) {
            cert = CMSVerifyUtil.getInstance().readCert(crtFile);
        } else {
            cert = CMSVerifyUtil.getInstance().readCertBuf(crtData);
        }
        if (CMSVerifyUtil.getInstance().isSelfIssued(cert)) {
            CMSVerifyUtil.getInstance().checkAlgAlgorithm(cert.getSigAlgOID());
            CMSVerifyUtil.getInstance().checkCertHaveKeyUsage(cert);
            CMSVerifyUtil.getInstance().checkKeyUsage(cert, 5);
            CMSVerifyUtil.getInstance().checkBasicConstraints(cert);
            return cert;
        } else {
            throw new AnnotatedException("Certificate is not selfissued.");
        }
    }

    /**
     * 根据CRL更新时间和数量比较更新CRL与原CRL的新旧.
     * @param updateCRLFile 更新文件名
     * @param originalCRLFile 原文件名
     * @return 见定义
     * @throws AnnotatedException 异常
     * @throws IOException 文件读取异常
     * @throws GeneralSecurityException 取决于证书格式
     */
    public int compare(String updateCRLFile, String originalCRLFile) throws AnnotatedException, IOException,
            GeneralSecurityException {
        List<X509CRL> updateCRLList = new ArrayList<>();
        List<X509Certificate> updateCertList = new ArrayList<>();
        CMSVerifyUtil.getInstance().readCRLs(updateCRLFile, updateCRLList, updateCertList);
        List<X509CRL> originalCRLList = new ArrayList<>();
        List<X509Certificate> originalCertList = new ArrayList<>();
        CMSVerifyUtil.getInstance().readCRLs(originalCRLFile, originalCRLList, originalCertList);
        // The root is loaded only after both CRL files have been read, so an unreadable CRL file
        // is reported before any problem with the root.
        X509Certificate root = loadRoot();
        CRLNode updateCRL = new CRLNode();
        updateCRL.setRoot(root);
        updateCRL.addCRLList(updateCRLList);
        updateCRL.addCertList(updateCertList);
        updateCRL.checkCRLs();
        CRLNode originalCRL = new CRLNode();
        originalCRL.setRoot(root);
        originalCRL.addCRLList(originalCRLList);
        originalCRL.addCertList(originalCertList);
        originalCRL.checkCRLs();
        // Two CRLs from the same issuer make the per-issuer date map ambiguous, so the result is
        // CRL_MIX without comparing further.
        if (updateCRL.isHasDuplicateCrlIssuer() || originalCRL.isHasDuplicateCrlIssuer()) {
            return CRL_MIX;
        }
        int status = updateCRL.compareUpdateTime(originalCRL);
        status = compare2Status(status, updateCRL, originalCRL);
        // The side that is not older must cover every issuer of the other side. For example, if
        // the result is CRL_NEW and the original has a CRL from an issuer the update lacks, the
        // result turns to CRL_MIX when the update's root CRL exists and does not list that
        // issuer's serial.
        if (status == CRL_NEW) {
            if (!originalCRL.checkCRLIssuer(updateCRL)) {
                status = CRL_MIX;
            }
        } else {
            if (!updateCRL.checkCRLIssuer(originalCRL)) {
                status = CRL_MIX;
            }
        }
        return status;
    }

    /**
     * Counts break only a date tie. For example, with equal dates, 3 CRLs in the update and 2 in
     * the original, the result is CRL_NEW.
     */
    private int compare2Status(int status, CRLNode updateCRL, CRLNode originalCRL) {
        int st = status;
        if (st == CRL_SAME) {
            if (updateCRL.getCRLList().size() > originalCRL.getCRLList().size()) {
                st = CRL_NEW;
            } else if (updateCRL.getCRLList().size() < originalCRL.getCRLList().size()) {
                st = CRL_OLD;
            } else {
                st = CRL_SAME;
            }
        }
        return st;
    }

}
