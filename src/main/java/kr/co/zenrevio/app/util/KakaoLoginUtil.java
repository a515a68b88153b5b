/*
 * Starts a Kakao login, through the KakaoTalk app when it is available and through a Kakao account
 * otherwise. On success, it loads a server callback URL into the WebView with the access and
 * refresh tokens Base64-encoded. authLogin stores the WebView and Context that the shared callback
 * later uses, so it must run before the callback fires. Logout and unlink only log their outcome.
 */
package kr.co.zenrevio.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class KakaoLoginUtil {

    final String TAG = "kakaologin";
    final String callbackUrl = "https://www.smart-terminal.example/frSnsLoginCon/kakaoLogin.do";
    WebView webView;
    Context context;

    /**
     * Shared by both login paths. Only a non-null token is handled; when login fails the throwable
     * is ignored, nothing is logged and the WebView stays as it is.
     */
    Function2<OAuthToken, Throwable, Unit> callback = new Function2<OAuthToken, Throwable, Unit>() {
        @Override
        public Unit invoke(OAuthToken oAuthToken, Throwable throwable) {
            if (oAuthToken != null) {
                // 로그인 성공
                try {
                    // Both tokens are encoded before anything is posted, so a null refresh token
                    // or an encoding error is caught below and no navigation happens.
                    String accessToken = Base64.encodeToString(oAuthToken.getAccessToken().getBytes("UTF-8"), Base64.URL_SAFE|Base64.NO_WRAP);
                    String refreshToken = Base64.encodeToString(oAuthToken.getRefreshToken().getBytes("UTF-8"), Base64.URL_SAFE|Base64.NO_WRAP);

                    final Handler handle = new Handler(Looper.getMainLooper());
                    // Posted to the main looper because the SDK may call back off the UI thread.
                    handle.post(() -> {
                        String redirectUrl = callbackUrl + "?accessToken=" + accessToken + "&refreshToken=" + refreshToken;
                        webView.loadUrl(redirectUrl);
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            return null;
        }
    };


    /**
     * The fields are overwritten on every call, so a callback still pending from an earlier login
     * loads into the most recently passed WebView.
     */
    public void authLogin(Context p_context, WebView webView) {
        this.context = p_context;
        this.webView = webView;

        // 카카오톡이 설치되어 있는지 확인
        if(UserApiClient.getInstance().isKakaoTalkLoginAvailable(context)) { // 카카오톡 설치
            // 카카오톡 로그인
            UserApiClient.getInstance().loginWithKakaoTalk(context, callback);
        } else { // 카카오톡 미설치
            // 카카오 계정으로 로그인
            UserApiClient.getInstance().loginWithKakaoAccount(context, callback);
        }
    }

    /**
     * 로그아웃
     */
    public void authLogout(Context context, WebView webView) {
        // The outcome is only logged; the WebView is not told about logout.
        UserApiClient.getInstance().logout((p_error) ->  {

            if (p_error != null) {
                Log.e(TAG, "로그아웃 실패, Kakao SDK에서 토큰 삭제됨", p_error);
            }
            else {
                Log.d(TAG, "로그아웃 성공, Kakao SDK에서 토큰 삭제됨");
            }

            return null;
        });
    }

    /**
     * 연동해제
     */
    public void authDisconnect(Context context, WebView webView) {
        Log.d(TAG, "kakao 연동해제 시작");
        UserApiClient.getInstance().unlink((p_error) -> {
            if (p_error != null) {
                Log.e(TAG, "Kakao 연동 해제 실패", p_error);
            }
            else {
                Log.d(TAG, "Kakao 연동 해제 성공");
            }

            return null;
        });
    }
}
