/*
 * Opens a patient store for one origin-and-account scope, backed by a no-backup app file and an AES
 * key in the Android Keystore. The file name and key alias both come from the same scope string.
 * open fetches or creates the key under a lock, then hands an AtomicSnapshot and a cipher to
 * PatientStore. AtomicSnapshot reads and writes through AtomicFile and checks its ".new" and
 * ".bak" side files.
 */
package com.fenbetor.enwriter;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class AndroidPatientStorage {
    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Makes the look-up-then-generate step atomic, so two concurrent opens of one scope cannot
     * both create a key.
     */
    private static final Object KEY_LOCK = new Object();

    private AndroidPatientStorage() {
    }

    static PatientStore open(Context context, String origin, String accountId)
            throws IOException, GeneralSecurityException {
        String scope = PatientStore.scopeKey(origin, accountId);
        File file = new File(context.getNoBackupFilesDir(), "patients-v1-" + scope + ".bin");
        String alias = "enwriter.patients.v1." + scope;
        SecretKey key;
        synchronized (KEY_LOCK) {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            // The AndroidKeyStore provider must be loaded with null before getKey.
            keyStore.load(null);
            Key existing = keyStore.getKey(alias, null);
            if (existing != null && !(existing instanceof SecretKey)) {
                throw new GeneralSecurityException("Invalid local patient key");
            }
            key = (SecretKey) existing;
            if (key == null) {
                // A snapshot without its key cannot be decrypted; never silently replace the key.
                if (hasSnapshot(file)) {
                    throw new GeneralSecurityException("Local patient key is unavailable");
                }
                KeyGenerator generator =
                        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
                // Builds a 256-bit AES-GCM key; with randomized encryption required, the cipher
                // cannot supply its own IV.
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build());
                key = generator.generateKey();
            }
        }
        return new PatientStore(new AtomicSnapshot(file),
                new PatientVaultCipher(key, scope), System::currentTimeMillis);
    }

    private static boolean hasSnapshot(File file) {
        return hasCommittedSnapshot(file)
                || new File(file.getPath() + ".new").exists();
    }

    /**
     * Only the main file or its ".bak" count as committed; read relies on this to tell an empty
     * store from a lost one.
     */
    private static boolean hasCommittedSnapshot(File file) {
        return file.exists() || new File(file.getPath() + ".bak").exists();
    }

    private static final class AtomicSnapshot implements PatientStore.SnapshotFile {
        private final AtomicFile file;

        AtomicSnapshot(File file) {
            this.file = new AtomicFile(file);
        }

        @Override
        public byte[] read() throws IOException {
            try (FileInputStream input = file.openRead()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) >= 0; ) {
                    // Compares before writing, so the buffer never passes MAX_FILE_BYTES and no
                    // sum can overflow; with a limit of 100 and 96 bytes held, an 8-byte chunk
                    // fails.
                    if (count > PatientVaultCipher.MAX_FILE_BYTES - output.size()) {
                        throw new IOException("Patient storage limit exceeded");
                    }
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            } catch (FileNotFoundException notFound) {
                // A missing file means an empty store (null) only when no committed copy exists;
                // otherwise the error propagates.
                if (hasCommittedSnapshot(file.getBaseFile())) {
                    throw notFound;
                }
                return null;
            }
        }

        // Writes atomically, then reads the file back to verify the commit.
        @Override
        public void replace(byte[] value) throws IOException {
            FileOutputStream output = file.startWrite();
            try {
                output.write(value);
                // Syncs to disk before finishWrite so the commit holds durable bytes.
                output.getFD().sync();
            } catch (IOException error) {
                file.failWrite(output);
                throw error;
            }
            file.finishWrite(output);
            // A mismatch throws even though finishWrite has already replaced the file.
            byte[] committed = read();
            if (!Arrays.equals(value, committed)) {
                throw new IOException("Local patient records were not committed");
            }
        }
    }
}
