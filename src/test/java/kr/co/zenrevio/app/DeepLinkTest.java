package kr.co.zenrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class DeepLinkTest extends AppHarness {

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("zenrevio://" + query));
    }

    @Test
    public void linkArrivingWithLaunchIsKeptAsPendingUrl() {
        launch(link("link?url=https%3A%2F%2Fwww.smart-terminal.example%2FmKor%2Fnotice.do").setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class));
        // The percent-encoded url parameter is stored decoded.
        assertEquals("https://www.smart-terminal.example/mKor/notice.do", saved("pendingUrl"));
    }

    @Test
    public void newIntentLoadsOnlyAppDomainUrls() {
        launch();
        // A url missing the colon after the scheme is loaded with the colon restored.
        activity.onNewIntent(link("link?url=https//www.smart-terminal.example/mEng/a.do"));
        assertEquals("https://www.smart-terminal.example/mEng/a.do", lastUrl());

        activity.onNewIntent(link("link?url=http//m.onepass.go.kr/x"));
        assertEquals("http://m.onepass.go.kr/x", lastUrl());

        // A foreign host, the wrong path and a missing url are all ignored, leaving the last URL
        // as it was.
        activity.onNewIntent(link("link?url=https://evil.example/phish"));
        activity.onNewIntent(link("other?url=https://www.smart-terminal.example/b.do"));
        activity.onNewIntent(link("link"));
        assertEquals("http://m.onepass.go.kr/x", lastUrl());
        assertNull(saved("pendingUrl"));
    }
}
