/*
 * Encrypts and decrypts byte arrays with AES in CBC mode under a key derived from a text key. The
 * constructor hashes the text with SHA-256 into a 32-byte AES key, encrypt puts a fresh random
 * 16-byte IV in front of the ciphertext, and decrypt reads that IV back from the first 16 bytes.
 */
package net.peltevel.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 以给定字符串(设备GUID)为密钥的对称加密，用于本地保存的会话文件。
 * AES/CBC，密钥为字符串的SHA-256摘要；密文前16字节为随机向量。
 */
public class SimpleEncoding {
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private final SecretKeySpec keySpec;

    public SimpleEncoding(String key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 always gives 32 bytes, so any key string, whatever its length, becomes an
        // AES-256 key.
        byte[] keyBytes = digest.digest(key.getBytes(StandardCharsets.UTF_8));
        keySpec = new SecretKeySpec(keyBytes, "AES");
    }

    public byte[] encrypt(byte[] data) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on each call makes the same input encrypt to different output each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(data);

        // Output length is 16 plus the padded length: 10 input bytes pad to 16, giving 32; 16
        // input bytes pad to 32, giving 48.
        byte[] ret = new byte[IV_LENGTH + enc.length];
        System.arraycopy(iv, 0, ret, 0, IV_LENGTH);
        System.arraycopy(enc, 0, ret, IV_LENGTH, enc.length);
        return ret;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        byte[] iv = Arrays.copyOfRange(data, 0, IV_LENGTH);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        // Input must come from encrypt with the same key string; a different key or altered bytes
        // usually make doFinal throw a padding exception.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
