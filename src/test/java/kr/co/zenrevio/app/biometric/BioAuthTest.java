/*
 * Drives the biometric bridge calls regBioAuth and chkBioAuth through Robolectric's biometric
 * shadows and checks the javascript callback that the page receives. enrolled() makes a strong
 * biometric available. A test then calls the bridge, completes or fails the current prompt
 * session, and idles the looper so that the callback runs. callbackData() splits that callback on
 * single quotes and decrypts its data argument to check the user id and the server data inside.
 */
package kr.co.zenrevio.app.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.zenrevio.app.AppHarness;

public class BioAuthTest extends AppHarness {

    private ShadowBiometricManager biometrics() {
        return Shadow.extract(activity.getSystemService(BiometricManager.class));
    }

    private void enrolled() {
        biometrics().setCanAuthenticate(true);
        biometrics().setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /** The encData that the page's callback got, decrypted with BioAuthManager's key. */
    private JSONObject callbackData() throws Exception {
        // For javascript:cb('true', '<data>', '',''), splitting on ' puts the success flag at
        // index 1 and the encrypted data at index 3.
        String[] args = lastJs().split("'");
        assertEquals("true", args[1]);
        // Must match the settings used to encrypt the data, which arrives as Base64 without line
        // breaks.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new byte[16]));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(args[3], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    @Test
    public void registerEncryptsUserAndSavesIt() throws Exception {
        launch();
        enrolled();
        bridge("regBioAuth", "user1", "cb");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Idling lets the posted success callback run before lastJs() is read.
        idle();
        assertTrue(lastJs(), lastJs().startsWith("javascript:cb('true', '") && lastJs().endsWith("', '','')"));
        JSONObject data = callbackData();
        assertEquals("user1", data.getString("userId"));
        // servData is KAC_ followed by the server value: regBioAuth passes none, giving
        // "KAC_null", while chkBioAuth with "SRV" gives "KAC_SRV".
        assertEquals("KAC_null", data.getString("servData"));
        // Registration must save the user id and set bioUserYn to Y, which chkBioAuth later
        // depends on.
        assertEquals("user1", saved("bioUserId"));
        assertEquals("Y", saved("bioUserYn"));
    }

    @Test
    public void checkUsesSavedIdAndReportsErrors() throws Exception {
        save("bioUserId", "user9");
        launch();
        enrolled();
        bridge("chkBioAuth", "SRV", "cb");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        JSONObject data = callbackData();
        assertEquals("user9", data.getString("userId"));
        assertEquals("KAC_SRV", data.getString("servData"));

        bridge("chkBioAuth", "SRV", "cb");
        // The prompt's error code and message are expected as the third and fourth callback
        // arguments, with the success flag "false".
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        idle();
        assertEquals("javascript:cb('false', '', '7' ,'Too many attempts')", lastJs());
    }

    @Test
    public void checkWithoutSavedIdIsRefused() throws Exception {
        launch();
        enrolled();
        bridge("chkBioAuth", "SRV", "cb");
        assertEquals("javascript:cb('false', '', '','저장된 아이디가 없습니다.')", lastJs());
        // 안내 뒤에 인증 창이 열리지 않는다
        assertThrows(IllegalStateException.class, ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
    }

    @Test
    public void noneEnrolledOffersSettingsAndNoHardwareExplains() throws Exception {
        launch();
        // For none-enrolled, the app is expected to show a dialog whose positive button starts the
        // fingerprint enroll action for a result.
        biometrics().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        bridge("regBioAuth", "user1", "cb");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There is no registered biometric information. Go to the biometric settings screen.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.FINGERPRINT_ENROLL", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // With no authenticator and canAuthenticate false, the dialog only explains, and pressing
        // its button starts nothing.
        biometrics().setAuthenticatorType(0);
        biometrics().setCanAuthenticate(false);
        bridge("regBioAuth", "user1", "cb");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No biometric information available.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
