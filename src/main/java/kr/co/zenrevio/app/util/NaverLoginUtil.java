/*
 * Runs Naver ID login through the SDK singleton. On success it sends the access and refresh
 * tokens, Base64-encoded, to a server callback by loading it in the WebView on the main thread.
 * Failure and error share one handler, which logs the SDK's last error and shows a toast unless
 * the user cancelled. authLogout calls the SDK logout and authDisconnect calls its delete-token
 * API; neither reports back to the WebView.
 */
package kr.co.zenrevio.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.oauth.NidOAuthLogin;
import com.navercorp.nid.oauth.OAuthLoginCallback;

import java.util.Objects;

public class NaverLoginUtil {

    final String callbackUrl = "https://www.smart-terminal.example/frSnsLoginCon/naverLogin.do";

    public void authLogin(Context context, WebView webView) {
        // A new callback is built per call and captures this call's context and WebView.
        OAuthLoginCallback oAuthLoginCallback = new OAuthLoginCallback() {
            @Override
            public void onSuccess() {
                String mAccessToken = NaverIdLoginSDK.INSTANCE.getAccessToken();
                String mRefreshToken = NaverIdLoginSDK.INSTANCE.getRefreshToken();
                // Expiry, token type and state are read only for logging below; only the two
                // tokens reach the URL.
                String mExpiresAt = Long.toString(NaverIdLoginSDK.INSTANCE.getExpiresAt());
                String mTokenType = NaverIdLoginSDK.INSTANCE.getTokenType();
                String mState = NaverIdLoginSDK.INSTANCE.getState().toString();

                try {
                    // A null token from the SDK makes getBytes throw, which skips the navigation
                    // and goes to the catch.
                    String accessToken = Base64.encodeToString(mAccessToken.getBytes("UTF-8"), Base64.URL_SAFE|Base64.NO_WRAP);
                    String refreshToken = Base64.encodeToString(mRefreshToken.getBytes("UTF-8"), Base64.URL_SAFE|Base64.NO_WRAP);

                    Log.d("naverLogin", "expires :: " + mExpiresAt);
                    Log.d("naverLogin", "type :: " + mTokenType);
                    Log.d("naverLogin", "state :: " + mState);

                    final Handler handle = new Handler(Looper.getMainLooper());
                    handle.post(() -> {
                        webView.loadUrl(callbackUrl + "?accessToken=" + accessToken + "&refreshToken=" + refreshToken);
                    });
                } catch (Exception e) {
                    Log.e("naverlogin", Objects.requireNonNull(e.getMessage()));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorDesc) {
                // The error code and description come from the SDK's last recorded error rather
                // than from the parameters; the errorDesc argument appears only in the log as
                // msg2.
                String errCode = NaverIdLoginSDK.INSTANCE.getLastErrorCode().getCode();
                String errDesc = NaverIdLoginSDK.INSTANCE.getLastErrorDescription();

                Log.d("naverLogin", "login fail // code :: " + errCode + " // msg :: " + errDesc + " // msg2 :: " + errorDesc);

                // 사용자가 로그인창에서 취소하거나 로그인창을 닫으면 사용자 취소로 처리되기 때문에 토스트 처리 제외함.
                if (!"user_cancel".equals(errCode) && !"Canceled By User".equals(errDesc)) {
                    Toast.makeText(context, errDesc, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                // Errors are routed through onFailure, so both paths log and toast the same way.
                onFailure(errorCode, errorDesc);
            }
        };

        NaverIdLoginSDK.INSTANCE.authenticate(context, oAuthLoginCallback);
    }

    public void authLogout(Context context, WebView webView) {
        Log.d("naverLogin", "naver logout start");
        NaverIdLoginSDK.INSTANCE.logout();
    }

    public void authDisconnect(Context context, WebView webView) {
        Log.d("naverLogin", "naver delete start");
        OAuthLoginCallback oAuthLoginCallback = new OAuthLoginCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int errorCode, String errorDesc) {
                String errCode = NaverIdLoginSDK.INSTANCE.getLastErrorCode().getCode();
                String errDesc = NaverIdLoginSDK.INSTANCE.getLastErrorDescription();

                Log.d("naverLogin", "callDeleteTokenApi error // code :: " + errCode + " // msg :: " + errDesc);
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                onFailure(errorCode, errorDesc);
            }
        };

        // A fresh NidOAuthLogin is created per disconnect; the deletion result arrives through the
        // callback above.
        NidOAuthLogin aNidOAuthLogin = new NidOAuthLogin();
        aNidOAuthLogin.callDeleteTokenApi(oAuthLoginCallback);
    }
}
