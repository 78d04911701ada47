package com.huawei.dm.tools.cms;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Makes signed packages as the upload operators unpack them: NAME.tar.gz holding the folder NAME/
 * first, then its files, a sha256 list {@code sha256sum_sync} ("hash  ./file" lines) of them, the
 * detached CMS signature of that list {@code sha256sum_sync.cms} (signing certificate with code
 * signing usage, signature time-stamp token of a time-stamping certificate as unsigned attribute)
 * and the CA's CRL {@code package.crl}. The CA is a small RSA certificate of its own: written as
 * {@code config/CrtHardCode} (comma-separated signed byte values) it is the trust anchor of the web
 * app.
 *
 * <p>Run as a program it lays out a CA and packages of every kind for a run by hand:
 * {@code SignedPackageMaker <WEB-INF/classes of the web app> <output folder>}.
 */
public final class SignedPackageMaker {
    /** a basic package, the hot patch of it, an OBS and a value-added (data pilot) package */
    public static final String BASIC = "DMStorage_1.0.0.SPC001_20240105120000.tar.gz";

    /**
     * The folder inside each package is the name without ".tar.gz".
     */
    public static final String HOT_PATCH = "DMStorage_1.0.0.SPH001.tar.gz";

    public static final String OBS = "DM-OBS10-1.0.0.tar.gz";

    public static final String DATA_PILOT = "DM-VALUE-ADDEDSERVICE10-1.0.0.tar.gz";

    /** how a package differs from a good one */
    public enum Fault {
        NONE, ONE_BYTE_CHANGED, NO_SIGNATURE, SIGNER_REVOKED
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyPair caKey;

    private final X509Certificate ca;

    private final KeyPair signKey;

    private final X509Certificate signer;

    private final KeyPair tsaKey;

    private final X509Certificate tsa;

    public SignedPackageMaker(String caName) throws Exception {
        // Validity runs from one day back to 3650 days ahead, that is 3650 × 86,400,000 ms.
        // Starting a day back keeps the certificates valid at once under a skewed clock.
        long now = System.currentTimeMillis();
        Date notBefore = new Date(now - 86400000L);
        Date notAfter = new Date(now + 3650L * 86400000L);
        // 1024 bits keep the CA within what CrtHardCode reads from its file
        caKey = keyPair(1024);
        X500Name caSubject = new X500Name("CN=" + caName);
        // Self-signed: issuer and subject are the same name, signed below with the CA's own key.
        X509v3CertificateBuilder caBuilder = new JcaX509v3CertificateBuilder(caSubject, serial(), notBefore, notAfter,
            caSubject, caKey.getPublic())
            .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        ca = certificate(caBuilder, caKey.getPrivate());

        signKey = keyPair(2048);
        // Issued by the CA. The code-signing extended key usage is non-critical here.
        signer = certificate(new JcaX509v3CertificateBuilder(ca, serial(), notBefore, notAfter,
            new X500Name("CN=" + caName + " code signing"), signKey.getPublic())
            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
            .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning)),
            caKey.getPrivate());

