/*
 * Encrypts data such as a password with the server's RSA public key. The caller first turns the
 * server's X.509-encoded key bytes into a PublicKey with getPublicKey, then passes it to
 * encryptData.
 */
package net.peltevel;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密：用服务器公钥加密密码。
 */
public class RSAUtils {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /**
     * 用公钥加密数据
     */
    public static byte[] encryptData(byte[] data, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With PKCS#1 v1.5 padding one block holds at most key size minus 11 bytes, so a 2048-bit
        // key accepts up to 245 bytes; longer data makes doFinal throw.
        return cipher.doFinal(data);
    }

    /**
     * X.509编码的公钥字节转为公钥对象
     */
    public static PublicKey getPublicKey(byte[] keyBytes) throws Exception {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        return keyFactory.generatePublic(keySpec);
    }
}
