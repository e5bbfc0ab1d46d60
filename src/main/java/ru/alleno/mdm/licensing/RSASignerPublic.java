package ru.alleno.mdm.licensing;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSASignerPublic {
    private static final String PUBLIC_KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCSNt+WIbq0VSX+rnm60rLRWtxj7f7" +
                    "YYfYzqTrUfszL7VwdSfGtlCkhspz+KqPsMpOLt3YwzTtwXAbJNK+2bp9LHXy7/Ee7IjN" +
                    "h+cfbwvQEsq9cC201LMt+DJ4IEBbznCqb9RlqK++rjjKN1hpW3zs+9LKIZ9f0DSu7mem" +
                    "gJLtRQIDAQAB";
    private static final int SIGN_ENCRYPTION = 1; //Encrypt MD5 mode - for sign.
    private static final int SIGN_DECRYPTION = 2; //Decrypt signature - for verification.
    private static final int SIGN_ADD_SALT = 1; //Add salt to MD5 for sign encryption.
    private static final int SIGN_REMOVE_SALT = 2; //Remove salt from decrypted signature for verification

    /**
     * Returns signature. Calculate MD5 of data, adds salt to it and sign it
     *
     * @param data - data to calculate signature
     * @return Signature of data
     */
    public static byte[] sign(byte[] data) {
        byte[] out;

        try {
            byte[] md5;
            int signed_add_salt = 1;
            md5 = makeSaltOperation(getMD5(data), signed_add_salt);
            out = makeCryptOperation(md5, SIGN_ENCRYPTION);
        } catch (Exception e) {
            e.printStackTrace();
            out = new byte[0];
        }
        return out;
    }

    /**
     * Buth data and signature is required for verification
     *
     * @param data Incoming message, which signature is to check
     * @param sign Incoming signature to check
     * @return true if signature is valid
     */
    public static boolean verify(byte[] data, byte[] sign) {
        boolean ret = false;
        try {
            byte[] decripted = makeSaltOperation(makeCryptOperation(sign, SIGN_DECRYPTION), SIGN_REMOVE_SALT); //Decrypted signature incoming
            byte[] calculated = getMD5(data); //Sign of incoming data calculation
            int l1 = calculated.length;
            int l2 = decripted.length;
            if (l1 == l2) {
                ret = true;
                for (int i = 0; i < l1; i++) {
                    if (calculated[i] != decripted[i]) {
                        ret = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    static byte[] getMD5(byte[] data) throws NoSuchAlgorithmException {
        return (MessageDigest.getInstance("MD5")).digest(data);
    }

    /**
     * Adding salt to data for sign encryption.
     * Salt must be added to signature data for sign and removed for verification
     * @param data data that should be salted
     * @param mode SIGN_ADD_SALT - for adding of extra bytes (for encryption). SIGN_REMOVE_SALT - for removing of extra bytes (for decryption)
     * @return salted or unsalted data. Data length in SIGN_ADD_SALT mode is input data length + length of Salt.
     * Data length in SIGN_REMOVE_SALT mode is input data length - length of Salt.
     */
    static byte[] makeSaltOperation(byte[] data, int mode){
        String salt = "7oL";
        byte[] out;

        if (mode == SIGN_ADD_SALT){
            out = new byte[data.length + salt.length()];
            System.arraycopy(data, 0, out, 0, data.length);
            System.arraycopy(salt.getBytes(), 0, out, data.length, salt.length());
        } else {
            out = new byte[data.length - salt.length()];
            System.arraycopy(data, 0, out, 0, out.length);
        }
        return out;
    }

    static byte[] makeCryptOperation(byte[] data, int mode) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(mode, publicKey);
        return cipher.doFinal(data);
    }
}
