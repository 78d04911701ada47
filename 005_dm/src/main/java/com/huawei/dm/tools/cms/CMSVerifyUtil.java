/*
 * Provides one shared, stateless helper used by the CRL comparison code to load certificates, CRLs
 * and PEM data from files or byte arrays, and to check a certificate's algorithm, key usage and CA
 * constraint. Each check either returns quietly or throws AnnotatedException, so callers chain
 * them and stop at the first failure. readCRLs feeds readbuf into readCRLBuf, which splits a
 * concatenated blob into CRLs and issuer certificates. The only shared state is the fixed set of
 * accepted algorithm OIDs, filled once when the class loads.
 */
package com.huawei.dm.tools.cms;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.springframework.lang.Nullable;

/**
 * CMS验证辅助类，辅助对签名进行验证、解析.
 *
 */
public final class CMSVerifyUtil {
    private static final Logger LOGGER = Logger.getLogger(CMSVerifyUtil.class.getName());

    /*** 支持的签名及摘要算法OID. */
    private static Set<String> algNames = new HashSet<>();

    private static final CMSVerifyUtil INSTANCE = new CMSVerifyUtil();

    /**
     * 设置支持的算法.
     */
    static {
        // Three RSA-with-SHA-2 signature OIDs and three plain SHA-2 digest OIDs are accepted. A
        // certificate signed with SHA-1 with RSA, for example, fails checkAlgAlgorithm.
        algNames.add(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId());
        algNames.add(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId());
        algNames.add(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId());
        algNames.add(NISTObjectIdentifiers.id_sha256.getId());
        algNames.add(NISTObjectIdentifiers.id_sha384.getId());
        algNames.add(NISTObjectIdentifiers.id_sha512.getId());
    }

    private CMSVerifyUtil() { }

    /**
     * return instance.
     * @return CMSVerifyUtil
     */
    public static CMSVerifyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 判断权限
     * @param cert 证书
     * @param index 位置
     * @throws AnnotatedException 异常
     */
    public void checkKeyUsage(X509Certificate cert, int index) throws AnnotatedException {
        // The index follows the bit order of X509Certificate.getKeyUsage. getKeyUsage gives null
        // when the certificate has no KeyUsage extension, so callers run checkCertHaveKeyUsage
        // first, as CRLCompare.loadRoot does.
        if (cert.getKeyUsage()[index]) {
            return;
        }
        throw new AnnotatedException("Certificate does not have correct keyUsage.");
    }

    /**
     * 从PEM文件读取对象.
     *
     * @param filename PEM文件完整路径
     * @return PEM对象，出错返回null
     */
    @Nullable
    public byte[] readPEM(String filename) {
        // The three resources close in reverse order when the block ends. Only the first PEM block
        // in the file is read, and any later blocks are ignored.
        try (FileInputStream fileIn = new FileInputStream(filename);
             InputStreamReader reader = new InputStreamReader(fileIn, Charset.defaultCharset());
             PemReader pemReader = new PemReader(reader);) {
            PemObject obj = pemReader.readPemObject();
            if (obj != null) {
                return obj.getContent();
            }
        } catch (IOException e) {
            // Open or read failures are reported as null, the same result as a file with no PEM
            // block, so callers cannot tell the two cases apart.
            return null;
        }
        return null;
    }

