package com.brivedex.nimbus;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the login requests and of passwords written into config files, and the MD5
 * digests of the CI ids.
 * <p>
 * The login data is the binary form of a PDS, encrypted with AES under a key made from the
 * probe key (NIM_PROBE_KEY) or, without one, from the default key numbers. A user login is
 * always encrypted under the default key and sent as Base64 text.
 */
public class NimSecurity {

    private static NimSecurity internalInstance = null;
    private static final String DEFAULT_KEY = "256:167";

    private String sKey = DEFAULT_KEY;
    private boolean bSecurity = false;

    public NimSecurity() {
    }

    public static synchronized NimSecurity getInternalInstance() {
        if (internalInstance == null) {
            internalInstance = new NimSecurity();
        }
        return internalInstance;
    }

    /**
     * Sets a probe key; the probe then logs in before it serves.
     */
    public void setKey(String key, String extra) throws NimException {
        if (NimUtility.isEmpty(key)) {
            throw new NimException(111, "No security key given");
        }
        sKey = (extra == null) ? key : key + extra;
        bSecurity = true;
    }

    /**
     * Sets the default key from its two numbers; there is then no security.
     */
    public void setKey(int key1, int key2) throws NimException {
        sKey = key1 + ":" + key2;
        bSecurity = false;
    }

    public boolean hasSecurity() {
        return bSecurity;
    }

    /**
     * The login mode: 1 with a probe key, 0 with the default key.
     */
    public int getMode() {
        return bSecurity ? 1 : 0;
    }

    public PDS encrypt(PDS pds) throws NimException {
        PDS ret = new PDS();
        ret.put("data", crypt(Cipher.ENCRYPT_MODE, sKey, pds.getPDSAsBytes()));
        return ret;
    }

    public PDS base64Encrypt(PDS pds) throws NimException {
        PDS ret = new PDS();
        ret.put("data", NimBase64.encode(crypt(Cipher.ENCRYPT_MODE, DEFAULT_KEY, pds.getPDSAsBytes())));
        return ret;
    }

    /**
     * Decrypts what encrypt or (given mode 2) base64Encrypt made.
     */
    public PDS decrypt(PDS pds) throws NimException {
        if (pds.getInt("mode", -1) == 2) {
            return new PDS(crypt(Cipher.DECRYPT_MODE, DEFAULT_KEY, NimBase64.decode(pds.getString("data"))));
        }
        return new PDS(crypt(Cipher.DECRYPT_MODE, sKey, pds.getBytes("data")));
    }

    /**
     * Encrypts a text (ISO-8859-1) under the given key, as Base64 text.
     */
    public String encryptISO(String key, String text) throws NimException {
        try {
            return NimBase64.encode(crypt(Cipher.ENCRYPT_MODE, key, text.getBytes("ISO-8859-1")));
        } catch (UnsupportedEncodingException e) {
            throw new NimException(1, e);
        }
    }

    public static String md5Digest(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < d.length; i++) {
                sb.append(String.format("%02X", d[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] crypt(int mode, String key, byte[] data) throws NimException {
        try {
            byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(k, 0, 16, "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new NimException(1, "Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), e);
        }
    }
}
