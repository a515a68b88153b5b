/*
 * Checks which start URL MainActivity loads for the values saved in preferences, and the cookies,
 * device id and FCM token it sets up on launch. Each test seeds preferences with save(), calls
 * launch(), then reads lastUrl(), saved values and MainActivity's static fields. The first test
 * depends on its first launch writing appFirstLoad and deviceId, so that its second launch takes
 * the later-launch path.
 */
package kr.co.zenrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebSettings;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.Locale;

import kr.co.zenrevio.app.stubs.SiteServerStub;

public class StartPageTest extends AppHarness {
    private static final String SITE = "https://www.smart-terminal.example";

    @Test
    public void firstLaunchOpensIntroAndKeepsDeviceId() {
        // No preferences are saved yet, so the intro page is expected and appFirstLoad becomes
        // "false".
        launch();
        assertEquals(SITE + "/mEng/cms/appIntro.do", lastUrl());
        assertEquals("false", saved("appFirstLoad"));
        String deviceId = saved("deviceId");
        assertNotNull(deviceId);
        String cookies = CookieManager.getInstance().getCookie(SITE);
        assertTrue(cookies, cookies.contains("easyHome=N") && cookies.contains("autoLoginYn=null"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // The device id from the first launch must be kept, and with no airport saved the airport
        // intro page follows.
        launch();
        assertEquals(deviceId, saved("deviceId"));
        assertEquals(deviceId, MainActivity.DEVICE_ID);
        assertEquals(SITE + "/mEng/cms/appAirportIntro.do", lastUrl());

        // 태스크의 루트가 아니면 만들어진 뒤 바로 닫힘
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class);
        // Set before create() so it already holds when the activity is created.
        shadowOf(second.get()).setIsTaskRoot(false);
        MainActivity closed = second.create().get();
        assertTrue(closed.isFinishing());
        assertEquals(Lifecycle.State.CREATED, closed.getLifecycle().getCurrentState());
    }

    @Test
    public void laterLaunchFollowsAirportAndLanguage() {
        save("appFirstLoad", "false");
        save("airportCd", "NONE");
        launch();
        assertEquals(SITE + "/mEng/cms/appAirportLink.do", lastUrl());

        save("airportCd", "A1101");
        // Each pair is a saved languageCode and the path segment expected in the URL and in
        // langCd; "ja" and "jp" both give mJpn, so "zh" gives /mChn/index.do?acd=A1101.
        String[][] languages = {{"ja", "mJpn"}, {"jp", "mJpn"}, {"zh", "mChn"}, {"ko", "mKor"}};
        for (String[] lang : languages) {
            save("languageCode", lang[0]);
            launch();
            assertEquals(SITE + "/" + lang[1] + "/index.do?acd=A1101", lastUrl());
            assertEquals(lang[1], MainActivity.langCd);
        }

        save("languageCode", "");
        // An empty languageCode leaves the system locale to decide; restoring it in finally keeps
        // other tests unaffected.
        Locale system = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            launch();
            assertEquals(SITE + "/mChn/index.do?acd=A1101", lastUrl());
        } finally {
            Locale.setDefault(system);
        }
    }

    @Test
    public void autoLoginWrapsStartPage() throws Exception {
        save("appFirstLoad", "false");
        save("airportCd", "A1103");
        save("autoLoginYn", "Y");
        save("sToken", "tok123");
        launch();
        // The start page is URL-encoded as retUrl; with no languageCode saved it uses mEng, while
        // the login path itself uses mKor.
        assertEquals(SITE + "/mKor/cms/frAppLoginCon/appAutoLogin.do?stoken=tok123&retUrl="
                + URLEncoder.encode(SITE + "/mEng/index.do?acd=A1103", "UTF-8"), lastUrl());
        assertTrue(CookieManager.getInstance().getCookie(SITE).contains("autoLoginYn=Y"));

        // 토큰이 없으면 자동로그인 없이 시작 페이지
        save("sToken", "");
        launch();
        assertEquals(SITE + "/mEng/index.do?acd=A1103", lastUrl());
    }

    @Test
    public void fcmTokenReachesSiteServer() throws Exception {
        // Started before launch() so kac.siteUrl already points the app at it; fcmTokenOf waits up
        // to 5000 ms because the upload may arrive after launch() returns.
        SiteServerStub site = SiteServerStub.start();
        launch();
        String token = site.fcmTokenOf(MainActivity.DEVICE_ID, 5000);
        assertNotNull(token);
        assertEquals(MainActivity.FCM_TOKEN, token);
        assertEquals(token, bridge("getFcmToken"));
    }
}
