/*
 * Writes and reads one Java-serialized object per file, encrypting on the way out and decrypting
 * on the way in. writeObjectToFile and readObjectFromFile both get their key from getKey, which
 * makes and stores it on first use, so either may be called first. A file can be read back only
 * with the key it was written under, so files written before the stored key is cleared can't be
 * read with the new one.
 */
package com.renvato.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import se.evrato.util.LogUtil;

/**
 * Like IOManager's object files in the app's private files directory, but encrypted: AES with a
 * fresh IV at the head of each file, under a key made once per install and kept in the app's
 * private preferences.
 */
public final class EncryptedIOManager {
    private static final String TAG = EncryptedIOManager.class.getSimpleName();

    private static final String PREFS_NAME = "encrypted_io";
    private static final String PREF_KEY = "key";
    /**
     * CBC needs an IV for each encryption; init in encrypt mode with no IV has the provider choose
     * a random one, which is why it is written ahead of the data.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES's block size in bytes, which is the length of a CBC IV; the read side assumes the IV at
     * the head of the file is exactly this long.
     */
    private static final int IV_LENGTH = 16;

    private EncryptedIOManager() {
    }

    /**
     * Write failures are logged, not thrown.
     */
    public static void writeObjectToFile(Context context, String fileName, Object data) {
        ObjectOutputStream oos = null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context));
            OutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // The IV goes out unencrypted ahead of the cipher stream, so readObjectFromFile reads
            // the first 16 bytes back and inits its cipher with them.
            fos.write(cipher.getIV());
            // Closing this object stream later also closes the cipher stream, which writes the
            // final padded block, and then the file.
            oos = new ObjectOutputStream(new CipherOutputStream(fos, cipher));
            oos.writeObject(data);
        } catch (Exception e) {
            // Any failure, from cipher setup to serialization, ends here and the caller is not
            // told.
            LogUtil.e(TAG, "Failed writing object to " + fileName, e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null if the file is missing. A file that can't be decrypted or read back throws
     * IOException.
     */
    public static Object readObjectFromFile(Context context, String fileName) throws IOException {
        // Checked first so that a missing file gives null rather than the FileNotFoundException
        // openFileInput would throw.
        if (!context.getFileStreamPath(fileName).exists()) {
            return null;
        }

        InputStream fis = context.openFileInput(fileName);
        try {
            byte[] iv = new byte[IV_LENGTH];
            // readFully waits for all 16 bytes and throws EOFException on a shorter file; being an
            // IOException, it reaches the caller unwrapped.
            new DataInputStream(fis).readFully(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new IvParameterSpec(iv));
            return new ObjectInputStream(new CipherInputStream(fis, cipher)).readObject();
        } catch (GeneralSecurityException e) {
            // Cipher setup errors are wrapped so the method declares one checked exception.
            throw new IOException(e);
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            fis.close();
        }
    }

    private static SecretKey getKey(Context context) throws GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(PREF_KEY, null);
        // The first call on an install makes a random 128-bit AES key and stores it
        // Base64-encoded; later calls decode the stored one, so every file uses the same key.
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            // commit writes synchronously, so the key is stored before any file encrypted with it
            // is written.
            prefs.edit().putString(PREF_KEY, key).commit();
        }
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }
}
