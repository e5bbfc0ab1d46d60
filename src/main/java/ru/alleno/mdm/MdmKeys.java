/*
 * Keeps one RSA key pair for the app in a BKS keystore file in private app storage, creating a
 * 2048-bit pair with a self-signed certificate the first time none is found. init() opens that
 * file, or starts from an empty store when it can't, and asks getCertificate for the stored
 * certificate. When the alias is absent, getCertificate falls through to
 * createSelfSignedCertificate, which runs generateAsymmetricCipherKeyPair, generateKeyPair and
 * generateCert and writes the store back to the same file. init() then reads the private key and
 * fills both the JCA keys and their SpongyCastle CipherParameters forms. getInstance hands out a
 * single lazily created object, and the getters throw IllegalStateException until an init() call
 * has finished without error.
 */
package ru.alleno.mdm;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Calendar;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x500.style.RFC4519Style;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.CertIOException;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.params.RSAKeyGenerationParameters;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.crypto.util.PublicKeyFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.provider.X509CertificateObject;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Ключи для работы с зашифорванными данными
 */
public class MdmKeys {
    /**
     * Parsed in base 16; this is the public exponent given to the key generator.
     */
    private static final BigInteger PUBLIC_EXPONENT = new BigInteger(
            "10001", 16);
    private static final String ALGORITHM_KEY = "RSA";
    private static final String ALGORITHM_SECURERANDOM = "SHA1PRNG";
    /**
     * Signature algorithm for certificates: SHA-256 with RSA-PSS (MGF1) padding, resolved by the
     * SpongyCastle provider.
     */
    private static final String ALGORITHM_CERTIFICATE = "SHA256WITHRSAANDMGF1";
    private static final int KEY_LENGTH = 2048;
    private static final String KEYSTORE_TYPE = "BKS";
    /**
     * One password is used both for the keystore file and for the private key entry inside it.
     */
    private static final char[] PASSWORD_KEYSTORE = "mdmkey".toCharArray();
    /**
     * Alias of the certificate entry; the same text also appears as the NAME attribute of the
     * issuer and subject name.
     */
    private static final String NAME_CERTIFICATE = "MdmCertificate";
    /**
     * File name under the app's private files directory, opened through the application context.
     */
    private static final String MDM_KEYSTORE = ".mdmkeystore";
    /**
     * Alias of the private key entry, stored with a one-certificate chain.
     */
    private static final String MDM_KEY = "MdmKey";
    static {
        // Registers SpongyCastle process-wide once, when the class loads; the key factory,
        // keystore and signer lookups here also pass their own provider instance.
        Security.addProvider(new BouncyCastleProvider());
    }
    /**
     * JCA forms of the key pair; init() sets all four key fields together.
     */
    private PublicKey publicKey;
    private PrivateKey privateKey;
    /**
     * The same keys in SpongyCastle's lightweight form, decoded from the encoded JCA keys.
     */
    private CipherParameters publicKeyParam;
    private CipherParameters privateKeyParam;

    private static MdmKeys instance;

    /**
     * Becomes true only after every step of init() succeeds; it stays false after any failure, so
     * init() can run again.
     */
    private boolean isInitialized = false;

    /**
     * Generates a fresh 2048-bit RSA pair with SpongyCastle's lightweight generator; 40 is the
     * prime-test certainty, and SHA1PRNG supplies the randomness.
     */
    private static AsymmetricCipherKeyPair generateAsymmetricCipherKeyPair()
            throws NoSuchAlgorithmException {
        final RSAKeyPairGenerator rsaGen = new RSAKeyPairGenerator();
        rsaGen.init(new RSAKeyGenerationParameters(PUBLIC_EXPONENT, SecureRandom
                .getInstance(ALGORITHM_SECURERANDOM), KEY_LENGTH, 40));
        return rsaGen.generateKeyPair();
    }

