/*
 * Runs a BiometricPrompt for a page shown in a WebView and, on success, hands the caller an
 * AES-encrypted JSON containing the user id and a service string. authenticate first calls
 * canAuthenticate, which returns false and may show a blocking alert, Korean when the page URL
 * contains "mKor", when strong biometrics cannot be used. The alert for missing enrollment can
 * open the enrollment settings. authenticate then builds the prompt and its callback and asks
 * KeyManager for a key and cipher. It starts the prompt with a CryptoObject when the cipher
 * initialises and without one otherwise. Outcomes go to the callback passed into authenticate.
 */
package kr.co.zenrevio.app.biometric;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class BioAuthManager {
    /**
     * Created on the first getInstance call, guarded by a plain null check.
     */
    private static BioAuthManager instance;
    /**
     * Request code passed to startActivityForResult when the alert opens the enrollment screen, so
     * activity can recognise that result.
     */
    private static final int REQUEST_FINGERPRINT_ENROLLMENT_AUTH = 10;
    private static final String KAC_SDK_KEYWORD = "KAC_biometric";
    /**
     * Its UTF-8 bytes become the AES key in onAuthenticationSucceeded; these 16 ASCII characters
     * give a 16-byte key, which is AES-128.
     */
    private static final String KAC_BIO_AUTH_KEY = "AES_KEY_16_BYTES";

    private BioAuthManager() {}
    public static BioAuthManager getInstance() {
        if (instance == null) { instance = new BioAuthManager(); }
        return instance;
    }

    /**
     * This field and the four after it are overwritten on every authenticate call that passes
     * canAuthenticate.
     */
    private Executor executor;
    private KeyManager keyManager;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private KeyguardManager keyguardManager;
    private BiometricPrompt.CryptoObject bioCryptoObject;
    private BioAuthCallback bioAuthCallback;

    public void setBioAuthCallback(BioAuthCallback bioAuthCallback) {
        this.bioAuthCallback = bioAuthCallback;
    }

    /**
     * Returns true only on API 28 or higher when BiometricManager reports BIOMETRIC_SUCCESS for
     * BIOMETRIC_STRONG. context hosts any alert, and cntxt is used to query BiometricManager.
     * webView.getUrl is read first, so webView must not be null.
     */
    private boolean canAuthenticate(Context context, Activity activity, Context cntxt, WebView webView) {
        String siteUrl = webView.getUrl();
        // Below Android P, refuses with an alert and never queries BiometricManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            BiometricManager biometricManager = BiometricManager.from(cntxt);

            switch (biometricManager.canAuthenticate(Authenticators.BIOMETRIC_STRONG)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    Log.d(KAC_SDK_KEYWORD, "App can authenticate using biometrics.");
                    return true;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    Log.e(KAC_SDK_KEYWORD, "No biometric features available on this device.");
                    // A null URL fails the "mKor" test, so it gets the English message.
                    if(siteUrl !=null && siteUrl.contains("mKor")) {
                        authAlert(context, activity, "지원 가능한 생체 인식 정보가 없습니다.","");
                    } else {
                        authAlert(context, activity, "No biometric information available.","");
                    }
                    return false;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    Log.e(KAC_SDK_KEYWORD, "Biometric features are currently unavailable.");
                    if(siteUrl !=null && siteUrl.contains("mKor")) {
                        authAlert(context, activity, "사용 가능한 생체 인식 정보가 없습니다.","");
                    } else {
                        authAlert(context, activity, "No biometric information available.","");
                    }
                    return false;
                // Only this case passes "setting", so only here does the alert's OK button open
                // biometric enrollment.
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    Log.d(KAC_SDK_KEYWORD, "enrolled biometric doesn't existed. please enroll");
                    if(siteUrl !=null && siteUrl.contains("mKor")) {
                        authAlert(context, activity, "등록된 생체 인식 정보가 없습니다. 생체 인식 설정 화면으로 이동합니다.","setting");
                    } else {
                        authAlert(context, activity, "There is no registered biometric information. Go to the biometric settings screen.","setting");
                    }
                    return false;
            }
            // Any status not matched above returns false without showing an alert.
            return false;
        } else {
            Log.d(KAC_SDK_KEYWORD, "fingerprint not allow");
            if(siteUrl !=null && siteUrl.contains("mKor")) {
                authAlert(context, activity, "사용 가능한 생체 인식 정보가 없습니다.","");
            } else {
                authAlert(context, activity, "No biometric information available.","");
            }
            return false;
        }
    }

    // 생체인증 실행
    public void authenticate(Context context, FragmentActivity activity, Context cntxt , String userId, String basicUrl, BioAuthCallback callback, WebView webView) {
        // Nothing at all happens below API 28, and when canAuthenticate is false only its alert
        // appears; neither case calls the callback. Exceptions thrown during setup, including
        // those from KeyManager, are caught below and reported as onAuthFailure(-1, message).
        try{
            keyManager = KeyManager.getInstance();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.d(KAC_SDK_KEYWORD, "start biometricPrompt");

                if(canAuthenticate(context, activity, cntxt, webView)) {
                    //1. 지문 인식 처리를 위한 Executor 선언
                    executor = ContextCompat.getMainExecutor(cntxt);

                    //2. BiometricPrompt 초기화 및 콜백
                    biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            // errorCode here is BiometricPrompt's own code, distinct from the -1
                            // used for setup exceptions in the outer catch.
                            Log.d(KAC_SDK_KEYWORD, "onAuthenticationError :: "+ errorCode + " // " + errString.toString());
                            // 사용자가 취소 버튼을 누른 경우는 실패로 알리지 않음
                            if(errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON)
                                callback.onAuthFailure(errorCode, errString.toString());
                        }
                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);

                            Log.d(KAC_SDK_KEYWORD, "auth success!!");
                            // Encrypts a payload with a new AES/CBC/PKCS5Padding cipher built from
                            // KAC_BIO_AUTH_KEY and a 16-byte IV, one AES block, which CBC
                            // requires.
                            try {
                                byte[] key = KAC_BIO_AUTH_KEY.getBytes("UTF-8");
                                SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
                                byte[] iv = new byte[16];
                                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

                                // servData is basicUrl with "KAC_" in front; for example, basicUrl
                                // "abc" gives {"userId":…,"servData":"KAC_abc"}.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("userId", userId);
                                jsonObject.put("servData", "KAC_"+basicUrl);
                                // PKCS5 padding always adds 1 to 16 bytes to reach a multiple of
                                // 16, so 40 bytes of JSON encrypt to 48 bytes and 48 bytes encrypt
                                // to 64.
                                byte[] encryptedBytes = cipher.doFinal(jsonObject.toString().getBytes("UTF-8"));
                                // NO_WRAP keeps the Base64 text on one line with no line breaks;
                                // 48 encrypted bytes become 64 characters.
                                String encUserId = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
                                callback.onAuthSuccess(userId, encUserId);
                            } catch (Exception e) {
                                Log.e(KAC_SDK_KEYWORD, e.getMessage());
                                // This runs later on the main executor, after authenticate has
                                // returned, so the outer catch does not handle it. onAuthSuccess
                                // is skipped, and onAuthFailure is not called.
                                throw new RuntimeException(e);
                            }

                            Log.d(KAC_SDK_KEYWORD, "auth success");
                        }
                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            Log.d(KAC_SDK_KEYWORD, "auth failed");
                        }
                    });

                    //3. BiometricPrompt 설정
                    String siteUrl = webView.getUrl();
                    String title = "생체인증";
                    String subTitle = "기기에 등록된 생체인증을 이용하여 인증해 주세요.";
                    String cancel = "취소";

                    // English text is used only for a non-null URL without "mKor"; a null URL
                    // keeps the Korean defaults, which differs from canAuthenticate's choice.
                    if(siteUrl !=null && !siteUrl.contains("mKor")){
                        title = "Biometric authentication";
                        subTitle = "Please authenticate using the biometric authentication registered on your device.";
                        cancel = "Cancel";
                    }

                    // With BIOMETRIC_STRONG alone and no device credential, the builder requires
                    // negative button text. Cancel presses then come back as
                    // ERROR_NEGATIVE_BUTTON, which the callback above ignores. Turning off
                    // confirmation lets passive biometrics succeed without an extra tap.
                    promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title)
                            .setSubtitle(subTitle)
                            .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                            .setConfirmationRequired(false)
                            .setNegativeButtonText(cancel)
                            .build();

                    //4. cipher 생성, 객체 초기화
                    keyManager.generateKey();
                    // A successful cipherInit binds the prompt to KeyManager's cipher and returns;
                    // otherwise control falls through to a prompt with no CryptoObject.
                    if (keyManager.cipherInit()) {
                        bioCryptoObject = new BiometricPrompt.CryptoObject(keyManager.getCipher());
                        biometricPrompt.authenticate(promptInfo, bioCryptoObject);
                        return;
                    }

                    //5. 인증처리 요청
                    biometricPrompt.authenticate(promptInfo);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            Log.e(KAC_SDK_KEYWORD, e.getMessage());
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null on.
            callback.onAuthFailure(-1, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Shows a non-cancelable dialog with only an OK button, so back or an outside tap cannot
     * dismiss it. With gbn "setting", tapping OK opens enrollment and the result returns to
     * activity under request code 10; any other gbn simply closes the dialog.
     */
    public void authAlert(Context context,Activity activity, String msg ,String gbn) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Comparing from the literal means a null gbn is treated as "not setting"
                        // instead of throwing.
                        if("setting".equals(gbn))
                        {
                            Intent intent = new Intent("android.settings.FINGERPRINT_ENROLL");
                            // The extra, formed by OR-ing the two flags, lets enrollment offer
                            // strong biometrics or a device credential.
                            intent.putExtra("android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED",Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL);
                            activity.startActivityForResult(intent, REQUEST_FINGERPRINT_ENROLLMENT_AUTH);
                        }
                    }
                }).setCancelable(false)
                .create().show();
    }

}
