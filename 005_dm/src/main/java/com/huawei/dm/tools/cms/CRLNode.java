/*
 * Holds one bundle of CRLs and issuer certificates anchored at a single root. It validates each
 * CRL issuer's certificate path and records every issuer's thisUpdate date. Callers add lists and
 * set the root, then must call checkCRLs before using any query. Each query throws while
 * crlDateMap is still null. Two checked nodes can then compare their per-issuer dates and report
 * which issuers one has that the other lacks. The node's own root CRL, if present, decides whether
 * a missing issuer is excused because its certificate was revoked.
 */
package com.huawei.dm.tools.cms;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.AnnotatedException;

class CRLNode {
    private List<X509CRL> crlList = new ArrayList<>();
    private List<X509Certificate> certList = new ArrayList<>();
    /**
     * Holds the single trust anchor made from the root by setRoot, used as the start of every path
     * build.
     */
    private Set<TrustAnchor> crts = new HashSet<>();
    /**
     * Stays null until checkCRLs runs; isUnChecked relies on that. Afterwards it maps each
     * verified issuer to its thisUpdate.
     */
    private Map<X500Principal, Date> crlDateMap = null;
    /**
     * Keyed by subject; if two certificates share a subject, the later one in certList wins.
     */
    private Map<X500Principal, X509Certificate> certMap = null;
    private X509Certificate rootCert = null;
    /**
     * The CRL whose issuer is the root's subject; unrevokeIssuerByRootCRL reads it.
     */
    private X509CRL rootCRL = null;
    private boolean hasDuplicateCrlIssuer = false;

    public CRLNode() {
        super();
    }

    List<X509CRL> getCRLList() {
        return crlList;
    }

    List<X509Certificate> getCertList() {
        return certList;
    }

    void addCRLList(List<X509CRL> crls) {
        if (crls != null) {
            for (X509CRL crl : crls) {
                crlList.add(crl);
            }
        }
    }

    void addCertList(List<X509Certificate> certs) {
        if (certs != null) {
            for (X509Certificate cert : certs) {
                certList.add(cert);
            }
        }
    }

    private List getCRLAndCerts() {
        List<Object> certAndCRLs = new ArrayList<Object>();
        certAndCRLs.addAll(crlList);
        certAndCRLs.addAll(certList);
        return certAndCRLs;
    }

    void setRoot(X509Certificate root) {
        rootCert =  root;
        // The root is added both as a store certificate and as the trust anchor. checkCRLs reads
        // rootCert, so setRoot must come before it.
        certList.add(root);
        crts.add(new TrustAnchor(root, null));
    }

    Date getDate(X500Principal x500) throws AnnotatedException {
        if (isUnChecked()) {
            throw new AnnotatedException("CRL has not been checked.");
        }
        return crlDateMap.get(x500);
    }

    boolean lackCRLIssuer(X500Principal issuer) throws AnnotatedException {
        if (isUnChecked()) {
            throw new AnnotatedException("CRL has not been checked.");
        }
        return !crlDateMap.containsKey(issuer);
    }

    private PKIXCertPathBuilderResult checkCertPath(X509Certificate cert, Date date)
            throws AnnotatedException, GeneralSecurityException {
        CMSVerifyUtil.getInstance().checkCertHaveKeyUsage(cert);
        X509CertSelector endConstraints = new X509CertSelector();
        endConstraints.setCertificate(cert);
        PKIXBuilderParameters buildParams = new PKIXBuilderParameters(crts, endConstraints);
        List<Object> certAndCRLs = getCRLAndCerts();
        // The path length limit is the total count of CRLs and certificates in the store. A path
        // can never be longer than that count, so the limit does not block any real path.
        buildParams.setMaxPathLength(certAndCRLs.size());
        CollectionCertStoreParameters params = new CollectionCertStoreParameters(certAndCRLs);
        CertStore store = CertStore.getInstance("Collection", params, "BC");
        buildParams.addCertStore(store);
        // With revocation on, the builder consults the CRLs in the store, so a revoked issuer
        // certificate makes build throw and checkCRLs fails.
        buildParams.setRevocationEnabled(true);
        // Validation runs at the chosen check time instead of now, so certificates that are valid
        // within the CRL's period are accepted.
        buildParams.setDate(date);
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");
        return (PKIXCertPathBuilderResult)builder.build(buildParams);
    }

    Date getCheckTime(Date thisUpDate, Date nextUpDate) {
        // The midpoint of the CRL validity window is used, or the current time if that comes
        // earlier. For example, with thisUpdate on day 0 and nextUpdate on day 10, the midpoint is
        // day 5. A current time of day 3 gives day 3, and a current time of day 7 gives day 5.
        // nextUpdate must be present.
        Date midDate = new Date(thisUpDate.getTime() + (nextUpDate.getTime() - thisUpDate.getTime()) / 2);
        Date currentDate = new Date(System.currentTimeMillis());
        if (currentDate.before(midDate)) {
            return currentDate;
        } else {
            return midDate;
        }
    }

