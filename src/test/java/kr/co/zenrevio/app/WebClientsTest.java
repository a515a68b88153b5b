/*
 * Exercises the WebViewClient and WebChromeClient that MainActivity installs on its main WebView
 * and on popup windows, by calling their callbacks directly through Robolectric shadows and
 * inspecting the intents started and the dialogs shown. request() builds a fake request so the
 * WebResourceRequest overload of shouldOverrideUrlLoading can be driven, while popups are driven
 * through the String overload. openPopup() goes through onCreateWindow so the popup gets its own
 * clients. nextStarted() consumes started intents one by one, so each assertStarted must follow
 * the call that started its intent.
 */
package kr.co.zenrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class WebClientsTest extends AppHarness {

    /**
     * Only the URL varies; the request is otherwise fixed as a main-frame GET with a user gesture,
     * no redirect and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Consumes the next started intent, so an intent left unchecked here would be read by the
     * following check.
     */
    private void assertStarted(String action, String data) {
        Intent intent = nextStarted();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void mainWebViewLinkRules() {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The kacopenbrowser scheme carries its target after "url=", which is expected to open as
        // a VIEW intent; tel: links become DIAL intents.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("kacopenbrowser://url=https://news.example/a")));
        assertStarted(Intent.ACTION_VIEW, "https://news.example/a");
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:021234567")));
        assertStarted(Intent.ACTION_DIAL, "tel:021234567");
        // false means the WebView loads the URL itself, as expected for the site's own host and
        // the listed external host.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.smart-terminal.example/mKor/a.do")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.onepass.go.kr/auth")));

        // 설치되지 않은 앱은 스토어, 설치된 앱은 실행
        String appLink = "intent://pay#Intent;scheme=kpay;package=com.kpay.app;end";
        // With the package not installed, a store link is built from the package= part. Once
        // installPackage registers it, the same link must start an intent aimed at that package
        // with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(appLink)));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.kpay.app");
        PackageInfo kpay = new PackageInfo();
        kpay.packageName = "com.kpay.app";
        shadowOf(activity.getPackageManager()).installPackage(kpay);
        assertTrue(client.shouldOverrideUrlLoading(webView, request(appLink)));
        Intent run = nextStarted();
        assertEquals("com.kpay.app", run.getPackage());
        assertTrue((run.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // 이 앱의 화면을 지정한 intent 도 컴포넌트 없이 실행
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent:#Intent;package=kr.co.zenrevio.app;component=kr.co.zenrevio.app/.QR.QRActivity;end")));
        assertNull(nextStarted().getComponent());
        // 호스트 없는 링크는 외부 앱으로
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@smart-terminal.example")));
        assertStarted(Intent.ACTION_VIEW, "mailto:help@smart-terminal.example");

        // Any other https host is handed to an outside VIEW intent instead of being loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")));
        assertStarted(Intent.ACTION_VIEW, "https://other.example/page");

        // 허용 도메인 밖의 페이지는 브라우저로 열고 WebView 는 뒤로
        shadowOf(webView).setCanGoBack(true);
        client.onPageStarted(webView, "https://other.example/start", null);
        assertStarted(Intent.ACTION_VIEW, "https://other.example/start");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // After these allowed-host pages nothing is started and the goBack count stays at 1, so
        // only the outside page triggered going back.
        client.onPageStarted(webView, "https://www.onepass.go.kr/x", null);
        client.onPageStarted(webView, "https://www.smart-terminal.example/mKor/x.do", null);
        assertNull(nextStarted());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void alertAndConfirmUseAppDialogs() {
        launch();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A one-element array lets the lambda record the outcome reported to the JsResult; it
        // stays null until a result arrives.
        Boolean[] answer = new Boolean[1];
        JsResult alert = new JsResult(r -> answer[0] = r.getResult());

        // true means the page's own alert is replaced; the app's dialog is checked by view ids and
        // by the bundled regular font resource.
        assertTrue(chrome.onJsAlert(webView, "u", "공지입니다", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(R.id.alertMessage);
        assertEquals("공지입니다", message.getText().toString());
        assertSame(ResourcesCompat.getFont(activity, R.font.pretendard_regular), message.getTypeface());
        dialog.findViewById(R.id.alertButton).performClick();
        assertTrue(answer[0]);
        assertFalse(dialog.isShowing());

        JsResult confirm = new JsResult(r -> answer[0] = r.getResult());
        assertTrue(chrome.onJsConfirm(webView, "u", "삭제할까요?", confirm));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("삭제할까요?", ((TextView) dialog.findViewById(R.id.confirmMessage)).getText().toString());
        // Cancel must cancel the JsResult, checked with wasCancelled, and dismiss the dialog.
        dialog.findViewById(R.id.cancelButton).performClick();
        assertTrue(shadowOf(confirm).wasCancelled());
        assertFalse(dialog.isShowing());

        JsResult confirm2 = new JsResult(r -> answer[0] = r.getResult());
        // Cleared first so the assertion proves that the confirm button itself set the result to
        // true.
        answer[0] = null;
        chrome.onJsConfirm(webView, "u", "다시", confirm2);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmButton).performClick();
        assertTrue(answer[0]);
    }

    private WebView openPopup() {
        // The message carries a WebViewTransport, as onCreateWindow expects; the client fills the
        // transport with the new popup WebView, which is read back afterwards.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    @Test
    public void popupWindowRules() {
        launch();
        WebView pop = openPopup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebViewClient client = shadowOf(pop).getWebViewClient();
        // 첫 이동: 팝업에 아직 주소가 없음
        assertFalse(client.shouldOverrideUrlLoading(pop, "https://www.smart-terminal.example/mKor/pop.do"));
        pop.loadUrl("https://www.smart-terminal.example/mKor/pop.do");

        // Once the popup has a page, the site host and the listed certification host load in
        // place, while tel:, intent: and mailto: links go out as they do in the main WebView.
        assertFalse(client.shouldOverrideUrlLoading(pop, "https://www.smart-terminal.example/mKor/next.do"));
        assertFalse(client.shouldOverrideUrlLoading(pop, "https://nice.checkplus.co.kr/cert"));
        assertTrue(client.shouldOverrideUrlLoading(pop, "tel:1588"));
        assertStarted(Intent.ACTION_DIAL, "tel:1588");
        assertTrue(client.shouldOverrideUrlLoading(pop, "intent://x#Intent;scheme=app;package=com.other.app;end"));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.other.app");
        assertTrue(client.shouldOverrideUrlLoading(pop, "mailto:help@smart-terminal.example"));
        assertStarted(Intent.ACTION_VIEW, "mailto:help@smart-terminal.example");

        // 결제창: http 가 아닌 주소는 외부 앱으로
        assertFalse(client.shouldOverrideUrlLoading(pop, "https://pg.easypay.co.kr/pay"));
        assertTrue(client.shouldOverrideUrlLoading(pop, "intent://pay#Intent;scheme=card;package=com.card.app;end"));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.card.app");
        // The popup's loaded page is still on the site host here, and an outside https URL is
        // expected to stay in the popup; contrast popupLeavingAllowedHostsOpensAppAndCloses, where
        // the loaded page is itself outside.
        assertFalse(client.shouldOverrideUrlLoading(pop, "https://card.example/3ds"));

        // 뒤로 키: 이전 페이지가 있으면 뒤로, 없으면 닫기
        shadowOf(pop).setCanGoBack(true);
        // The key event is sent to the dialog, so this tests the dialog's own Back handling rather
        // than the activity's.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(pop).getGoBackInvocations());
        shadowOf(pop).setCanGoBack(false);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());

        // window.close
        WebView pop2 = openPopup();
        Dialog dialog2 = ShadowDialog.getLatestDialog();
        // window.close from the page arrives as onCloseWindow on the popup's own chrome client,
        // which must both dismiss the dialog and destroy the WebView.
        shadowOf(pop2).getWebChromeClient().onCloseWindow(pop2);
        assertFalse(dialog2.isShowing());
        assertTrue(shadowOf(pop2).wasDestroyCalled());
    }

    @Test
    public void popupLeavingAllowedHostsOpensAppAndCloses() {
        launch();
        WebView pop = openPopup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The popup's current page is on an outside host; a further outside link is then expected
        // to open through a VIEW intent and to close the popup dialog.
        pop.loadUrl("https://shop.example/start");
        assertTrue(shadowOf(pop).getWebViewClient().shouldOverrideUrlLoading(pop, "https://shop.example/next"));
        assertStarted(Intent.ACTION_VIEW, "https://shop.example/next");
        assertFalse(dialog.isShowing());
    }
}
