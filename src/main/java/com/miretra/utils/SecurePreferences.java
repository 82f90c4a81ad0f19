/*
 * Wraps a private SharedPreferences file so that names and values are AES-CBC encrypted and
 * Base64-encoded on the way in, and decrypted on the way out. The key and the fixed IV for names
 * both come from one SHA-256 digest made in the constructor. Every read and write goes through
 * encryptKey and encrypt or through decryptKey and decrypt, and all four use crypt. Typed getters
 * read through getString and parse the text, Editor writes typed values through putString, and
 * change listeners are wrapped so they receive decrypted names.
 */
package com.miretra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's settings store: SharedPreferences kept in the app's private preferences file with
 * keys and values encrypted (AES, with a key derived from the package name and the device's
 * ANDROID_ID), stored as Base64.
 *
 * <p>Every value is kept as text, whatever put method wrote it, and read back converted to the
 * type asked for: putInt("a", 5) then getString("a", null) gives "5", and putString("a", "5")
 * then getInt("a", 0) gives 5. A value that cannot be read as the asked type gives the default.
 * getAll therefore returns Strings (and Sets of Strings).
 */
public class SecurePreferences implements SharedPreferences {

    private static final String TAG = "SecurePreferences";
    private static final String PREFERENCES_FILE = "secure_prefs";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES block size in bytes; each stored value starts with an IV this long.
     */
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    /**
     * Keys are encrypted with this fixed IV so that the same key always maps to the same stored
     * name; values get a fresh random IV each time.
     */
    private final IvParameterSpec keyIv;
    private final SecureRandom random = new SecureRandom();
    /**
     * Maps each caller's listener to the wrapper registered for it, so unregister can find and
     * remove that wrapper. The map also keeps the wrapper referenced while it is registered.
     */
    private final Map<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener> listeners = new HashMap<>();

