/*
 * Checks SNS login through the bridge for naver, kakao, google and apple, using the real SDK
 * objects under Robolectric. A successful login makes the WebView load the site's callback page,
 * with tokens in the query as URL-safe Base64. Logout and unlink clear the SDK's token or saved
 * account, and a failed login loads nothing new. apple instead opens the authorize page in an
 * external browser.
 */
package kr.co.zenrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;
import com.kakao.sdk.common.KakaoSdk;
import com.navercorp.nid.NaverIdLoginSDK;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SnsLoginTest extends AppHarness {
    private static final String CALLBACK = "https://www.smart-terminal.example/frSnsLoginCon/";

    private static String b64(String value) {
        // URL-safe, unwrapped Base64, the encoding the callback URLs are expected to use.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static boolean logged(String tag, String message) {
        // Exact match on a whole message logged under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void naverLoginLogoutAndUnlink() throws Exception {
        launch();
        bridge("callSnsLogin", "naver");
        NaverIdLoginSDK naver = NaverIdLoginSDK.INSTANCE;
        // Both tokens are read from the SDK singleton after login, so the expected URL follows
        // whatever tokens it issued.
        assertEquals(CALLBACK + "naverLogin.do?accessToken=" + b64(naver.getAccessToken())
                + "&refreshToken=" + b64(naver.getRefreshToken()), lastUrl());

        bridge("callSnsLogout", "naver");
        assertNull(naver.getAccessToken());
        bridge("callSnsLogin", "naver");
        // Logs in again first so that unlink has a token to clear.
        bridge("callSnsDel", "naver");
        assertNull(naver.getAccessToken());

        // 실패하면 아무 페이지도 열지 않고 오류를 알린다
        String before = lastUrl();
        // Re-initialising with empty client values makes the next login fail, and the SDK's
        // message is shown as a toast.
        naver.initialize(activity, "", "", "스마트공항");
        bridge("callSnsLogin", "naver");
        assertEquals(before, lastUrl());
        assertEquals("NaverIdLoginSDK is not initialized", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kakaoLoginLogoutAndUnlink() throws Exception {
        launch();
        bridge("callSnsLogin", "kakao");
        Uri first = Uri.parse(lastUrl());
        assertTrue(lastUrl().startsWith(CALLBACK + "kakaoLogin.do?accessToken="));
        String access = new String(Base64.decode(first.getQueryParameter("accessToken"), Base64.URL_SAFE), StandardCharsets.UTF_8);
        // Throws unless the decoded access token has UUID form.
        UUID.fromString(access);

        bridge("callSnsLogout", "kakao");
        assertTrue(logged("kakaologin", "로그아웃 성공, Kakao SDK에서 토큰 삭제됨"));
        bridge("callSnsDel", "kakao");
        // Unlinking right after logout fails, because no token remains.
        assertTrue(logged("kakaologin", "Kakao 연동 해제 실패"));
        bridge("callSnsLogin", "kakao");
        // A new login issues a different token, so the URL changes.
        assertNotEquals(first.toString(), lastUrl());
        bridge("callSnsDel", "kakao");
        assertTrue(logged("kakaologin", "Kakao 연동 해제 성공"));

        // 토큰 없이 끝난 로그인은 아무 페이지도 열지 않는다
        String before = lastUrl();
        // An empty app key makes login end without a token.
        KakaoSdk.init(activity, "");
        bridge("callSnsLogin", "kakao");
        assertEquals(before, lastUrl());
    }

    @Test
    public void googleSignInResultReachesSite() throws Exception {
        launch();
        shadowOf(activity.getApplication()).checkActivities(true); // 선언된 로그인 화면만 열린다
        bridge("callSnsLogin", "google");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The account is built from JSON whose expiration time is one hour after now, in seconds,
        // so it is still valid when read.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g1\",\"tokenId\":\"id-token-1\","
                + "\"email\":\"user@example.com\",\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"o1\"}");
        // Imitates the sign-in activity's result, with the account and a success status as extras.
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, data);
        idle();
        assertEquals(CALLBACK + "googleLogin.do?idToken=" + b64("id-token-1"), lastUrl());

        bridge("callSnsLogin", "google");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled sign-in leaves the previous callback page as the last URL.
        assertEquals(CALLBACK + "googleLogin.do?idToken=" + b64("id-token-1"), lastUrl());

        // 로그아웃과 연동 해제는 Google 로그인 정보를 지운다
        Storage storage = Storage.getInstance(activity);
        for (String call : new String[] {"callSnsLogout", "callSnsDel"}) {
            // Saved before each call so both logout and unlink start with an account to remove.
            storage.saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
            bridge(call, "google");
            assertNull(call, storage.getSavedDefaultGoogleSignInAccount());
        }
    }

    @Test
    public void appleOpensAuthorizePageInBrowser() throws Exception {
        launch();
        bridge("callSnsLogin", "apple");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("appleid.apple.com", intent.getData().getHost());
        assertEquals("https://www.smart-terminal.example/frSnsLoginCon/appleLogin.do", intent.getData().getQueryParameter("redirect_uri"));
    }
}