    /**
     * check crls.
     * @throws GeneralSecurityException exception
     * @throws AnnotatedException exception
     */
    void checkCRLs() throws GeneralSecurityException, AnnotatedException {
        certMap = new HashMap<>();
        for (X509Certificate cert : certList) {
            certMap.put(cert.getSubjectX500Principal(), cert);
        }
        crlDateMap = new HashMap<>();
        for (X509CRL crl : crlList) {
            Date thisUpDate = crl.getThisUpdate();
            Date nextUpDate = crl.getNextUpdate();
            X509Certificate endCert = certMap.get(crl.getIssuerX500Principal());
            // A CRL whose issuer has no certificate is skipped; the later CRLs are still checked.
            if (endCert == null) {
                continue;
            }
            // The root CRL is still kept even if the path check below throws for this CRL.
            if (crl.getIssuerX500Principal().equals(rootCert.getSubjectX500Principal())) {
                rootCRL = crl;
            }
            if (checkCertPath(endCert, getCheckTime(thisUpDate, nextUpDate)) == null) {
                return;
            }
            // Only the first CRL's date is kept for an issuer; later ones just set the duplicate
            // flag.
            if (crlDateMap.containsKey(crl.getIssuerX500Principal())) {
                hasDuplicateCrlIssuer = true;
            } else {
                crlDateMap.put(crl.getIssuerX500Principal(), thisUpDate);
            }
        }
    }

    boolean unrevokeIssuerByRootCRL(BigInteger serialNumber) {
        if (rootCRL == null) {
            return false;
        }
        // The lookup uses the serial number alone and does not match the issuer. No root CRL means
        // the issuer is not treated as unrevoked.
        return (rootCRL.getRevokedCertificate(serialNumber) == null);
    }

    boolean isUnChecked() {
        return crlDateMap == null;
    }

    boolean isHasDuplicateCrlIssuer() throws AnnotatedException {
        if (isUnChecked()) {
            throw new AnnotatedException("CRL has not been checked.");
        }
        return hasDuplicateCrlIssuer;
    }

    int compareUpdateTime(CRLNode compareCRL) throws AnnotatedException {
        if (isUnChecked() || compareCRL.isUnChecked()) {
            throw new AnnotatedException("Comparing CRLs have not been checked.");
        }
        int status = CRLCompare.CRL_SAME;
        int res;
        // Only issuers present in both nodes are compared, and issuers found on one side alone are
        // ignored here. The first direction seen sets the status, and an opposite one later gives
        // CRL_MIX and stops. For example, issuer A newer and issuer B older give CRL_MIX no matter
        // which is iterated first.
        for (Iterator<Map.Entry<X500Principal, Date>> it = crlDateMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<X500Principal, Date> entry = it.next();
            res = CRLCompare.CRL_SAME;
            Date data1 = entry.getValue();
            Date data2 = compareCRL.getDate(entry.getKey());
            if (data2 != null) {
                res = compareUpdateTime2Res(res, data1, data2);
                if (res != CRLCompare.CRL_SAME && status != res) {
                    status = compareUpdateTime2Status(res, status);
                }
            }
            if (status == CRLCompare.CRL_MIX) {
                break;
            }
        }
        return status;
    }

    private int compareUpdateTime2Res(int res, Date data1, Date data2) {
        int resTemp = res;
        // data1 is this node's date, so an earlier date makes this node CRL_OLD.
        if (data1.before(data2)) {
            resTemp = CRLCompare.CRL_OLD;
        } else if (data1.after(data2)) {
            resTemp = CRLCompare.CRL_NEW;
        }
        return resTemp;
    }

    /**
     * Reached only when res is not CRL_SAME and differs from the current status, so any status
     * other than CRL_SAME means a conflict.
     */
    private int compareUpdateTime2Status(int res, int status) {
        int sta = status;
        if (sta == CRLCompare.CRL_SAME) {
            sta = res;
        } else {
            sta = CRLCompare.CRL_MIX;
        }
        return sta;
    }

    boolean checkCRLIssuer(CRLNode compareCRL) throws AnnotatedException {
        if (isUnChecked() || compareCRL.isUnChecked()) {
            throw new AnnotatedException("CRL has not been checked.");
        }
        // certMap always has an entry for each key here, because checkCRLs only records issuers
        // whose certificate it found.
        for (X500Principal issuer : crlDateMap.keySet()) {
            if (compareCRL.lackCRLIssuer(issuer) && compareCRL.unrevokeIssuerByRootCRL(
                    certMap.get(issuer).getSerialNumber())) {
                return false;
            }
        }
        return true;
    }

}
