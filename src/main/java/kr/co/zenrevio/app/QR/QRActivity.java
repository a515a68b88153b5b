/*
 * Fetches an access token for this device from the relay server and draws it as a QR code, or
 * shows an error dialog and then closes the screen. onCreate starts the request. Its callback
 * parses the reply with Gson and moves to the UI thread, where a non-negative RESULT_CODE leads to
 * showQR and any other outcome leads to showError. Fixed codes cover failures on the app side:
 * -600 for an unparsable reply and -9999 for a failed call or a QR encoding error.
 */
package kr.co.zenrevio.app.QR;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import kr.co.zenrevio.app.MainActivity;
import kr.co.zenrevio.app.QR.network.RetrofitAPI;
import kr.co.zenrevio.app.QR.vo.Result;
import kr.co.zenrevio.app.R;

/**
 * 원액세스 바로가기 QR 화면: 중계 서버에서 이 기기의 토큰을 받아 QR 코드로 보여준다.
 */
public class QRActivity extends AppCompatActivity {
    /**
     * Side length in pixels of both the ZXing matrix and the bitmap, so the pixel array holds 512
     * * 512 = 262144 entries.
     */
    private static final int QR_SIZE = 512;

    private ImageView qrImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        qrImage = findViewById(R.id.qrImage);

        RetrofitAPI.getInstance().auth(getString(R.string.oneaccess_auth_code), "https://www.smart-terminal.example",
                MainActivity.DEVICE_ID, "Y", new RetrofitAPI.OnCallbackListener<String>() {
                    @Override
                    public void onCompleted(String body) {
                        Result result;
                        try {
                            // Malformed JSON throws and lands in the catch, and a null or empty
                            // body makes Gson return null; both become -600 below.
                            result = new Gson().fromJson(body, Result.class);
                        } catch (Exception e) {
                            result = null;
                        }
                        Log.d("kac", "oneAccess result :: " + result);
                        final Result res = result;
                        // Views and dialogs may only be touched on the main thread, so each
                        // outcome is handled through runOnUiThread.
                        runOnUiThread(() -> {
                            if (res == null) {
                                showError(-600);
                            } else if (res.RESULT_CODE >= 0) {
                                showQR(res.ACCESS_TOKEN);
                            } else {
                                showError(res.RESULT_CODE);
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        runOnUiThread(() -> showError(-9999));
                    }
                });
    }

    // 토큰을 QR 코드 이미지로 표시
    private void showQR(String token) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(token, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            for (int y = 0; y < QR_SIZE; y++) {
                for (int x = 0; x < QR_SIZE; x++) {
                    // Row-major fill: the cell at x=3, y=2 goes to index 2 * 512 + 3 = 1027, black
                    // when set and white otherwise.
                    pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            qrImage.setImageBitmap(Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888));
        } catch (Exception e) {
            // An empty or null token makes encode throw, so it also ends here with -9999.
            Log.e("kac", "QR create error :: " + e);
            showError(-9999);
        }
    }

    // 오류 안내 후 화면 닫기
    private void showError(int resultCode) {
        // The dismiss listener finishes the activity however the dialog goes away, so each error
        // closes the QR screen.
        new AlertDialog.Builder(this)
                .setMessage(Result.getErrorMessage(resultCode))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
