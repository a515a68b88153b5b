/*
 * Runs the app once under Robolectric and prints what it did: the URL the WebView loaded and the
 * FCM token the site stub received for this device.
 */
package kr.co.zenrevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import kr.co.zenrevio.app.stubs.SiteServerStub;

/**
 * 앱 실행기 (README): Robolectric 으로 MainActivity 를 띄우고 앱 로그와 WebView 가 연 주소를 출력한다.
 * mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Set before the activity is built so log lines written during startup reach standard
        // output too.
        ShadowLog.stream = System.out;
        SiteServerStub site = SiteServerStub.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted during startup before the WebView and the stub are read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("site stub stored FCM token for " + MainActivity.DEVICE_ID + ": "
                + site.fcmTokenOf(MainActivity.DEVICE_ID, 5000));
    }
}