        tsaKey = keyPair(2048);
        // BouncyCastle's time-stamp generator accepts only a certificate whose extended key usage
        // is critical and holds just timeStamping, hence true here.
        tsa = certificate(new JcaX509v3CertificateBuilder(ca, serial(), notBefore, notAfter,
            new X500Name("CN=" + caName + " time stamping"), tsaKey.getPublic())
            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
            .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)),
            caKey.getPrivate());
    }

    /** the CA's CRL (DER), revoking the signing certificate or none */
    private byte[] crl(boolean revokeSigner) throws Exception {
        long now = System.currentTimeMillis();
        // The issuer is taken from the CA's encoded subject, so it matches the issuer in the
        // certificates byte for byte.
        X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
            new Date(now - 3600000L));
        // The next update is the CA's own expiry, so the CRL stays current as long as the CA does.
        crlBuilder.setNextUpdate(ca.getNotAfter());
        if (revokeSigner) {
            // The signing certificate is revoked by serial one hour back, before any signature
            // made now is stamped.
            crlBuilder.addCRLEntry(signer.getSerialNumber(), new Date(now - 3600000L), CRLReason.keyCompromise);
        }
        return crlBuilder.build(signer(caKey.getPrivate())).getEncoded();
    }

    /**
     * Writes config/CrtHardCode under the given class-path root: the CA certificate as
     * comma-separated signed byte values.
     */
    public void writeTrustAnchor(Path classes) throws Exception {
        StringJoiner values = new StringJoiner(",");
        // Java bytes are signed, so 0x82 is written as -126.
        for (byte b : ca.getEncoded()) {
            values.add(Byte.toString(b));
        }
        Path file = classes.resolve("config").resolve("CrtHardCode");
        Files.createDirectories(file.getParent());
        Files.write(file, (values + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes dir/name: a package of a payload of random bytes (12 KB, so that the upload keeps it
     * in a file), signed by this CA, or with the fault given.
     */
    public Path makePackage(Path dir, String name, Fault fault) throws Exception {
        return makePackage(dir, name, fault, new LinkedHashMap<>());
    }

    /** the same, carrying the files given (name in the package, content) too */
    public Path makePackage(Path dir, String name, Fault fault, Map<String, byte[]> carried) throws Exception {
        // A regex replace. "DM-OBS10-1.0.0.tar.gz" gives the root "DM-OBS10-1.0.0".
        String root = name.replaceAll("\\.tar\\.gz", "");
        // 12 KB is 12,288 bytes, fresh random for every package, so no two packages are alike.
        byte[] payload = new byte[12 * 1024];
        RANDOM.nextBytes(payload);
        // Insertion order is the archive order: payload.bin, version, the carried files, then the
        // list, the signature and the CRL. A carried file named like an earlier one replaces its
        // content in place.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("payload.bin", payload);
        files.put("version", ("package=" + root + "\n").getBytes(StandardCharsets.UTF_8));
        files.putAll(carried);

        // Lines look like sha256sum output, "hash  ./name" with two spaces. Only the files added
        // so far are listed, so the list, signature and CRL are not.
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            list.append(hex(MessageDigest.getInstance("SHA-256").digest(file.getValue())))
                .append("  ./").append(file.getKey()).append('\n');
        }
        byte[] sha256List = list.toString().getBytes(StandardCharsets.UTF_8);
        // The byte is flipped after hashing, so the list and its signature still hold the original
        // hash. The lowest bit of byte 6144 changes.
        if (fault == Fault.ONE_BYTE_CHANGED) {
            payload[payload.length / 2] ^= 1;
        }
        files.put("sha256sum_sync", sha256List);
        if (fault != Fault.NO_SIGNATURE) {
            files.put("sha256sum_sync.cms", sign(sha256List));
        }
        // Every package carries a CRL; only SIGNER_REVOKED lists the signer in it.
        files.put("package.crl", crl(fault == Fault.SIGNER_REVOKED));

        Files.createDirectories(dir);
        Path target = dir.resolve(name);
        // Closing the tar stream finishes the tar and gzip trailers; without it the archive is
        // truncated.
        try (OutputStream out = Files.newOutputStream(target);
            TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            // The folder entry comes first; its trailing slash makes it a directory entry.
            tar.putArchiveEntry(new TarArchiveEntry(root + "/"));
            tar.closeArchiveEntry();
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                TarArchiveEntry entry = new TarArchiveEntry(root + "/" + file.getKey());
                // The size must be set before the entry is put, because the tar header carries it.
                entry.setSize(file.getValue().length);
                tar.putArchiveEntry(entry);
                tar.write(file.getValue());
                tar.closeArchiveEntry();
            }
        }
        return target;
    }

    /** the detached CMS signature (DER) of the data, with the signature time-stamp token */
    private byte[] sign(byte[] data) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
            .build()).build(signer(signKey.getPrivate()), signer));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(signer)));
        // false makes the signature detached: the list itself is not inside the CMS.
        CMSSignedData signed = generator.generate(new CMSProcessableByteArray(data), false);
        // There is exactly one signer, the one added above.
        SignerInformation signerInfo = signed.getSignerInfos().getSigners().iterator().next();

        TimeStampTokenGenerator tsaGenerator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
            .build("SHA256withRSA", tsaKey.getPrivate(), tsa), new JcaDigestCalculatorProviderBuilder().build()
            .get(new AlgorithmIdentifier(TSPAlgorithms.SHA256)), new ASN1ObjectIdentifier("1.2.3.4.1"));
        tsaGenerator.addCertificates(new JcaCertStore(Collections.singletonList(tsa)));
        // The token stamps the hash of the signer's signature value, which is what a signature
        // time-stamp attribute covers.
        byte[] imprint = MessageDigest.getInstance("SHA-256").digest(signerInfo.getSignature());
        TimeStampRequestGenerator request = new TimeStampRequestGenerator();
        // Asks for the time-stamping certificate to be carried inside the token.
        request.setCertReq(true);
        TimeStampToken token = tsaGenerator.generate(request.generate(TSPAlgorithms.SHA256, imprint), serial(),
            new Date());

        // An unsigned attribute, so adding it after signing leaves the signature valid.
        AttributeTable unsigned = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
            new DERSet(token.toCMSSignedData().toASN1Structure())));
        signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, unsigned);
        return CMSSignedData.replaceSigners(signed, new SignerInformationStore(signerInfo)).getEncoded();
    }

    private static KeyPair keyPair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits, RANDOM);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(key)));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static BigInteger serial() {
        // 63 random bits give a non-negative serial below 2^63.
        return new BigInteger(63, RANDOM);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Two lower-case hex digits per byte, so a SHA-256 digest gives 64 characters.
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /**
     * Lays out a CA as the trust anchor of the web app (args[0]: its WEB-INF/classes) and, in
     * args[1], good packages of every kind and in args[1]/one_byte_changed, other_ca, no_signature
     * and signer_revoked the same packages with that fault. The good basic package carries the
     * node's install script args[2] as its install.sh.
     */
    public static void main(String[] args) throws Exception {
        Path classes = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        SignedPackageMaker maker = new SignedPackageMaker("dm-package-ca");
        // The other CA is never written as the trust anchor, so its packages are signed by a CA
        // the web app does not know.
        SignedPackageMaker other = new SignedPackageMaker("other-ca");
        maker.writeTrustAnchor(classes);
        for (String name : new String[] {BASIC, HOT_PATCH, OBS, DATA_PILOT}) {
            // args[2] is read for the basic package, so the program needs three arguments.
            maker.makePackage(out, name, Fault.NONE, BASIC.equals(name)
                ? Collections.singletonMap("install.sh", Files.readAllBytes(Paths.get(args[2]))) : new LinkedHashMap<>());
            maker.makePackage(out.resolve("one_byte_changed"), name, Fault.ONE_BYTE_CHANGED);
            other.makePackage(out.resolve("other_ca"), name, Fault.NONE);
            maker.makePackage(out.resolve("no_signature"), name, Fault.NO_SIGNATURE);
            maker.makePackage(out.resolve("signer_revoked"), name, Fault.SIGNER_REVOKED);
        }
        System.out.println("trust anchor: " + classes.resolve("config/CrtHardCode") + ", packages: " + out);
    }
}
