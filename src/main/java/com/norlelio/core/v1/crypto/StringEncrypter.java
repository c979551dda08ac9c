package com.norlelio.core.v1.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Encrypts and decrypts strings with DES or triple DES (DESede) in ECB mode with PKCS#5 padding.
 * The key is the UTF-8 bytes of the key string, of which DES uses the first 8 and DESede the first
 * 24. Encrypted values are Base64 text, so they can be kept in properties files.
 *
 * Errors (an unknown scheme, a key too short, a value that does not decrypt) are thrown as
 * IllegalArgumentException or IllegalStateException.
 */
public class StringEncrypter {
    public static final String DESEDE_ENCRYPTION_SCHEME = "DESede";
    public static final String DES_ENCRYPTION_SCHEME = "DES";

    private final String encryptionScheme;
    private final SecretKey key;

    public StringEncrypter(String encryptionScheme, String encryptionKey) {
        if (encryptionKey == null) {
            throw new IllegalArgumentException("The encryption key was null.");
        }
        this.encryptionScheme = encryptionScheme;
        // DESedeKeySpec needs at least 24 bytes and DESKeySpec 8, counted as UTF-8 bytes. A
        // 12-character ASCII key therefore fails for DESede, and bytes past the needed count are
        // ignored.
        byte[] keyBytes = encryptionKey.getBytes(StandardCharsets.UTF_8);
        try {
            KeySpec keySpec;
            if (DESEDE_ENCRYPTION_SCHEME.equals(encryptionScheme)) {
                keySpec = new DESedeKeySpec(keyBytes);
            } else if (DES_ENCRYPTION_SCHEME.equals(encryptionScheme)) {
                keySpec = new DESKeySpec(keyBytes);
            } else {
                // Raised inside the try, but it is not a GeneralSecurityException, so it passes
                // through unwrapped.
                throw new IllegalArgumentException("Unsupported encryption scheme: " + encryptionScheme);
            }
            this.key = SecretKeyFactory.getInstance(encryptionScheme).generateSecret(keySpec);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("The " + encryptionScheme + " key could not be built: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the Base64 text of the encrypted UTF-8 bytes of the value.
     */
    public String encrypt(String unencryptedString) {
        if (unencryptedString == null) {
            throw new IllegalArgumentException("The string to encrypt was null.");
        }
        try {
            // A new Cipher per call, since Cipher objects are not thread-safe. The key is shared
            // because SecretKey is immutable.
            Cipher cipher = Cipher.getInstance(encryptionScheme + "/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] ciphertext = cipher.doFinal(unencryptedString.getBytes(StandardCharsets.UTF_8));
            // Padding fills 8-byte blocks. A 5-byte value encrypts to 8 bytes (12 Base64
            // characters); an 8-byte value encrypts to 16 (24 characters).
            return Base64.getEncoder().encodeToString(ciphertext);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("The string could not be encrypted: " + e.getMessage(), e);
        }
    }

    /**
     * Reverses encrypt. Line breaks in the Base64 text are ignored.
     */
    public String decrypt(String encryptedString) {
        if (encryptedString == null) {
            throw new IllegalArgumentException("The string to decrypt was null.");
        }
        try {
            Cipher cipher = Cipher.getInstance(encryptionScheme + "/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The MIME decoder skips line breaks and other non-Base64 characters, and trim drops
            // surrounding blanks. Malformed Base64 throws IllegalArgumentException directly.
            byte[] ciphertext = Base64.getMimeDecoder().decode(encryptedString.trim());
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A wrong key or altered text usually fails the padding check here.
            throw new IllegalArgumentException("The string could not be decrypted: " + e.getMessage(), e);
        }
    }
}
