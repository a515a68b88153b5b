/*
 * Checks the camera bridge end to end. The app starts a capture intent with a file-provider output
 * URI, and the test writes a photo into that file as a camera app would. The JavaScript callback
 * must then carry a small, upright, cropped JPEG as Base64, or an empty string when the capture is
 * cancelled. Native graphics mode and a decoding MediaStore shadow let real pixels flow through
 * the app.
 */
package kr.co.zenrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.DecodingMediaStore.class)
public class CameraTest extends AppHarness {

    /** Robolectric's MediaStore shadow hands back a blank 100x100 bitmap; this one decodes the image as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private ShadowActivity.IntentForResult openCamera() throws Exception {
        bridge("callCamera");
        // The app starts the camera for a result, so the intent is read from the for-result queue.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void photoComesBackUprightCroppedAndSmall() throws Exception {
        launch();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent has something to
        // resolve to.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        ShadowActivity.IntentForResult capture = openCamera();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kr.co.zenrevio.app.provider", output.getAuthority());

        // 카메라 앱 역할: 가로로 찍고 EXIF 로 90도 회전을 적은 사진 (왼쪽 빨강, 오른쪽 파랑)
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 320, 480);
        canvas.drawColor(Color.RED);
        // Takes the first file in the app's external pictures directory as the one the app created
        // for the capture.
        File file = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // Only the EXIF tag says to rotate; the pixels stay landscape, so the app must apply the
        // rotation itself.
        exif.saveAttributes();

        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        String js = lastJs();
        assertTrue(js.startsWith("javascript:fn_app_CameraImageCallback('"));
        // Base64 has no single quotes, so the second piece of the split is exactly the encoded
        // image.
        byte[] jpeg = Base64.decode(js.split("'")[1], Base64.NO_WRAP);
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int w = result.getWidth();
        int h = result.getHeight();
        // Aspect check that allows for rounding: 200x210 gives 200*21 - 210*20 = 0, and the limit
        // of 21 allows about one pixel of error in either dimension.
        assertTrue(w + "x" + h, w <= 200 && h <= 210 && Math.abs(w * 21 - h * 20) <= 21);
        // A 90-degree clockwise turn moves the red left half to the top and the blue right half to
        // the bottom; the loose thresholds allow for JPEG colour noise.
        assertTrue(Color.red(result.getPixel(w / 2, 5)) > 200 && Color.blue(result.getPixel(w / 2, 5)) < 60);
        assertTrue(Color.blue(result.getPixel(w / 2, h - 5)) > 200 && Color.red(result.getPixel(w / 2, h - 5)) < 60);

        // 촬영 취소
        shadowOf(activity).receiveResult(openCamera().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("javascript:fn_app_CameraImageCallback('')", lastJs());
    }
}