    /**
     * Converts the lightweight key parameters to JCA keys by copying the CRT components into key
     * specs. The public exponent for the private spec comes from the public half, because
     * getExponent() on the private parameters returns the private exponent.
     */
    private static KeyPair generateKeyPair(AsymmetricCipherKeyPair pair)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        final RSAPrivateCrtKeyParameters privParam = (RSAPrivateCrtKeyParameters) pair
                .getPrivate();
        final RSAKeyParameters pubParam = (RSAKeyParameters) pair.getPublic();
        final KeySpec privKeySpec = new RSAPrivateCrtKeySpec(
                privParam.getModulus(), pubParam.getExponent(),
                privParam.getExponent(), privParam.getP(), privParam.getQ(),
                privParam.getDP(), privParam.getDQ(), privParam.getQInv());
        final KeySpec pubKeySpec = new RSAPublicKeySpec(pubParam.getModulus(),
                pubParam.getExponent());
        PrivateKey priv = KeyFactory.getInstance(ALGORITHM_KEY,
                new BouncyCastleProvider()).generatePrivate(privKeySpec);
        PublicKey pub = KeyFactory.getInstance(ALGORITHM_KEY,
                new BouncyCastleProvider()).generatePublic(pubKeySpec);
        return new KeyPair(pub, priv);
    }

    /**
     * Builds a v3 certificate for kp, signed with signerPrivateKey. Issuer and subject are the
     * same fixed name, so with kp's own keys as signer the result is self-signed. It is valid from
     * now for 100 years, and its serial number is the current epoch milliseconds.
     */
    private static X509CertificateObject generateCert(KeyPair kp,
                                                      boolean isCertAuthority, PublicKey signerPublicKey,
                                                      PrivateKey signerPrivateKey) throws NoSuchAlgorithmException,
            CertIOException, OperatorCreationException,
            CertificateParsingException {
        final Calendar startDate = Calendar.getInstance();
        final Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, 100);
        final BigInteger serialNumber = BigInteger.valueOf(startDate
                .getTimeInMillis());

        // Parsed with RFC 4519 attribute names, giving CN=CA plus NAME=MdmCertificate.
        X500Name issuer = new X500Name(IETFUtils.rDNsFromString("CN=CA,NAME=" + NAME_CERTIFICATE, RFC4519Style.INSTANCE));

        X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(
                issuer, serialNumber, startDate.getTime(), endDate.getTime(),
                issuer, kp.getPublic());

        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        certGen.addExtension(Extension.subjectKeyIdentifier, false,
                extensionUtils.createSubjectKeyIdentifier(kp.getPublic()));
        // The CA flag is set whatever isCertAuthority is.
        certGen.addExtension(Extension.basicConstraints, false,
                new BasicConstraints(true));
        // The authority key id comes from the signer's key; for a self-signed certificate it
        // matches the subject key id above.
        certGen.addExtension(Extension.authorityKeyIdentifier, false,
                extensionUtils.createAuthorityKeyIdentifier(signerPublicKey));
        // keyUsage keyCertSign is added, as a critical extension, only when isCertAuthority is
        // true.
        if (isCertAuthority)
            certGen.addExtension(Extension.keyUsage, true, new KeyUsage(
                    KeyUsage.keyCertSign));

        X509CertificateHolder cert = certGen.build(new JcaContentSignerBuilder(
                ALGORITHM_CERTIFICATE).setProvider(new BouncyCastleProvider())
                .build(signerPrivateKey));
        // Wraps the DER structure in a JCA Certificate so it can be stored in a KeyStore.
        return new X509CertificateObject(cert.toASN1Structure());
    }

    /**
     * Returns a new, unloaded store; load() must be called before any entry is read or written.
     */
    private static KeyStore getKeyStore() throws KeyStoreException {
        return KeyStore.getInstance(KEYSTORE_TYPE, new BouncyCastleProvider());
    }

    /**
     * Creates the key pair and certificate, puts both into the given store and overwrites the
     * keystore file, then returns the certificate.
     */
    private static X509CertificateObject createSelfSignedCertificate(
            KeyStore keystore) throws NoSuchAlgorithmException, IOException,
            CertificateException, InvalidKeySpecException,
            OperatorCreationException, KeyStoreException {
        final AsymmetricCipherKeyPair pair = generateAsymmetricCipherKeyPair();
        final KeyPair kp = generateKeyPair(pair);

        final X509CertificateObject cert = generateCert(kp, true,
                kp.getPublic(), kp.getPrivate());

        // Loading null empties the store, dropping whatever init() had loaded, so the file written
        // below holds only these two entries.
        keystore.load(null, PASSWORD_KEYSTORE);
        keystore.setCertificateEntry(NAME_CERTIFICATE, cert);
        keystore.setKeyEntry(MDM_KEY, kp.getPrivate(),
                PASSWORD_KEYSTORE, new X509CertificateObject[]{cert});

        // MODE_PRIVATE replaces any existing file, so the old keystore is gone once store() runs.
        final FileOutputStream fos = MdmApplication.getAppContext().openFileOutput(MDM_KEYSTORE, Context.MODE_PRIVATE);

        keystore.store(fos, PASSWORD_KEYSTORE);
        fos.close();

        return cert;
    }

    /**
     * Returns the stored certificate, or creates and saves a new key pair when the alias is
     * absent; this is the only path that creates keys.
     */
    private static Certificate getCertificate(KeyStore keyStore)
            throws KeyStoreException, InvalidKeySpecException,
            CertificateException, OperatorCreationException,
            NoSuchAlgorithmException, IOException {
        Certificate cert = null;

        if (keyStore.containsAlias(NAME_CERTIFICATE)) {
            cert = keyStore.getCertificate(NAME_CERTIFICATE);
        } else {
            cert = createSelfSignedCertificate(keyStore);
        }

        // Covers an alias that is present but yields no certificate.
        if (cert == null)
            throw new KeyStoreException("Could not find cert in keystore");

        return cert;
    }

    /**
     * Lazily creates the single instance and runs init() on it once. If that init() failed, later
     * calls return the same uninitialized object, so callers that need the keys call init() again.
     */
    public static MdmKeys getInstance() {
        if (instance == null) {
            instance = new MdmKeys();
            instance.init();
        }
        return instance;
    }

    /**
     * Does nothing once a call has succeeded. Every exception is printed and swallowed, leaving
     * isInitialized false, so the getters throw and a later call tries again.
     */
    public void init() {
        if (isInitialized)
            return;

        try {
            final KeyStore keyStore = getKeyStore();
            FileInputStream fileInputStream = null;
            try {
                // When the file doesn't exist yet, openFileInput throws and the stream stays null;
                // load(null) then yields an empty store, and getCertificate creates the keys.
                fileInputStream = MdmApplication.getAppContext().openFileInput(MDM_KEYSTORE);
            } catch (Exception ignored){
            }
            try {
                keyStore.load(fileInputStream, PASSWORD_KEYSTORE);
            } finally {
                if (fileInputStream != null)
                    fileInputStream.close();
            }

            // The certificate is fetched before the private key because getCertificate may be the
            // call that creates and stores the MDM_KEY entry.
            final Certificate certificate = getCertificate(keyStore);
            final PublicKey publicKey = certificate.getPublicKey();
            final PrivateKey privateKey = (PrivateKey) keyStore.getKey(MDM_KEY,
                    PASSWORD_KEYSTORE);

            setPublicKey(publicKey);
            setPrivateKey(privateKey);
            // SpongyCastle's factories decode the standard encodings, X.509 SubjectPublicKeyInfo
            // for the public key and PKCS#8 for the private key.
            setPublicKeyParam(PublicKeyFactory.createKey(publicKey.getEncoded()));
            setPrivateKeyParam(PrivateKeyFactory.createKey(privateKey
                    .getEncoded()));

            isInitialized = true;
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    private void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    private void setPublicKeyParam(CipherParameters publicKeyParam) {
        this.publicKeyParam = publicKeyParam;
    }

    private void setPrivateKeyParam(CipherParameters privateKeyParam) {
        this.privateKeyParam = privateKeyParam;
    }

    /**
     * Each of the four key getters throws until init() has succeeded.
     */
    public PublicKey getPublicKey() throws IllegalStateException {
        if (!isInitialized())
            throw new IllegalStateException("MdmKeys was not initialized");
        return publicKey;
    }

    public PrivateKey getPrivateKey() throws IllegalStateException {
        if (!isInitialized())
            throw new IllegalStateException("MdmKeys was not initialized");
        return privateKey;
    }

    public CipherParameters getPublicKeyParam() throws IllegalStateException {
        if (!isInitialized())
            throw new IllegalStateException("MdmKeys was not initialized");
        return publicKeyParam;
    }

    public CipherParameters getPrivateKeyParam() throws IllegalStateException {
        if (!isInitialized())
            throw new IllegalStateException("MdmKeys was not initialized");
        return privateKeyParam;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

}