    public SecurePreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is replaced so the digest can still be computed. Data written under
        // one package name and ANDROID_ID does not decrypt under another, and reads then fall back
        // to defaults.
        byte[] secret = sha256(context.getPackageName() + ":" + (androidId == null ? "" : androidId));
        // The 32-byte digest is split: the first 16 bytes are the AES-128 key, the last 16 the IV
        // for names.
        secretKey = new SecretKeySpec(Arrays.copyOfRange(secret, 0, 16), "AES");
        keyIv = new IvParameterSpec(Arrays.copyOfRange(secret, 16, 32));
    }

    // <editor-fold desc="Reading">

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Names that do not decrypt with this device's key are left out of the result.
            String key = decryptKey(entry.getKey());
            if (key == null) {
                continue;
            }
            Object value = entry.getValue();
            // Only String and Set entries are read back; any other type stored in the file is left
            // out.
            if (value instanceof Set) {
                Set<String> values = new HashSet<>();
                for (Object encrypted : (Set<?>) value) {
                    values.add(decrypt((String) encrypted));
                }
                all.put(key, values);
            } else if (value instanceof String) {
                all.put(key, decrypt((String) value));
            }
        }
        return all;
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        // A name is encrypted the same way each time, so encrypting it again finds the stored
        // entry. key must not be null, since encryptKey calls getBytes on it.
        String stored = preferences.getString(encryptKey(key), null);
        if (stored == null) {
            return defValue;
        }
        String value = decrypt(stored);
        // A value that fails to decrypt reads as the default.
        return value == null ? defValue : value;
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        Set<String> stored = preferences.getStringSet(encryptKey(key), null);
        if (stored == null) {
            return defValues;
        }
        Set<String> values = new HashSet<>();
        for (String encrypted : stored) {
            String value = decrypt(encrypted);
            // Members that do not decrypt are dropped, so the set can come back smaller than it
            // was written.
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    @Override
    public int getInt(String key, int defValue) {
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            // A float written by putFloat is stored as text such as "5.0", which parseInt rejects,
            // so getInt then returns the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Not an int: " + key);
            return defValue;
        }
    }

    @Override
    public long getLong(String key, long defValue) {
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Not a long: " + key);
            return defValue;
        }
    }

    @Override
    public float getFloat(String key, float defValue) {
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Not a float: " + key);
            return defValue;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        // Unlike the numeric getters, a malformed value does not give the default. parseBoolean
        // gives true only for "true" in any letter case, so "yes" reads as false.
        return Boolean.parseBoolean(value);
    }

    @Override
    public boolean contains(String key) {
        // Checks for the encrypted name only. The value is not decrypted, so an entry whose value
        // no longer decrypts still counts.
        return preferences.contains(encryptKey(key));
    }

    // </editor-fold>

    @Override
    public Editor edit() {
        // Writes made through the returned Editor take effect only on its commit or apply.
        return new Editor(this, preferences.edit());
    }

    /**
     * Listeners are told the plain key, with this store as the preferences.
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        OnSharedPreferenceChangeListener decrypting = new OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String encryptedKey) {
                // The underlying store reports encrypted names, which are decrypted here. A name
                // that does not decrypt reaches the listener as null, as does a null name.
                listener.onSharedPreferenceChanged(SecurePreferences.this,
                        encryptedKey == null ? null : decryptKey(encryptedKey));
            }
        };
        synchronized (listeners) {
            listeners.put(listener, decrypting);
        }
        preferences.registerOnSharedPreferenceChangeListener(decrypting);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        OnSharedPreferenceChangeListener decrypting;
        synchronized (listeners) {
            decrypting = listeners.remove(listener);
        }
        // A listener never registered here has no wrapper and is ignored.
        if (decrypting != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(decrypting);
        }
    }

    // <editor-fold desc="Encryption">

    private String encryptKey(String key) {
        // NO_WRAP keeps the Base64 on one line with no trailing newline, so the same name always
        // gives the same string.
        return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, keyIv, key.getBytes(UTF8)), Base64.NO_WRAP);
    }

    @Nullable
    private String decryptKey(String encryptedKey) {
        try {
            // Base64.decode throws IllegalArgumentException on bad input, and crypt throws
            // IllegalStateException when the bytes do not decrypt; both give null.
            return new String(crypt(Cipher.DECRYPT_MODE, keyIv, Base64.decode(encryptedKey, Base64.NO_WRAP)), UTF8);
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "Unreadable key skipped");
            return null;
        }
    }

    /**
     * Base64 of a random IV followed by the ciphertext.
     */
    private String encrypt(String value) {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV per write makes two writes of the same value store different text.
        random.nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, new IvParameterSpec(iv), value.getBytes(UTF8));
        byte[] stored = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
        // For "5", one byte pads to one 16-byte block, and with the 16-byte IV that gives 32
        // bytes, or 44 Base64 characters.
        return Base64.encodeToString(stored, Base64.NO_WRAP);
    }

    @Nullable
    private String decrypt(String storedValue) {
        try {
            byte[] stored = Base64.decode(storedValue, Base64.NO_WRAP);
            // CBC with PKCS5 padding yields at least one block, so data no longer than the IV
            // cannot hold a value.
            if (stored.length <= IV_LENGTH) {
                return null;
            }
            IvParameterSpec iv = new IvParameterSpec(stored, 0, IV_LENGTH);
            byte[] encrypted = Arrays.copyOfRange(stored, IV_LENGTH, stored.length);
            return new String(crypt(Cipher.DECRYPT_MODE, iv, encrypted), UTF8);
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "Unreadable value skipped");
            return null;
        }
    }

    /**
     * @throws IllegalStateException when the data does not decrypt with this device's key
     */
    private byte[] crypt(int mode, IvParameterSpec iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A new Cipher is made on each call, so calls share no cipher state.
            cipher.init(mode, secretKey, iv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures, including the padding errors that decrypting with a
            // different key typically raises, become IllegalStateException, which decryptKey and
            // decrypt catch.
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    // </editor-fold>

    /**
     * Writes encrypted through the underlying editor; commit or apply as usual.
     */
    public static class Editor implements SharedPreferences.Editor {

        private final SecurePreferences securePreferences;
        private final SharedPreferences.Editor editor;

        private Editor(SecurePreferences securePreferences, SharedPreferences.Editor editor) {
            this.securePreferences = securePreferences;
            this.editor = editor;
        }

        /**
         * A null value removes the key, as with plain SharedPreferences.
         */
        @Override
        public Editor putString(String key, @Nullable String value) {
            if (value == null) {
                return remove(key);
            }
            editor.putString(securePreferences.encryptKey(key), securePreferences.encrypt(value));
            return this;
        }

        @Override
        public Editor putStringSet(String key, @Nullable Set<String> values) {
            if (values == null) {
                return remove(key);
            }
            Set<String> encrypted = new HashSet<>();
            for (String value : values) {
                // Null members are skipped rather than stored.
                if (value != null) {
                    encrypted.add(securePreferences.encrypt(value));
                }
            }
            editor.putStringSet(securePreferences.encryptKey(key), encrypted);
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            // Typed values are stored as their String.valueOf text, and the getters parse it back.
            return putString(key, String.valueOf(value));
        }

        @Override
        public Editor putLong(String key, long value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public Editor putFloat(String key, float value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public Editor remove(String key) {
            editor.remove(securePreferences.encryptKey(key));
            return this;
        }

        @Override
        public Editor clear() {
            // Clears the whole underlying file, including entries whose names no longer decrypt.
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
