/*
 * Keeps one process-wide instance that creates an AES key in the Android Keystore and prepares an
 * AES/CBC/PKCS7 cipher for encryption with it. generateKey must run first: it loads the keystore
 * that cipherInit reads the key from, and it creates the key only when the alias is absent. The
 * key needs user authentication to be used and is invalidated when new biometrics are enrolled, in
 * which case cipherInit returns false.
 */
package kr.co.zenrevio.app.biometric;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * 생체인증용 AES 키 (Android Keystore) 와 그 키로 초기화한 Cipher 를 관리한다.
 */
public class KeyManager {
    private static final String TAG = "kac";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "KAC_biometric_key";

    private static KeyManager instance;
    private KeyStore keyStore;
    private Cipher cipher;

    private KeyManager() {}

    public static KeyManager getInstance() {
        if (instance == null) { instance = new KeyManager(); }
        return instance;
    }

    // 키가 없으면 생성 (생체인증 후에만 사용 가능한 키)
    public void generateKey() {
        try {
            keyStore = KeyStore.getInstance(KEY_STORE);
            // The Android Keystore takes no load parameter, but load(null) must still be called
            // before aliases can be read.
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_NAME)) {
                return;
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            Log.e(TAG, "generateKey error :: " + e);
        }
    }

    // 키로 Cipher 초기화, 실패하면 false
    public boolean cipherInit() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Throws, and so returns false, if generateKey never ran, because keyStore is then
            // null.
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cipherInit error :: " + e);
            return false;
        }
    }

    /**
     * Use only after cipherInit returned true; before any cipherInit call it is null.
     */
    public Cipher getCipher() {
        return cipher;
    }
}
