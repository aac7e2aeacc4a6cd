/*
 * Keeps the library's values in a private SharedPreferences file, either plain or encrypted. Each
 * instance opens the same file and builds the same AES key from its context's package name, so
 * values written through one instance read back through any other. The encrypted pair seals text
 * with AES-CBC under a fresh IV and stores the IV followed by the ciphertext as Base64. Reading
 * reverses those steps and falls back to the default when any step fails.
 */
package com.cl253.smssdk.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's own values in the app's SharedPreferences. The encrypted pair stores AES-CBC
 * (random IV in front, Base64) under a key drawn from the package name, and reads back clear text.
 */
public class PrefsHelper {

    private static final String PREFS_NAME = "cl253_smssdk";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;

    private final SharedPreferences prefs;
    private final SecretKeySpec key;

    private PrefsHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // SHA-256 gives 32 bytes; keeping the first 16 makes an AES-128 key that is the same on
        // every call for one package name.
        key = new SecretKeySpec(Arrays.copyOf(sha256(context.getPackageName()), 16), "AES");
    }

    /**
     * A light wrapper; the preferences themselves are shared by the context.
     */
    public static PrefsHelper getInstance(Context context) {
        // Returns a new object on each call; two of them see the same values because both read the
        // one named preferences file.
        return new PrefsHelper(context);
    }

    public String getString(String name, String defValue) {
        return prefs.getString(name, defValue);
    }

    public void putString(String name, String value) {
        prefs.edit().putString(name, value).commit();
    }

    public boolean getBoolean(String name, boolean defValue) {
        return prefs.getBoolean(name, defValue);
    }

    public void putBoolean(String name, boolean value) {
        prefs.edit().putBoolean(name, value).commit();
    }

    /**
     * defValue when nothing is stored or the stored text can't be decrypted.
     */
    public String getEncryptedString(String name, String defValue) {
        String stored = prefs.getString(name, null);
        if (stored == null) {
            return defValue;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The first 16 decoded bytes are the IV; text that is too short to hold one, or that
            // is not Base64, throws here and gives defValue.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_SIZE));
            // Worked size: a 32-character MD5 string pads to 48 bytes of ciphertext, so data is 64
            // bytes and the stored Base64 text is 88 characters.
            return new String(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public void putEncryptedString(String name, String value) {
        try {
            byte[] iv = new byte[IV_SIZE];
            // A fresh random IV on each write means the same value is stored as different text
            // each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, IV_SIZE + sealed.length);
            System.arraycopy(sealed, 0, data, IV_SIZE, sealed.length);
            putString(name, Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (Exception e) {
            // A failure, including a null value, leaves the old entry as it was.
            e.printStackTrace();
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