    /**
     * read ans1object from bytes.
     * @param bytes bytes
     * @return ans1object
     * @throws AnnotatedException exception
     */
    public ASN1Primitive readASN1Primitive(byte[] bytes) throws AnnotatedException {
        // Null input gives null, not an exception. Only the first ASN.1 object in the bytes is
        // parsed.
        ASN1Primitive asn1 = null;
        if (bytes != null) {
            ASN1InputStream inStream = new ASN1InputStream(bytes);
            try {
                asn1 = inStream.readObject();
            } catch (IOException e) {
                // The message always names the basicConstraints OID, even when this method is
                // called for another extension.
                throw new AnnotatedException("exception processing extension "
                        + Extension.basicConstraints.getId(), e);
            } finally {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Close byte array failed.");
                }
            }
        }
        return asn1;
    }

    /**
     * getExtensionValue.
     * @param cert cert
     * @param oid oid
     * @return ans1object
     * @throws AnnotatedException exception
     */
    public ASN1Primitive getExtensionValue(X509Certificate cert, String oid) throws AnnotatedException {
        // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING. The
        // first read unwraps that wrapper, and the second parses the extension's own structure
        // from the inner octets.
        byte[] bytes = cert.getExtensionValue(oid);
        ASN1Primitive asn1 = null;
        if (bytes != null) {
            ASN1OctetString octs = (ASN1OctetString) readASN1Primitive(bytes);
            if (octs != null) {
                asn1 = readASN1Primitive(octs.getOctets());
            }
        }
        // Null means the certificate has no extension with this OID.
        return asn1;
    }

    /**
     * 验证证书为CA证书，在对应OID的扩展域值为ca=true.
     *
     * @param cert 待验证的证书
     * @throws AnnotatedException 验证失败抛出异常
     */
    public void checkBasicConstraints(X509Certificate cert) throws AnnotatedException {
        // A missing extension, an unparseable value and cA=false all end in the same exception.
        ASN1Primitive asn1 = getExtensionValue(cert,Extension.basicConstraints.getId());
        if (asn1 != null) {
            BasicConstraints bc = BasicConstraints.getInstance(asn1);
            if (bc != null) {
                if (bc.isCA()) {
                    return;
                }
            }
        }
        throw new AnnotatedException("Certificate is not a CA certificate.");
    }

    /**
     * 验证算法.
     * @param algOID 算法ID
     * @throws AnnotatedException 不支持的算法会抛出异常
     */
    public void checkAlgAlgorithm(String algOID) throws AnnotatedException {
        // The OID is matched as an exact dotted string against algNames.
        if (algNames.contains(algOID)) {
            return;
        }
        throw new AnnotatedException("Algorithm is not support.");
    }

    /**
     * 验证证书KeyUsage扩展域存在.
     *
     * @param cert 签名证书
     * @throws AnnotatedException 验证失败抛出异常
     */
    public void checkCertHaveKeyUsage(X509Certificate cert) throws AnnotatedException {
        // Only the extension's presence is tested here; the individual bits are checked by
        // checkKeyUsage.
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null) {
            return;
        }
        throw new AnnotatedException("Certificate does not have keyUsage.");
    }

    /**
     * 转换证书为X509Certificate类型.
     *
     * @param certificateHolder 证书
     * @return X509Certificate 证书
     * @throws GeneralSecurityException 验证过程中的默认异常
     */
    public X509Certificate coverte(X509CertificateHolder certificateHolder) throws GeneralSecurityException {
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certificateHolder);
        return certificate;
    }

    /**
     * 读取文件到字节缓存.
     *
     * @param filename 文件全路径
     * @return 字节缓冲
     * @throws IOException 读取失败抛出异常
     */
    public byte[] readbuf(String filename) throws IOException {
        // File.length() is cast to int for the buffer size. An empty file gives a zero-length
        // buffer, read returns 0, and an empty array comes back.
        File file = new File(filename);
        FileInputStream ins = new FileInputStream(file);
        try {
            long size = file.length();
            byte[] buf = new byte[(int)size];
            // A single read call is made, and any count other than the file length is turned into
            // an IOException instead of being retried.
            int readSize = ins.read(buf);
            if (Integer.valueOf(readSize).longValue() != size) {
                throw new IOException("Read file error.");
            }

           return buf;
        } finally {
            try {
                ins.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, filename + " close failed.");
            }

        }
    }

    /**
     * 读取证书文件
     *
     * @param filename 文件
     * @return 证书对象，不能为null
     * @throws GeneralSecurityException 取决于证书类型
     * @throws IOException 读证书文件失败抛出异常
     */
    public X509Certificate readCert(String filename) throws GeneralSecurityException, IOException {
        // CertificateFactory for X.509 accepts either DER or Base64 PEM input, and only the first
        // certificate in the stream is parsed.
        FileInputStream ins = new FileInputStream(filename);
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(ins);
            return certificate;
        } finally {
            try {
                ins.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, filename + " close failed.");
            }

        }
    }

    /**
     * read certificate.
     * @param data data
     * @return certificate
     * @throws GeneralSecurityException exception
     * @throws IOException exception
     */
    public X509Certificate readCertBuf(byte[] data) throws GeneralSecurityException, IOException {
        // A null array raises IOException rather than returning null, which keeps the "never null"
        // promise of readCert for buffers too.
        if (data != null) {
            InputStream ins = new ByteArrayInputStream(data);
            try {
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(ins);
                return certificate;
            }  finally {
                try {
                    ins.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Close byte array failed.");
                }
            }
        }
        throw new IOException("Certificate data is empty.");
    }

    /**
     * 读取更新CRL.
     *
     * @param crlFile CRL文件
     * @param crlList X509CRLs列表
     * @param certList X509Certificates列表
     * @throws IOException 读CRL文件失败抛出异常
     * @throws GeneralSecurityException 取决于证书格式
     * @throws AnnotatedException 异常
     */
    public void readCRLs(String crlFile, List<X509CRL> crlList, List<X509Certificate> certList) throws IOException,
            GeneralSecurityException, AnnotatedException {
        // The whole file is loaded into memory first, then parsed from the buffer.
        readCRLBuf(readbuf(crlFile), crlList, certList);
    }

    /**
     * read crl pair.
     * @param data data
     * @param crlList crllist
     * @param certList certlist
     * @throws GeneralSecurityException exception
     * @throws IOException exception
     * @throws AnnotatedException exception
     */
    public void readCRLBuf(byte[] data, List<X509CRL> crlList, List<X509Certificate> certList)
            throws GeneralSecurityException, IOException, AnnotatedException {
        // Null data leaves both lists untouched. Results are appended, so lists the caller passes
        // in keep their earlier contents.
        if (data == null) {
            return;
        }
        int size = data.length;
        InputStream ins = new ByteArrayInputStream(data);
        try {
            // Parsing continues until the buffer is used up. Each entry must be either a CRL or a
            // certificate; anything else raises an exception from generateCertificate and the loop
            // ends.
            int remain = ins.available();
            while (remain != 0) {
                try {
                    // The mark is set before each parse so a failed CRL attempt can rewind to the
                    // start of the same entry. With the read limit set to the full buffer size,
                    // the mark stays valid for any entry length.
                    ins.mark(size);
                    X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(ins);
                    crlList.add(crl);
                    remain = ins.available();
                } catch (CRLException e) {
                    // The entry was not a CRL, so the stream rewinds and the same bytes are read
                    // again as a certificate.
                    ins.reset();
                    X509Certificate crlcert = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(ins);
                    // Self-issued certificates are dropped here; the root used for path building
                    // comes only from CRLCompare.loadRoot.
                    if (!isSelfIssued(crlcert)) {
                        certList.add(crlcert);
                    } else {
                        LOGGER.log(Level.WARNING, "CRL has a selfissued certificate."
                                + " It don't participate in CRL verification.");
                    }
                    remain = ins.available();
                }
            }
        } finally {
            try {
                ins.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Close byte array failed.");
            }
        }
    }

    /**
     *验证selfissued证书.
     * @param cert 待验证的证书
     * @return selfissued --> true
     */
    public boolean isSelfIssued(X509Certificate cert) {
        // Only the subject and issuer names are compared, and no signature is checked. A
        // certificate whose issuer name equals its subject counts as self-issued even if a
        // different key signed it.
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    /**
     * 为CMS签名生成数据验证算法.
     * @param holder 签名证书.
     * @return 数据验证算法.
     * @throws OperatorCreationException 创建算法错误抛出异常.
     */
    public SignerInformationVerifier genVerifier(X509CertificateHolder holder) throws OperatorCreationException {
        // The verifier uses the public key in the holder and works only for RSA signatures, with
        // the default Bouncy Castle algorithm name and identifier finders.
        return new BcRSASignerInfoVerifierBuilder(new DefaultCMSSignatureAlgorithmNameGenerator(),
                new DefaultSignatureAlgorithmIdentifierFinder(),
                new DefaultDigestAlgorithmIdentifierFinder(),
                new BcDigestCalculatorProvider())
                .build(holder);
    }

}
