/*
 * Drives the QR screen through MainActivity's bridge against a local relay stub. With the app's
 * own auth code, the image must decode back to the token the relay issued for this device. With a
 * wrong code or a stopped relay, an error dialog must appear and close the screen. The reply
 * arrives asynchronously, so openQr polls until the expected view state shows up.
 */
package kr.co.zenrevio.app.QR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import kr.co.zenrevio.app.AppHarness;
import kr.co.zenrevio.app.MainActivity;
import kr.co.zenrevio.app.QR.network.RetrofitAPI;
import kr.co.zenrevio.app.QR.vo.Result;
import kr.co.zenrevio.app.R;
import kr.co.zenrevio.app.stubs.RelayServerStub;

public class QRActivityTest extends AppHarness {
    private QRActivity qr;

    @Before
    public void newRelayClient() throws Exception {
        // RetrofitAPI 는 처음 만들 때의 중계 서버 주소를 계속 쓰므로 테스트마다 새로 만든다
        Field single = RetrofitAPI.class.getDeclaredField("single");
        single.setAccessible(true);
        // single is static, so the field is set with a null target.
        single.set(null, null);
    }

    private void openQr(BooleanSupplier shown) throws Exception {
        launch();
        bridge("callOneAccessQR");
        Intent intent = nextStarted();
        assertEquals(QRActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs onCreate, which sends the relay request.
        qr = Robolectric.buildActivity(QRActivity.class, intent).setup().get();
        // Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the main
        // looper each time so the callback's UI work runs. It does not fail on timeout; the
        // assertions after it do.
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void showsQrOfTokenIssuedForThisDevice() throws Exception {
        RelayServerStub relay = RelayServerStub.start(RuntimeEnvironment.getApplication().getString(R.string.oneaccess_auth_code));
        try {
            openQr(() -> ((ImageView) qr.findViewById(R.id.qrImage)).getDrawable() != null);
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // PURE_BARCODE lets ZXing read the image as a bare code without locating it first.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
            assertEquals(relay.accessTokenOf(MainActivity.DEVICE_ID), text);
        } finally {
            relay.stop();
        }
    }

    @Test
    public void relayErrorsShowMessageAndClose() throws Exception {
        // A relay that expects a different auth code answers with result code -103.
        RelayServerStub relay = RelayServerStub.start("ANOTHER_APP_CODE");
        openQr(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Result.getErrorMessage(-103), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(qr.isFinishing());

        // 중계 서버에 닿지 않으면 -9999
        relay.stop();
        // Clears the old dialog so the wait below stops only on a new one.
        ShadowAlertDialog.reset();
        // single is not reset in between, so the client still targets the stopped relay and the
        // call fails.
        openQr(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Result.getErrorMessage(-9999), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
