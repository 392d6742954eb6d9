/*
 * Seals and opens the store's snapshot with AES-GCM, laying out a four-byte header, a 12-byte
 * nonce, then ciphertext with its 16-byte tag. The header and the scope string are bound as
 * associated data, so data sealed under a different scope or header fails authentication in
 * open(). Plaintext size is capped by the store's MAX_SCOPE_BYTES on both paths.
 */
package com.fenbetor.enwriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class PatientVaultCipher {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final byte[] MAGIC = {'E', 'N', 'P', 1};
    private static final int IV_BYTES = 12;
    private static final int TAG_BYTES = 16;
    /**
     * Largest possible sealed file: header plus maximum plaintext plus nonce plus tag.
     */
    static final int MAX_FILE_BYTES = MAGIC.length
            + PatientStore.MAX_SCOPE_BYTES + IV_BYTES + TAG_BYTES;

    private final SecretKey key;
    private final byte[] scope;

    PatientVaultCipher(SecretKey key, String scope) {
        this.key = key;
        this.scope = scope.getBytes(StandardCharsets.US_ASCII);
    }

    byte[] seal(byte[] plaintext) throws IOException {
        if (plaintext.length > PatientStore.MAX_SCOPE_BYTES) {
            throw new IOException("Patient storage limit exceeded");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider generates a fresh random nonce for every seal,
            // which is then stored in the output.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            if (iv.length != IV_BYTES) {
                throw new GeneralSecurityException("Invalid encryption nonce");
            }
            bindScope(cipher);
            byte[] ciphertext = cipher.doFinal(plaintext);
            return ByteBuffer.allocate(MAGIC.length + iv.length + ciphertext.length)
                    .put(MAGIC)
                    .put(iv)
                    .put(ciphertext)
                    .array();
        } catch (GeneralSecurityException cause) {
            throw new IOException("Could not protect local patient records", cause);
        }
    }

    byte[] open(byte[] encrypted) throws IOException {
        // The minimum of 4 + 12 + 16 = 32 bytes covers an empty plaintext; anything shorter, too
        // large, or with another header is rejected before decryption.
        if (encrypted.length < MAGIC.length + IV_BYTES + TAG_BYTES
                || encrypted.length > MAX_FILE_BYTES
                || !Arrays.equals(MAGIC, Arrays.copyOf(encrypted, MAGIC.length))) {
            throw new IOException("Invalid patient storage format");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The nonce is read from the bytes right after the header.
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(TAG_BYTES * 8, encrypted,
                            MAGIC.length, IV_BYTES));
            bindScope(cipher);
            int offset = MAGIC.length + IV_BYTES;
            return cipher.doFinal(encrypted, offset, encrypted.length - offset);
        } catch (GeneralSecurityException cause) {
            throw new IOException("Could not unlock local patient records", cause);
        }
    }

    /**
     * Must be called after init and before any data, and in the same order for seal and open, or
     * tag verification fails.
     */
    private void bindScope(Cipher cipher) {
        cipher.updateAAD(MAGIC);
        cipher.updateAAD(scope);
    }
}
