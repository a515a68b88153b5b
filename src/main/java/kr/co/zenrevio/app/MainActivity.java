/*
 * Runs the app's single WebView shell. onCreate picks a start page from stored preferences and the
 * device language, sets cookies and loads it. A WebViewClient keeps the app's own domains in the
 * WebView and hands other URLs to external apps, the store or the browser. A WebChromeClient draws
 * custom alert and confirm dialogs and opens popups in a full-screen Dialog with their own routing
 * rules, which switch mode through isPayPop. An object exposed to page script as "Android" gives
 * access to device data, preferences, permissions, social login, biometrics, sharing and the
 * camera. Results go back to the page through evaluateJavascript calls to named page functions.
 * Photos pass through takePictureLauncher into a rotate, crop, resize and Base64 pipeline.
 */
package kr.co.zenrevio.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.common.util.Utility;
import com.navercorp.nid.NaverIdLoginSDK;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import kr.co.zenrevio.app.QR.QRActivity;
import kr.co.zenrevio.app.biometric.BioAuthCallback;
import kr.co.zenrevio.app.biometric.BioAuthManager;
import kr.co.zenrevio.app.util.ApiCallUtil;
import kr.co.zenrevio.app.util.GoogleLoginUtil;
import kr.co.zenrevio.app.util.KakaoLoginUtil;
import kr.co.zenrevio.app.util.NaverLoginUtil;
import kr.co.zenrevio.app.util.PermissionUtils;
import kr.co.zenrevio.app.util.PreferencesUtil;

/**
 * Only the task root instance keeps running: onCreate finishes any other instance, so later deep
 * links reach the running one through onNewIntent.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Built once as a random UUID, a hyphen and the current time in milliseconds, then saved under
     * "deviceId" and reused on later launches. It is sent with the FCM token and returned to page
     * script.
     */
    public static String DEVICE_ID;
    /**
     * Starts empty and is replaced only when the asynchronous Firebase token request succeeds, so
     * getFcmToken can return "" if the page asks before that callback.
     */
    public static String FCM_TOKEN = "";
    /**
     * Language path segment set in onCreate to one of mEng, mChn, mJpn or mKor. It is used to
     * build every start URL and is returned to the page by getLangCd.
     */
    public static String langCd = "";
    /**
     * Stays null if the package lookup in onCreate throws, and getAppVersion then returns null to
     * the page.
     */
    public static String APP_VERSION;

    private WebView webView;
    private WebSettings webSettings;
    private CookieManager cookieManager;

    private ApiCallUtil apiCallUtil;
    private GoogleLoginUtil googleLoginUtil;
    private KakaoLoginUtil kakaoLoginUtil;
    private NaverLoginUtil naverLoginUtil;
    private PermissionUtils permission;
    private BioAuthManager bioAuthManager;

    // 팝업 전용
    private WebView myWebViewPop;
    /**
     * Registered in onCreate, before the activity starts. dispatchTakePictureIntent launches it
     * with photoUri as the file the camera writes to.
     */
    private ActivityResultLauncher<Uri> takePictureLauncher;

    /**
     * Written by dispatchTakePictureIntent and read by the takePictureLauncher callback, so it
     * holds only the most recent capture target.
     */
    public Uri photoUri;
    public GoogleSignInClient mGoogleSignInClient;

    /**
     * Time in milliseconds of the back press that last showed the exit toast. It is 0 until then,
     * so the first press can never finish the activity.
     */
    long lastTimeBackPressed;
    /**
     * The splash screen's keep-on-screen condition polls this flag. onPageFinished sets it, and
     * onNewIntent clears it again.
     */
    private boolean isWebViewLoaded = false;
    private String webviewLoaded = "false";
    /**
     * Base for every start URL built in onCreate, followed by "/" and langCd.
     */
    private String myUrl = "https://www.smart-terminal.example";
    /**
     * Reset to false for each new popup and set to true once the popup navigates to a URL
     * containing the payment host string. From then on that popup keeps http(s) pages in place and
     * sends other schemes to apps.
     */
    private boolean isPayPop = false; // 결제 연동 여부
    private final Context myApp = MainActivity.this;
    private final FragmentActivity activity = this;

    // 생체인증 변수
    private static String bioAuthEncData;
    private static String bioAuthFailMsg;

    /**
     * The activity is already running as task root here. setIntent makes later getIntent calls
     * return this intent, and handleDeepLink then loads its URL into the existing WebView.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        isWebViewLoaded = false;
        setIntent(intent);
        handleDeepLink(intent);
    }

    /**
     * Acts only on ACTION_VIEW intents whose URI host is "link" and that carry a "url" query
     * parameter. It decodes that value, restores a missing colon after the scheme, and checks the
     * domain with isAppDomainUrl. An allowed URL is loaded, or saved under "pendingUrl" while
     * webView is still null. Every other case is logged and dropped.
     */
    private void handleDeepLink(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String host = uri.getHost();

                if ("link".equals(host)) {
                    String urlParam = uri.getQueryParameter("url");
                    if (urlParam != null) {
                        try {
                            // getQueryParameter has already decoded the value once, so this second
                            // decode turns a doubly percent-encoded URL into plain form.
                            // URLDecoder also turns '+' into a space.
                            String decodedUrl = URLDecoder.decode(urlParam, StandardCharsets.UTF_8.name());
                            if (decodedUrl.startsWith("https//") || decodedUrl.startsWith("http//")) {
                                decodedUrl = decodedUrl
                                        .replaceFirst("http//", "http://")
                                        .replaceFirst("https//", "https://");
                            }
                            Log.d("kac", "Decoded URL: " + decodedUrl);
                            // During the first onCreate this runs before setContentView, so
                            // webView is null and the URL goes to preferences. From onNewIntent,
                            // webView exists and the URL loads at once.
                            if (!isAppDomainUrl(decodedUrl)) {
                                Log.e("kac", "Invalid url host: " + Uri.parse(decodedUrl).getHost());
                            } else if (webView != null) {
                                webView.loadUrl(decodedUrl);
                            } else {
                                PreferencesUtil.saveData(myApp, "pendingUrl", decodedUrl);
                            }
                        } catch (Exception e) {
                            Log.e("kac", "Error decoding URL", e);
                        }
                    } else {
                        Log.e("kac", "URL parameter is missing");
                    }
                } else {
                    Log.e("kac", "Invalid host: " + host);
                }
            } else {
                Log.e("kac", "intent data is null: ");
            }
        }
    }

    private boolean isAppDomainUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // A URL with no host, such as a bare path or "mailto:", is rejected before the host
        // comparison.
        if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("smart-terminal.example") || host.endsWith(".smart-terminal.example")
                || host.equals("onepass.go.kr") || host.endsWith(".onepass.go.kr");
    }

    /**
     * Setup order matters: splash, task-root check, deep link, layout, SDK setup, device id, FCM,
     * launchers, WebView settings, start URL, cookies, load, and then clients and the script
     * bridge.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("kac", "splash start");
        // The SplashScreen library requires installSplashScreen before super.onCreate. The
        // condition keeps the splash visible until onPageFinished sets isWebViewLoaded.
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> !isWebViewLoaded);
        Log.d("kac", "splash end");
        // An extra instance still has to call super.onCreate, or the framework throws
        // SuperNotCalledException. It then finishes at once, so only the task root shows the
        // WebView.
        if (!isTaskRoot()) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // Runs before setContentView, so a deep link from a cold start finds webView null and is
        // stored as "pendingUrl" instead of loaded.
        handleDeepLink(getIntent());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 권한 확인
        permission = new PermissionUtils(this, myApp);

        // 카카오 로그인용 키 해시 확인
        String keyHash = Utility.INSTANCE.getKeyHash(this);
        // Logs the signing key hash that the Kakao SDK checks when it authenticates this app.
        Log.d("kakologin", "keyhash : " + keyHash);

        // 카카오 로그인 init
        kakaoLoginUtil = new KakaoLoginUtil();
        // Must run before any kakaoLoginUtil call made through callSnsLogin, callSnsLogout or
        // callSnsDel from page script.
        KakaoSdk.init(this, getString(R.string.kakao_app_key));

        // 네이버 로그인 init
        naverLoginUtil = new NaverLoginUtil();
        // Sets up the Naver login SDK with client id, client secret and the display name shown on
        // its login screen. It is needed before naverLoginUtil is used.
        NaverIdLoginSDK.INSTANCE.initialize(this, "YOUR_NAVER_CLIENT_ID", "YOUR_NAVER_CLIENT_SECRET", "스마트공항");

        // getDeviceId가 없으면 만들어서 넣고 있떤 녀석은 그 녀석을 그대로 쓴다.
        DEVICE_ID = PreferencesUtil.getData(this, "deviceId");
        // An id that is not yet stored is generated and saved, so it stays the same across
        // launches until app data is cleared.
        if (DEVICE_ID == null) {
            long timeStamp = System.currentTimeMillis();
            DEVICE_ID = UUID.randomUUID().toString() + "-" + timeStamp;
            PreferencesUtil.saveData(this, "deviceId", DEVICE_ID);
        }

        // 패키지 버전 정보
        try {
            // versionName comes from the installed package. A NameNotFoundException only prints a
            // trace, leaving APP_VERSION unset.
            APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // FCM 토큰 생성 및 서버전송
        FirebaseApp.initializeApp(this);
        // The token arrives asynchronously. On success it is stored in FCM_TOKEN and sent with
        // DEVICE_ID through a new ApiCallUtil. On failure only a warning is logged and FCM_TOKEN
        // stays "".
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("kac", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        FCM_TOKEN = task.getResult();

                        Log.d("kac", "fcmToken received");
                        Log.d("kac", "deviceUuid :: " + DEVICE_ID);

                        // apiCallUtil is created only on this success path, so it stays null if
                        // the token request fails.
                        apiCallUtil = new ApiCallUtil();
                        apiCallUtil.sendFcmTokenToServer(DEVICE_ID, FCM_TOKEN);
                    }
                });

        // 카메라 결과 수신용
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), result -> {
            // true means the camera saved a picture at photoUri. That picture is converted to
            // Base64 and passed to fn_app_CameraImageCallback. A cancelled or failed capture sends
            // an empty string.
            if (result) {
                Log.d("kac", "photoUri : " + photoUri);
                // convertAndCompressImageToBase64 returns null on any error, and string
                // concatenation then passes the text "null" to the page callback.
                String base64CropImage = convertAndCompressImageToBase64(photoUri);

                // 웹뷰로 전달
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Base64 with NO_WRAP uses only letters, digits, '+', '/' and '=', so the
                        // value fits inside the single-quoted JavaScript argument.
                        webView.evaluateJavascript("javascript:fn_app_CameraImageCallback('" + base64CropImage + "')", null);
                    }
                });
            } else {
                Log.d("kac", "Image capture failed");

                // 웹뷰로 전달
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("javascript:fn_app_CameraImageCallback('" + "" + "')", null);
                    }
                });
            }
        });

        // 구글 로그인 init
        googleLoginUtil = new GoogleLoginUtil();
        // requestIdToken with the web client id lets handleSignInResult obtain an ID token for the
        // server. requestEmail adds the account email to the result.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // GoogleSignInClient 생성
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // activity_main must contain a WebView with id webView. Every bridge callback and
        // lifecycle method below uses this field.
        webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        webSettings = webView.getSettings();
        // webSettings and webView.getSettings() are the same settings object, so this and the
        // later call set the same value: HTTPS pages may not load HTTP resources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 쿠키 설정
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only. The popup WebView gets its own
        // settings object.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webSettings.setJavaScriptEnabled(true); // JavaScript 활성화
        // Both window settings are needed for window.open and target=_blank links to reach
        // onCreateWindow instead of loading in the main view.
        webSettings.setSupportMultipleWindows(true); // 다중창 지원
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 새창 열기 자동화 지원
        webSettings.setDomStorageEnabled(true); // localStorage 지원
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // localstorage에서 언어정보를 가져와 언어별 주소 생성
        String language = PreferencesUtil.getData(myApp, "languageCode");
        // 기본 설정값이 없을 경우 시스템에 기본적으로 설정된 값을 가져옴
        if (language == null || language.isEmpty()) {
            // With no stored "languageCode", or an empty one, the system locale decides. For
            // example "ko" from the device yields the Korean path.
            language = Locale.getDefault().getLanguage();
        }
        // Mapping below: "en" gives mEng, "zh" gives mChn, "jp" or "ja" gives mJpn, and any other
        // code, such as "fr", falls back to mKor.
        Log.d("kac", "language :: " + language);

        // 언어별 지정
        if ("en".equals(language)) {
            langCd = "mEng";
        } else if ("zh".equals(language)) {
            langCd = "mChn";
        } else if ("jp".equals(language) || "ja".equals(language)) {
            langCd = "mJpn";
        } else {
            langCd = "mKor";
        }

        // index 처리
        String indexUrl = myUrl + "/" + langCd + "/index.do";

        // 최초 로드 여부를 확인
        String appFirstLoad = PreferencesUtil.getData(myApp, "appFirstLoad");

        // 공항 접속 설정
        String airportCode = PreferencesUtil.getData(myApp, "airportCd");
        // Chosen in order: the intro page on first launch, then the airport intro when no airport
        // is stored, the link page for "NONE", or the index with the airport code.
        String loadIndexUrl;
        Log.d("kac", "firstLoad:::" + appFirstLoad);
        // null, empty or "true" all count as a first launch. Storing "false" right away means only
        // the first launch shows the app intro.
        if (appFirstLoad == null || appFirstLoad.isEmpty() || "true".equals(appFirstLoad)) {
            loadIndexUrl = myUrl + "/" + langCd + "/cms/appIntro.do";
            PreferencesUtil.saveData(myApp, "appFirstLoad", "false");
        } else {
            if (airportCode == null || airportCode.isEmpty()) {
                // 인덱스 접속 페이지 intro 페이지로 로드
                loadIndexUrl = myUrl + "/" + langCd + "/cms/appAirportIntro.do";
            } else if ("NONE".equals(airportCode)) {
                // 공항 미선택 시 link 페이지 주소 지정
                loadIndexUrl = myUrl + "/" + langCd + "/cms/appAirportLink.do";
            } else {
                // For example, airportCd "ABC" with langCd mEng gives myUrl +
                // "/mEng/index.do?acd=ABC".
                loadIndexUrl = indexUrl + "?acd=" + airportCode;
            }
        }

        // 접속 인덱스에 자동로그인 정보가 있으면 자동로그인 페이지 초회로드
        String autoLoginYn = PreferencesUtil.getData(myApp, "autoLoginYn");
        Log.d("kac", "autoLoginYn :: " + autoLoginYn);
        // Auto-login applies only when "autoLoginYn" is exactly "Y" and a non-empty "sToken" is
        // stored. Otherwise the start URL chosen above loads unchanged.
        if ("Y".equals(autoLoginYn)) {
            String secureToken = PreferencesUtil.getData(myApp, "sToken");
            if (secureToken != null && !secureToken.isEmpty()) {
                // url encoding
                try {
                    // The whole start URL is encoded so it can travel as one query value. For
                    // example ".../mEng/index.do?acd=ABC" becomes
                    // "...%2FmEng%2Findex.do%3Facd%3DABC", and its own '?' and '&' no longer split
                    // the outer query.
                    loadIndexUrl = URLEncoder.encode(loadIndexUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("kac", "retUrl encoding error :: " + loadIndexUrl);
                }
                // The auto-login endpoint path stays the same whatever langCd is. The language
                // survives only inside the encoded retUrl. The stored token is appended as it was
                // saved.
                loadIndexUrl = "https://www.smart-terminal.example/mKor/cms/frAppLoginCon/appAutoLogin.do"
                        + "?stoken=" + secureToken
                        + "&retUrl=" + loadIndexUrl;
            }
        }
        // 90 days in milliseconds is 90 × 24 × 60 × 60 × 1000 = 7,776,000,000, more than the int
        // maximum of 2,147,483,647. The 90L literal keeps the product in long arithmetic.
        long threeMonthsInMillis = System.currentTimeMillis() + (90L * 24 * 60 * 60 * 1000);

        /* 앱 로그 쿠키 심기 - easyHome (Y/N), autoLoginYn (Y/N) */
        String setEasyHomeVal = PreferencesUtil.getData(myApp, "easyHome");
        // A missing "easyHome" is sent as "N". autoLoginYn has no such default, so a missing value
        // writes the text "null" into its cookie.
        setEasyHomeVal = (setEasyHomeVal == null) ? "N" : setEasyHomeVal;
        // Both cookies are set on the base URL before loadUrl, so the first request to that site
        // carries them.
        cookieManager.setCookie("https://www.smart-terminal.example", "easyHome=" + setEasyHomeVal + "; Expires=" + new Date(threeMonthsInMillis).toString());
        cookieManager.setCookie("https://www.smart-terminal.example", "autoLoginYn=" + autoLoginYn + "; Expires=" + new Date(threeMonthsInMillis).toString());

        Log.d("kac", "webview Url :: " + Uri.parse(loadIndexUrl).getPath());
        // The first navigation starts here, and the custom clients and script bridge are attached
        // below.
        webView.loadUrl(loadIndexUrl);

        // WebViewClient 추가
        webView.setWebViewClient(new WebViewClient() {

            // Checks the host with a plain suffix test, unlike isAppDomainUrl, which needs an
            // exact match or a leading dot. Pages on the second allowed domain stay. Other http(s)
            // pages open in the external browser, and the WebView steps back.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("KAC", "onPageStarted - url: " + url);
                // Only http and https URLs are checked here. Other schemes are handled in
                // shouldOverrideUrlLoading.
                if ((url.startsWith("http://") || url.startsWith("https://"))
                        && !Uri.parse(url).getHost().endsWith("smart-terminal.example")) {

                    // 허용 도메인을 벗어나는 경우 외부모바일웹(디바이스 기본 브라우저)에서 호출
                    if(Uri.parse(url).getHost().endsWith("onepass.go.kr")) {
                        return;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        // 새로운 액티비티 (디바이스 기본 브라우저) 시작
                        view.getContext().startActivity(intent);
                        // 현재 WebView의 이전 페이지로 돌아가기
                        view.goBack();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // 웹페이지 로딩 완료
                Log.d("kac", "onPageFinished :: " + url);

                // 웹뷰 쿠키 처리
                CookieManager cookieManager = CookieManager.getInstance();
                // flush writes the session's cookies to persistent storage, so login cookies
                // survive the app being killed.
                cookieManager.flush();

                webView.setVisibility(View.VISIBLE);
                // Lets the splash screen close. This runs after every page load, not just the
                // first one.
                isWebViewLoaded = true;
            }

            // Checks run in order: the custom open-browser scheme, then tel:, then in-app hosts,
            // which return false so the WebView loads them, then everything else as an Intent URI.
            // Returning true cancels the WebView load.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.d("KAC", "url :::::: " + Uri.parse(url));

                if (url.startsWith("kacopenbrowser://")) {
                    String targetUrl = url.replace("kacopenbrowser://url=", "");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                    return true; // true 를 리턴하면 webview 에서 처리 안함. false를 하면 webview에서 처리
                }
                
                // ACTION_DIAL only fills in the dialer and does not place the call, so no call
                // permission is needed.
                if(url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true; // true 를 리턴하면 webview 에서 처리 안함. false를 하면 webview에서 처리
                }

                // 내부 접속의 경우엔 웹뷰 오픈
                if (String.valueOf(Uri.parse(url).getHost()).endsWith("www.smart-terminal.example") ||
                        String.valueOf(Uri.parse(url).getHost()).endsWith("onepass.go.kr")) {
                    // String.valueOf turns a null host into "null". A host-less URL such as
                    // "intent:" or "market:" fails both suffix checks and goes to the Intent path.
                    return false;
                } else {
                    // parseUri with flags 0 reads "intent:" URIs, including their package and
                    // extras. Other schemes become an ACTION_VIEW intent with the URL as its data.
                    try {

                        // intent parsing
                        Intent intent = Intent.parseUri(url, 0);

                        // check app
                        if (hasApp(intent, view.getContext())) {
                            Log.d("kac", "hasApp true");
                            // 실행
                            return goRun(intent, view.getContext());
                        }else {
                            Log.d("kac", "hasApp false");
                            // app store 링크 연결
                            return goAppStore(intent, view.getContext());
                        }
                    } catch (URISyntaxException e) {
                        Log.d("kac", "URI Error : " + e.getMessage());
                        // An unparsable URL is logged and its load is cancelled, so the WebView
                        // stays on the current page.
                        return true;
                    }
                }
            }
        });

        // WebChromeClient 설정
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the app handles the alert. The page's JavaScript
            // stays blocked until result.confirm() runs, so the dialog cannot be cancelled and its
            // only button confirms.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                View dialogView = LayoutInflater.from(view.getContext()).inflate(R.layout.custom_alert_dialog, null);

                TextView alertMessage = dialogView.findViewById(R.id.alertMessage);
                alertMessage.setText(message);
                Typeface typeface = ResourcesCompat.getFont(view.getContext(), R.font.pretendard_regular);
                alertMessage.setTypeface(typeface, Typeface.NORMAL);

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setView(dialogView);
                // Back and outside taps are disabled, because a dismiss that skipped confirm or
                // cancel would leave the page's script waiting.
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();

                // 다이얼로그 배경 제거 (opt)
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // 버튼 이벤트 처리
                Button confirmButton = dialogView.findViewById(R.id.alertButton);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                        dialog.dismiss();
                    }
                });

                dialog.show();

                // 다이얼로그 폭 조절
                if (dialog.getWindow() != null) {
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    // The dialog is 70% of the screen width, for example 756 px on a 1080 px wide
                    // display.
                    layoutParams.width = (int) ((view.getContext().getResources().getDisplayMetrics().widthPixels) * 0.7);
                    dialog.getWindow().setAttributes(layoutParams);
                }

                return true;
            }


            // The custom confirm dialog returns true to window.confirm through result.confirm()
            // and false through result.cancel(). Each button also closes the dialog.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                View dialogView = LayoutInflater.from(view.getContext()).inflate(R.layout.custom_confirm_dialog, null);

                TextView confirmMessage = dialogView.findViewById(R.id.confirmMessage);
                confirmMessage.setText(message);
                Typeface typeface = ResourcesCompat.getFont(view.getContext(), R.font.pretendard_regular);
                confirmMessage.setTypeface(typeface, Typeface.NORMAL);

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setView(dialogView);
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();

                // 다이얼로그 배경 제거 (opt)
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                // 버튼 이벤트 처리
                Button confirmButton = dialogView.findViewById(R.id.confirmButton);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                        dialog.dismiss();
                    }
                });

                Button cancelButton = dialogView.findViewById(R.id.cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });

                dialog.show();

                // 다이얼로그 폭 조절
                if (dialog.getWindow() != null) {
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    layoutParams.width = (int) ((view.getContext().getResources().getDisplayMetrics().widthPixels) * 0.7);
                    dialog.getWindow().setAttributes(layoutParams);
                }

                return true;
            }

            // Handle the request to open a new window (pop-up)
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A new WebView is created for each window request. myWebViewPop is one shared
                // field, so a second popup replaces the reference to the first.
                myWebViewPop = new WebView(view.getContext());
                Log.d("KAC", "open Window");
                // Payment mode is reset for each popup, so it depends only on the navigations of
                // the current popup.
                isPayPop = false; // 결제창 여부 false 처리
                WebSettings popWebSetting = myWebViewPop.getSettings();
                popWebSetting.setJavaScriptEnabled(true); // JavaScript 활성화
                popWebSetting.setDomStorageEnabled(true); // localStorage 지원
                popWebSetting.setJavaScriptCanOpenWindowsAutomatically(true); // 새창 열기 자동화 지원
                popWebSetting.setSupportZoom(true); // 웹페이지 확대/축소 지원
                popWebSetting.setBuiltInZoomControls(true); // 줌 컨트롤 활성화
                popWebSetting.setDisplayZoomControls(false); // 줌 컨트롤 숨김

                // URL 로딩을 처리하는 WebViewClient 추가
                myWebViewPop.setWebViewClient(new WebViewClient());

                // The popup WebView fills a plain Dialog set to MATCH_PARENT in both directions,
                // so it covers the activity.
                Dialog dialog = new Dialog(view.getContext());
                dialog.setContentView(myWebViewPop);
                // dialog.getWindow() is used without a null check here, unlike the alert dialogs
                // above.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(params);
                dialog.show();

                // 팝업에서 뒤로 키 처리
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.d("kac", "popup onKey!!!!");
                        // Only ACTION_DOWN is handled, so one press does not act twice. The popup
                        // goes back in its own history first, and with no history left it closes
                        // and destroys the WebView.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (myWebViewPop.canGoBack()) {
                                myWebViewPop.goBack();
                            } else {
                                dialog.dismiss();
                                myWebViewPop.destroy();
                            }
                            return true;
                        }
                        return false;
                    }
                });

                // 팝업창이 닫히려 할 때 호출되는 콜백 onclosewindow
                myWebViewPop.setWebChromeClient(new WebChromeClient() {
                    // Runs when the popup page calls window.close(). It closes the dialog and
                    // destroys the WebView so the popup is not left as an empty window.
                    @Override
                    public void onCloseWindow(WebView view) {
                        Log.d("kac", "popup onclosewindow!!!!");
                        // 웹뷰 제거 로직
                        dialog.dismiss();
                        view.destroy();
                    }

                    // Same custom alert as the main WebView, built on the popup's context. It
                    // keeps popup scripts blocked until the button is pressed.
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        View dialogView = LayoutInflater.from(view.getContext()).inflate(R.layout.custom_alert_dialog, null);

                        TextView alertMessage = dialogView.findViewById(R.id.alertMessage);
                        alertMessage.setText(message);
                        Typeface typeface = ResourcesCompat.getFont(view.getContext(), R.font.pretendard_regular);
                        alertMessage.setTypeface(typeface, Typeface.NORMAL);

                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setView(dialogView);
                        builder.setCancelable(false);

                        AlertDialog pop_dialog = builder.create();

                        // 다이얼로그 배경 제거 (opt)
                        if (pop_dialog.getWindow() != null) {
                            pop_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }
                        // 버튼 이벤트 처리
                        Button confirmButton = dialogView.findViewById(R.id.alertButton);
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                result.confirm();
                                pop_dialog.dismiss();
                            }
                        });

                        pop_dialog.show();

                        // 다이얼로그 폭 조절
                        if (pop_dialog.getWindow() != null) {
                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                            layoutParams.copyFrom(pop_dialog.getWindow().getAttributes());
                            layoutParams.width = (int) ((view.getContext().getResources().getDisplayMetrics().widthPixels) * 0.7);
                            pop_dialog.getWindow().setAttributes(layoutParams);
                        }

                        return true;
                    }

                    // Same confirm and cancel handling as the main WebView, applied to dialogs
                    // raised inside the popup.
                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                        View dialogView = LayoutInflater.from(view.getContext()).inflate(R.layout.custom_confirm_dialog, null);

                        TextView confirmMessage = dialogView.findViewById(R.id.confirmMessage);
                        confirmMessage.setText(message);
                        Typeface typeface = ResourcesCompat.getFont(view.getContext(), R.font.pretendard_regular);
                        confirmMessage.setTypeface(typeface, Typeface.NORMAL);

                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setView(dialogView);
                        builder.setCancelable(false);

                        AlertDialog pop_dialog = builder.create();

                        // 다이얼로그 배경 제거 (opt)
                        if (pop_dialog.getWindow() != null) {
                            pop_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }

                        // 버튼 이벤트 처리
                        Button confirmButton = dialogView.findViewById(R.id.confirmButton);
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                result.confirm();
                                pop_dialog.dismiss();
                            }
                        });

                        Button cancelButton = dialogView.findViewById(R.id.cancelButton);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                result.cancel();
                                pop_dialog.dismiss();
                            }
                        });

                        pop_dialog.show();

                        // 다이얼로그 폭 조절
                        if (pop_dialog.getWindow() != null) {
                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                            layoutParams.copyFrom(pop_dialog.getWindow().getAttributes());
                            layoutParams.width = (int) ((view.getContext().getResources().getDisplayMetrics().widthPixels) * 0.7);
                            pop_dialog.getWindow().setAttributes(layoutParams);
                        }

                        return true;
                    }

                });
                
                // Replaces the plain client set above. Checks run in order: mark payment, skip
                // checks while on about:blank, payment-mode routing, popup-host check, tel:,
                // target-host check, and finally load in place.
                myWebViewPop.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d("kac", "host :: " + Uri.parse(url));

                        // contains matches the string anywhere in the URL, query included. Once
                        // set, payment mode lasts for the rest of this popup.
                        if(url.contains("easypay.co.kr")){
                            //결제 연동
                            isPayPop = true;
                        }

                        // getUrl is the page the popup currently shows, not the requested url, so
                        // the host check further down looks at where the user is now.
                        String popUrl = myWebViewPop.getUrl();
                        Log.d("kac", "popUrl :: " + popUrl);

                        // about:blank 인 경우 예외처리함
                        if("about:blank".equals(popUrl)){
                            // While the popup still reports about:blank, each request loads in the
                            // popup and the checks below are skipped.
                            return false;
                        }

                        Log.d("kac", "isPayPop :: " + isPayPop);
                        // In payment mode only non-http(s) schemes, such as payment app links,
                        // leave the popup. Every http(s) page loads inside it, whatever its host.
                        if(isPayPop){
                            // 결제 중 http 패턴이 아니면 외부 앱 실행
                            if(!url.startsWith("https://") && !url.startsWith("http://")) {
                                // An unparsable scheme here is rethrown as a RuntimeException,
                                // while the main WebView path logs it and cancels.
                                Intent intent = null;
                                try {
                                    // intent parsing
                                    intent = Intent.parseUri(url, 0);
                                } catch (URISyntaxException e) {
                                    throw new RuntimeException(e);
                                }

                                // check app
                                if (hasApp(intent, view.getContext())) {
                                    Log.d("kac", "hasApp true");
                                    // 실행
                                    goRun(intent, view.getContext());
                                }else {
                                    Log.d("kac", "hasApp false");
                                    // app store 링크 연결
                                    goAppStore(intent, view.getContext());
                                }

                                return true;
                            } else {
                                return false;
                            }
                        }

                        // 팝업의 현재 주소가 허용 도메인이 아니면 외부 앱 실행 후 팝업 닫기
                        if(popUrl != null && Uri.parse(popUrl).getHost() != null && !Uri.parse(popUrl).getHost().contains("smart-terminal.example")
                                && !Uri.parse(popUrl).getHost().contains("easypay.co.kr")
                                && !Uri.parse(popUrl).getHost().contains("nice.checkplus.co.kr")
                                && !Uri.parse(popUrl).getHost().contains("cert.vno.co.kr")){

                                // When the popup's current page is outside the allowed hosts, the
                                // request goes to an app or the store and the popup closes. The
                                // host tests use contains, so any host containing one of the four
                                // strings counts as allowed.
                                Intent intent = null;
                                try {
                                    // intent parsing
                                    intent = Intent.parseUri(url, 0);
                                } catch (URISyntaxException e) {
                                    throw new RuntimeException(e);
                                }

                                // check app
                                if (hasApp(intent, view.getContext())) {
                                    Log.d("kac", "hasApp true");
                                    // 실행
                                    goRun(intent, view.getContext());
                                }else {
                                    Log.d("kac", "hasApp false");
                                    // app store 링크 연결
                                    goAppStore(intent, view.getContext());
                                }

                                // The dialog is dismissed and the WebView destroyed only after the
                                // hand-off, so the external app starts before the popup
                                // disappears.
                                dialog.dismiss();
                                myWebViewPop.destroy();

                            return true;
                        }

                        if (url.startsWith("tel:")) {
                            // Same dial-only handling as the main WebView, reached only when the
                            // popup's current page is on an allowed host.
                            Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                            startActivity(intent);

                            return true;
                        }

                        // Because && binds tighter than ||, this reads: no host, or a host
                        // matching none of the four allowed strings. Such URLs go to an app or the
                        // store, and a parse error is only printed.
                        if(Uri.parse(url).getHost() == null || !Uri.parse(url).getHost().contains("smart-terminal.example") && !Uri.parse(url).getHost().contains("easypay.co.kr")
                                && !Uri.parse(url).getHost().contains("nice.checkplus.co.kr")
                                && !Uri.parse(url).getHost().contains("cert.vno.co.kr")){
                            Log.d("kac", url);
                            try {
                                // generate intent from url link
                                Intent intent = Intent.parseUri(url, 0);

                                // check app
                                if (hasApp(intent, view.getContext())) {
                                    Log.d("kac", "hasApp true");
                                    // 실행
                                    goRun(intent, view.getContext());
                                }else {
                                    Log.d("kac", "hasApp false");
                                    // app store 링크 연결
                                    goAppStore(intent, view.getContext());
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                            // true cancels the popup's own load, whether or not an external app
                            // was started.
                            return true;
                        }

                        // Requests for allowed hosts load inside the popup.
                        return false;
                    }
                });
                // 새창 WebView 연결
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // Passing the popup WebView back through WebViewTransport and sending resultMsg
                // binds the window the page asked for to myWebViewPop. The new window's first load
                // arrives only after this.
                transport.setWebView(myWebViewPop);
                resultMsg.sendToTarget();

                // true reports that a window was created. The page's window.open call then gets a
                // reference to the popup.
                return true;
            }

        });

        // JavaScript 인터페이스 추가
        webView.addJavascriptInterface(new Object() {
            // Page script calls these methods as Android.<name>. They run on a WebView background
            // thread, which is why methods that touch webView post their work with runOnUiThread
            // or webView.post.
            @JavascriptInterface
            public String getAppVersion() {
                return APP_VERSION;
            }

            @JavascriptInterface
            public String getFcmToken() {
                // Returns "" until the Firebase token request in onCreate has succeeded.
                return FCM_TOKEN;
            }

            @JavascriptInterface
            public String getDeviceId() {
                return DEVICE_ID;
            }

            @JavascriptInterface
            public String getLangCd() {
                return langCd;
            }

            @JavascriptInterface
            public void openAppSetting() {
                openAppSettings();
            }

            // 위치 정보 전달
            @JavascriptInterface
            public void getLocationInfo() {
                // Uses only the last GPS fix cached by the system, without asking for a new one.
                // Without location permission, or with no cached fix, both values are empty
                // strings.
                String[] latLong = MainActivity.this.getLocationInfo();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Coordinates go in as strings from String.valueOf, for example '37.55',
                        // '126.97', or '' and '' when unknown.
                        webView.evaluateJavascript("javascript:fn_app_getLocationCallback('"+ latLong[0] +"', '"+ latLong[1] +"')", null);
                    }
                });
            }

            // 권한 설정
            @JavascriptInterface
            public void reqPermission(String gbn) {
                // For a permission requested through this activity, the user's answer reaches
                // onRequestPermissionsResult, which reports it to fn_app_reqPermissionCallback.
                permission.requestPermission(gbn);
            }

            // 권한 확인
            @JavascriptInterface
            public void getPermission(String gbn) {
                // Checked on the bridge thread. The result is sent as the string 'true' or
                // 'false', together with the gbn value the page passed in.
                boolean isChk = permission.checkPermission(gbn);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("javascript:fn_app_getPermissionCallback('" + gbn + "', '"+ isChk +"')", null);
                    }
                });
            }

            // 로컬 스토리지 접근
            @JavascriptInterface
            public void setStorage(String key, String val) {
                Log.d("kac", "key ::" + key);
                // Writes any key without restriction. Keys that onCreate reads, such as
                // "languageCode", "airportCd", "appFirstLoad", "autoLoginYn", "sToken" and
                // "easyHome", change the start page and cookies on the next launch.
                PreferencesUtil.saveData(myApp, key, val);
            }

            // 로컬 스토리지 접근
            @JavascriptInterface
            public void getStorage(final String key, final String callbackFuncName) {
                // Reads on the UI thread and calls the page function named by callbackFuncName
                // with the value as a single-quoted argument.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String val = PreferencesUtil.getData(myApp, key);
                        webView.evaluateJavascript("javascript:" + callbackFuncName + "('" + val + "')", null);
                    }
                });
            }

            // SMT 통합 로그인 함수 설정
            @JavascriptInterface
            public void callSnsLogin(String provider) {
                // Recognises only "naver", "kakao", "apple" and "google", and ignores anything
                // else. Naver and Kakao report to the page through webView. Apple opens its
                // authorize page outside the app. Google's result arrives in signInLauncher.
                if("naver".equals(provider)) {
                    // naver 로그인 함수
                    naverLoginUtil.authLogin(myApp, webView);
                } else if ("kakao".equals(provider)) {
                    // kakao 로그인 함수
                    kakaoLoginUtil.authLogin(myApp, webView);
                } else if ("apple".equals(provider)) {
                    // Apple 인가코드 요청
                    Intent snsLoginIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appleid.apple.com/auth/authorize?client_id=YOUR_APPLE_SERVICE_ID&redirect_uri=https://www.smart-terminal.example/frSnsLoginCon/appleLogin.do&response_type=code id_token&scope=name email&response_mode=form_post"));
                    // The Apple flow ends at the server's redirect endpoint, which receives the
                    // code through a form post. This activity gets no result back.
                    startActivity(snsLoginIntent);
                } else if ("google".equals(provider)) {
                    // Google SnsLogin
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    // signInLauncher was registered when the activity was built, so it can launch
                    // at any time while the activity lives.
                    signInLauncher.launch(signInIntent);
                }
            }
            
            // SMT 통합 로그아웃 함수 설정
            @JavascriptInterface
            public void callSnsLogout(String provider) {
                // Apple has no app-side session to clear. Google logout uses the same client built
                // in onCreate.
                if("naver".equals(provider)) {
                    // SDK 로그아웃 처리
                    naverLoginUtil.authLogout(myApp, webView);
                } else if ("kakao".equals(provider)) {
                    // kakao 로그아웃 함수
                    kakaoLoginUtil.authLogout(myApp, webView);
                } else if ("apple".equals(provider)) {
                    // Apple은 앱에서 처리하지 않음
                } else if ("google".equals(provider)) {
                    // Google 로그아웃
                    googleLoginUtil.signOut(mGoogleSignInClient);
                }
            }

            // 네이버, 카카오, 구글 연동 해제
            @JavascriptInterface
            public void callSnsDel(String provider) {
                // Google has no separate disconnect here, so it signs out just as callSnsLogout
                // does. "apple" and unknown providers do nothing.
                if("naver".equals(provider)) {
                    // 네이버 연동 해제
                    naverLoginUtil.authDisconnect(myApp, webView);
                } else if ("kakao".equals(provider)) {
                    // 카카오 연동 해제
                    kakaoLoginUtil.authDisconnect(myApp, webView);
                } else if ("google".equals(provider)) {
                    // Google 로그아웃
                    googleLoginUtil.signOut(mGoogleSignInClient);
                }
            }

            // 원액세스 바로가기 QR 화면 요청
            @JavascriptInterface
            public void callOneAccessQR() {
                // Opens the QR screen on top of this activity, and the WebView stays underneath.
                Intent qrIntheAPP = new Intent(MainActivity.this, QRActivity.class);
                startActivity(qrIntheAPP);
            }

            // 생체인증 및 등록 진행
            @JavascriptInterface
            public void regBioAuth(String bioUserId, final String callbackFuncName) {
                // 콜백 처리
                runOnUiThread(new Runnable() {
                    // The biometric flow starts on the UI thread. Registration passes null as
                    // server data, while chkBioAuth passes the page's servData.
                    @Override
                    public void run() {
                        // 콜백 함수 정의
                        BioAuthCallback callback = new BioAuthCallback() {
                            @Override
                            public void onAuthSuccess(String bioUserId, String encData) {
                                // On success the id is saved as "bioUserId" with "bioUserYn" set
                                // to "Y" before the page is told. chkBioAuth depends on this
                                // stored id.
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PreferencesUtil.saveData(myApp, "bioUserId", bioUserId);
                                        PreferencesUtil.saveData(myApp, "bioUserYn", "Y");
                                        webView.evaluateJavascript("javascript:" + callbackFuncName + "('true', '" + encData +"', '','')", null);
                                    }
                                });
                            }

                            @Override
                            public void onAuthFailure(int errorCode, String msg) {
                                // The page callback gets four arguments: 'true', encData, '', ''
                                // on success, or 'false', '', error code, message on failure.
                                webView.evaluateJavascript("javascript:" + callbackFuncName + "('false', '', '" + errorCode + "' ,'"+ msg +"')", null);
                            }
                        };

                        bioAuthManager = BioAuthManager.getInstance();
                        // activity는 MainActivity를 직접 전달
                        bioAuthManager.authenticate(myApp, activity, getApplicationContext(), bioUserId, null, callback, webView);
                    }
                });
            }

            // 생체 인증 실행
            @JavascriptInterface
            public void chkBioAuth(String servData, final String callbackFuncName) {
                // Verification needs an id saved by an earlier regBioAuth. Without one the page
                // gets a failure with a fixed message, and the biometric manager is never started.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 생체 인증된 사용자 id 확인
                        String bioUserId = PreferencesUtil.getData(myApp, "bioUserId");
                        if(bioUserId == null) {
                            // 아이디 없을 때
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.evaluateJavascript("javascript:" + callbackFuncName + "('false', '', '','저장된 아이디가 없습니다.')", null);
                                }
                            });
                            return;
                        }

                        // 콜백 함수 정의
                        BioAuthCallback callback = new BioAuthCallback() {
                            @Override
                            public void onAuthSuccess(String bioUserId, String encData) {
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success encData goes to the page, and no preferences
                                        // are changed, unlike registration.
                                        webView.evaluateJavascript("javascript:" + callbackFuncName + "('true', '" + encData +"', '', '')", null);
                                    }
                                });
                            }

                            @Override
                            public void onAuthFailure(int errorCode, String msg) {
                                webView.evaluateJavascript("javascript:" + callbackFuncName + "('false', '', '" + errorCode + "' ,'"+ msg +"')", null);
                            }
                        };

                        bioAuthManager = BioAuthManager.getInstance();
                        // activity는 MainActivity를 직접 전달
                        bioAuthManager.authenticate(myApp, activity, getApplicationContext(), bioUserId, servData, callback, webView);
                    }
                });
            }


            // 공유 기능
            @JavascriptInterface
            public void callShare(String message) {
                // Shares plain text through the system chooser. The null title shows the default
                // chooser heading.
                Intent cintent = new Intent();
                cintent.setAction(Intent.ACTION_SEND);
                cintent.putExtra(Intent.EXTRA_TEXT, message);
                cintent.setType("text/plain");
                Intent chooser = Intent.createChooser(cintent, null);
                startActivity(chooser);
            }

            // 카메라 활성화 함수
            @JavascriptInterface
            public void callCamera() {
                // Capture runs asynchronously. The image reaches the page later through
                // fn_app_CameraImageCallback from the takePictureLauncher callback.
                dispatchTakePictureIntent();
            }

        }, "Android");

        // 파일 다운로드 처리
        webView.setDownloadListener(new DownloadListener() {

            // Hands each WebView download to the system DownloadManager, saving it in this app's
            // external Downloads folder under a name taken from Content-Disposition. Any
            // exception, including a null header that fails to decode, leads to the permission
            // request in the catch block.
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                try {
                    Log.d("kac", "file download start!!! :: " + Uri.parse(url));
                    // 다운로드 요청 생성
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    // 시스템 서비스로 다운로드 관리자 가져오기
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    // 파일 이름을 UTF-8로 디코딩
                    contentDisposition = URLDecoder.decode(contentDisposition, "UTF-8");
                    // Only the exact prefix "attachment;filename=" is removed. For example
                    // 'attachment;filename="report%20v2.pdf"' decodes and strips to '"report
                    // v2.pdf"', and the next line drops the quotes. A header with a space after
                    // ';' keeps its prefix.
                    String fileName = contentDisposition.replace("attachment;filename=", "");
                    fileName = fileName.replaceAll("^\"|\"$", "");

                    // 파일 확장자 간단하게 추출
                    int dotIndex = fileName.lastIndexOf('.');
                    // The extension is the text after the last dot, but only when that dot is
                    // neither first nor last. "a.PDF" gives "PDF", while ".bashrc" and "name."
                    // give "". An unknown or empty extension becomes application/octet-stream.
                    String fileExtension = (dotIndex > 0 && dotIndex < fileName.length() - 1) ? fileName.substring(dotIndex + 1) : "";
                    // 파일 확장자에 따른 MIME 타입 설정
                    if (!fileExtension.isEmpty()){
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
                        request.setMimeType(mimeType != null ? mimeType : "application/octet-stream");
                    } else {
                        request.setMimeType("application/octet-stream");
                    }

                    // 추가적인 HTTP 헤더 설정
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading File");
                    request.setAllowedOverRoaming(true);
                    request.setTitle(fileName);
                    request.setAllowedOverMetered(true);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    // 저장 위치 지정
                    request.setDestinationInExternalFilesDir(myApp, Environment.DIRECTORY_DOWNLOADS, fileName);

                    // 다운로드 요청 실행
                    downloadManager.enqueue(request);

                    // 다운로드 시작 메시지 표시
                    Toast.makeText(getApplicationContext(), "파일이 다운로드됩니다.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // The catch only asks for WRITE_EXTERNAL_STORAGE when it is not granted. Both
                    // branches show the same toast and make the same request with code 110, and
                    // the answer is reported to the page through onRequestPermissionsResult.
                    Log.d("kac", "file error :: " + e.getMessage());
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // 권한이 거부된 경우
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // 권한 재요청 로직
                            Toast.makeText(getBaseContext(),
                                    "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                        } else {
                            // 안내 후 권한 요청
                            Toast.makeText(getBaseContext(),
                                    "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                        }
                    }
                }

            }
        });
    }

    // 앱 재실행시
    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * On a language index page the back key goes straight to the exit check, even with history
     * behind it. Elsewhere it steps back in WebView history, or runs the exit check when there is
     * none.
     */
    @Override
    public void onBackPressed() {
        // A missing URL becomes "", which new URL rejects. The path is then "" and falls to the
        // history check.
        String currentUrl = webView.getUrl() == null ? "" : webView.getUrl();
        URL newURL = null;
        try {
            newURL = new URL(currentUrl);
        } catch (MalformedURLException e) {
            Log.d("kac", "back url error : " + e.getMessage());
        }
        String newPath = newURL == null ? "" : newURL.getHost() + newURL.getPath();
        if(newPath.endsWith("mKor/index.do") || newPath.endsWith("mEng/index.do") || newPath.endsWith("mChn/index.do") || newPath.endsWith("mJpn/index.do")) {
            callBackpress();
        } else {
            if(webView.canGoBack()) webView.goBack();
            else {
                callBackpress();
            }
        }
    }

    /**
     * Two presses within 1500 ms finish the activity. For example, presses at t=0 and t=1200 ms
     * exit, while a press at t=1600 ms only shows the toast again and restarts the window.
     */
    private void callBackpress() {
        if(System.currentTimeMillis() - lastTimeBackPressed < 1500){
            finish();
            return;
        }else{
            lastTimeBackPressed = System.currentTimeMillis();
            Toast.makeText(this, "'뒤로' 버튼을 한 번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
        }
    }

    // 위치 확인
    private String[] getLocationInfo() {
        // Empty strings are the result when permission is missing or there is no fix. The page
        // callback receives these as-is.
        String latitude = "";
        String longitude = "";
        // 위치 권한 확인
        if (ActivityCompat.checkSelfPermission(myApp, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(myApp, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks only the GPS provider, so a fix known only from the network provider is not
            // used even with coarse permission.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // 가장 마지막 위치가 있는 경우
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (lastLocation != null) {
                latitude = String.valueOf(lastLocation.getLatitude());
                longitude = String.valueOf(lastLocation.getLongitude());
            }
        }
        return new String[]{latitude, longitude};
    }

    /**
     * Decides whether the intent's package is installed. getPackageInfo throws
     * NameNotFoundException rather than return null for a missing package, so any exception gives
     * false and the caller takes the store path.
     */
    private Boolean hasApp(Intent intent, Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(intent.getPackage(), PackageManager.GET_ACTIVITIES) != null
                    || packageManager.getLaunchIntentForPackage(intent.getPackage()) != null;
        } catch (Exception e) {
            Log.d("kac", "hasApp Error : " + e.getMessage());
            return false;
        }
    }

    // app 실행
    private boolean goRun(Intent intent, Context context) {
        // 새 태스크로 실행
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 웹에서 온 intent 가 지정한 컴포넌트는 쓰지 않음
        intent.setComponent(null);
        // The selector is cleared as well as the component, so the system resolves the intent only
        // by its action, data and package. Returning true lets callers cancel the WebView load.
        intent.setSelector(null);
        // generate Activity
        context.startActivity(intent);
        return true;
    }

    // google play store 로 연결
    private boolean goAppStore(Intent intent, Context context) {
        // Without a package, the intent's own data URI is opened with ACTION_VIEW. With a package,
        // the store app's details page is tried first and the web store page is the fallback.
        // Other errors show an alert. The method returns true in every case.
        try {
            String pkgName = intent.getPackage();
            if (pkgName == null) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()));
                return true;
            }
            // 플레이스토어 어플리케이션에서 열기 위한 시도,
            // 해당 클래스를 찾을 수 없는 경우(에뮬레이터 등) 브라우저로 띄운다.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
            } catch (ActivityNotFoundException e) {
                Log.d("kac", "goAppStore ActivityNotFoundException :: " + e.getMessage());
                // 브라우저로 연결
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
            }
        } catch (Exception e) {
            new AlertDialog.Builder(context)
                    .setMessage("해당 앱을 찾을 수 없습니다. 설치 후 재요청 부탁드립니다.")
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).create().show();
            Log.d("kac", "goAppStore err :: " + e.getMessage());
        }
        return true;
    }

    // 권한 요청 결과 처리
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Turns the system's permission answer into fn_app_reqPermissionCallback(gbn,
        // 'true'|'false') for the page and counts denials per permission under "BLOCK_PERMIT_"
        // plus the permission name.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("kac", "permissionResult :: " + requestCode);
        Log.d("kac", "permissions length :: " + permissions.length);
        if (permissions.length > 0 && grantResults.length > 0) {
            Log.d("kac", "permissions :: " + permissions[0]);
            Log.d("kac", "grantResults :: " + grantResults[0]);
        }
        // If the request was cancelled and grantResults is empty, the page gets '' and 'false'.
        String retChk = "false";
        String retGbn = "";
        if (grantResults.length > 0) {
            // The loop bound is 1, so only the first permission in the request is examined and
            // reported.
            for (int i = 0; i < 1; i++) {
                // PERMISSION_GRANTED : 0, PERMISSION_DENIED : -1
                // 권한 동의
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    retChk = "true";
                    // A grant resets the denial counter to "0", so the settings prompt appears
                    // only after new denials in a row.
                    PreferencesUtil.saveData(myApp, "BLOCK_PERMIT_" + permissions[0], "0");
                }else{
                    // 권한 거부
                    // 권한 거부 이력 체크, 2회 이상이면 권한 설정 페이지에서 동의 안내
                    int blockCount = 0;
                    // A missing or non-numeric counter counts as 0.
                    String blcCount = PreferencesUtil.getData(myApp, "BLOCK_PERMIT_" + permissions[0]);
                    blcCount = (blcCount == null) ? "0" : blcCount;
                    try {
                        blockCount = Integer.parseInt(blcCount);
                    } catch (Exception e) {
                        blockCount = 0;
                    }
                    // 권한 동의 2회 거절 이후 - 권한 설정으로 요청
                    if(1 < blockCount){
                        // The settings dialog appears once the counter exceeds 1. Trace: the first
                        // denial moves the counter from 0 to 1, the second from 1 to 2, and the
                        // third and later show this dialog with the counter left at 2.
                        new AlertDialog.Builder(myApp).setTitle("권한 필요").setMessage("이 기능을 사용하려면 권한이 필요합니다. 설정에서 권한을 허용해주세요.")
                                .setPositiveButton("설정으로 이동", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 디바이스 설정화면으로 이동
                                        openAppSettings();
                                    }
                                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // 거부 횟수 증가 후 저장
                        blockCount ++;
                        PreferencesUtil.saveData(myApp, "BLOCK_PERMIT_" + permissions[0], String.valueOf(blockCount));
                    }
                }

                // Location, notification and camera permissions map to short labels for the page.
                // Any other permission, such as the storage permission requested for downloads, is
                // sent under its full name.
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                    retGbn = "location";
                } else if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                    retGbn = "notification";
                } else if (Manifest.permission.CAMERA.equals(permissions[i])) {
                    retGbn = "camera";
                } else {
                    retGbn = permissions[i];
                }
            }
        }
        String finalRetGbn = retGbn;
        String finalRetChk = retChk;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback is posted to the UI thread because evaluateJavascript must run on
                // the WebView's thread.
                webView.evaluateJavascript("javascript:fn_app_reqPermissionCallback('" + finalRetGbn + "', '" + finalRetChk + "')", null);
            }
        });
    }

    // 구글 로그인 callback 리스너
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Registered in a field initializer, so it exists before the activity reaches
                // STARTED, as registerForActivityResult requires. The launcher is used by
                // callSnsLogin("google").
                Log.d("googleLogin", String.valueOf(result.describeContents()));
                // Only RESULT_OK is passed to googleLoginUtil, which reports to the page through
                // webView. Any other result is only logged, and the page gets no callback from
                // here.
                if (result.getResultCode() == RESULT_OK) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                    googleLoginUtil.handleSignInResult(task, myApp, webView);
                } else {
                    // 로그인 실패 처리
                    Log.w("googleLogin", "Sign in unsuccessful: " + result.getResultCode());
                    Log.w("googleLogin", String.valueOf(result.getData()));
                }
            }
    );

    // 설정화면 이동
    private void openAppSettings() {
        // Opens this app's system details screen, where the user can turn on permissions denied
        // before. The package URI picks this app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Does nothing when no app handles ACTION_IMAGE_CAPTURE or the file cannot be created.
     * Exceptions, including FileProvider rejecting a path outside its configured directories, are
     * logged without telling the page.
     */
    private void dispatchTakePictureIntent() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create a file object to store the image
                File photoFile = createImageFile();
                // Continue only if the file is successfully created
                if (photoFile != null) {
                    // The authority must match the FileProvider declared for this package. The
                    // content URI lets the camera app write the file without file-path access.
                    photoUri = FileProvider.getUriForFile(this,
                            getPackageName() + ".provider",
                            photoFile);

                    // Launch the camera using the modern Activity Result API
                    takePictureLauncher.launch(photoUri);
                }
            }
        } catch (Exception ex) {
            Log.d("kac", "camera error :: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Creates an empty temp file named "JPEG_" plus a yyyyMMdd_HHmmss stamp, "_", a random part
     * and ".jpg" in the app-specific Pictures folder. It returns null if creation throws.
     */
    public File createImageFile() {
        File image = null;
        try {
            // 파일 이름 생성
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // createTempFile adds random characters after the prefix, so two captures in the same
            // second still get different files.
            String imageFileName = "JPEG_" + timeStamp + "_";

            // 앱 전용 외부 저장소의 사진 디렉터리
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            // 빈 파일 생성
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            // 카메라 앱에 URI 권한 부여
            grantUriPermission("com.android.camera", photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        } catch (Exception ex) {
            Log.d("kac", "createImageFile error : " + ex.getMessage());
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Decodes the image and re-encodes it as full-quality JPEG, then as Base64 without line
     * breaks. It returns null when decoding fails or the stream cannot be opened.
     */
    private String convertImageToBase64(Uri path) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(path);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            if (bitmap == null) {
                Log.e("kac", "Failed to decode bitmap.");
                return null;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 100 keeps full detail but gives large output, unlike the resized pipeline
            // below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();

            return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e("kac", "Error converting image to Base64", e);
            return null;
        }
    }

    /**
     * Steps: decode, rotate by the EXIF tag, center-crop to 20:21, scale to 200×210, write to a
     * cache file, recompress at quality 80, read back, and Base64-encode. Any exception returns
     * null.
     */
    public String convertAndCompressImageToBase64(Uri path) {
        try {
            // 비트맵 디코딩
            Bitmap original = MediaStore.Images.Media.getBitmap(this.getContentResolver(), path);
            // A failed decode returns null before any stream or file work is done.
            if (original == null) {
                Log.d("kac", "Bitmap is null, failed to load image from URI.");
                return null;
            }

            // Exif를 확인하고 회전
            InputStream input = getContentResolver().openInputStream(path);
            // EXIF is read from a second stream, because the decoded bitmap does not keep the
            // orientation tag.
            ExifInterface exif = new ExifInterface(input);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            input.close();
            // Only the three rotation tags give a non-zero angle. Mirrored orientations are left
            // as decoded.
            int exifDegree = exifToDegrees(exifOrientation);

            if (exifDegree != 0) {  // 회전이 필요한 경우
                Matrix matrix = new Matrix();
                matrix.postRotate(exifDegree);
                // With filter true the rotated copy is smoothed. Width and height swap for 90 and
                // 270 degrees, so the crop below uses the upright size.
                original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            }

            // 이미지 크롭 작업
            int width = original.getWidth();
            // Worked example: a 4000×3000 upright image has ratio 1.33, more than 20/21 ≈ 0.952,
            // so height stays 3000 and width becomes (int)(3000 × 0.952) = 2857. The crop starts
            // at x = (4000 − 2857) / 2 = 571, y = 0.
            int height = original.getHeight();

            // 원하는 비율 (20:21)
            float targetRatio = 20f / 21f;

            // 크롭 영역 설정
            int newWidth, newHeight;
            // Wider than 20:21 trims the sides, and anything else trims top and bottom, so the
            // crop always fits inside the bitmap.
            if ((float) width / height > targetRatio) {
                // 가로가 너무 넓은 경우, 가로를 자름
                newHeight = height;
                newWidth = (int) (height * targetRatio);
            } else {
                // 세로가 너무 긴 경우, 세로를 자름
                newWidth = width;
                // Width / ratio is the same as width × 21 / 20. For a tall 1000×2000 image this
                // gives (int) of about 1050, centred at y of about 475.
                newHeight = (int) (width / targetRatio);
            }

            // 크롭할 시작 위치 계산
            int x = (width - newWidth) / 2;
            // Integer division centres the crop. An odd leftover puts the extra pixel on the far
            // side.
            int y = (height - newHeight) / 2;

            // 비트맵 크롭
            Bitmap cropped = Bitmap.createBitmap(original, x, y, newWidth, newHeight);
            // 압축 라이브러리는 1/2 단위로만 줄이므로 최대 크기(200x210)에 먼저 맞춤
            if (newWidth > 200) cropped = Bitmap.createScaledBitmap(cropped, 200, 210, true);

            // The cropped bitmap is written to a file first because the compressor works on files,
            // not bitmaps.
            File file = saveBitmapToFile(cropped);

            // 이미지 압축 라이브러리 사용하여 압축
            Compressor compressor = new Compressor(this) // 컨텍스트 넘기기
                    .setMaxWidth(200)       // 최대 너비 설정
                    .setMaxHeight(210)      // 최대 높이 설정
                    .setQuality(80)         // 이미지 품질 설정
                    .setCompressFormat(Bitmap.CompressFormat.JPEG);

            // Quality 80 JPEG at most 200×210. The output is read back into memory as bytes.
            File compressedImageFile = compressor.compressToFile(file);

            // 파일을 바이트 배열로 읽어오기
            byte[] imageBytes = readFileToBytes(compressedImageFile);

            // Base64 인코딩
            return Base64.encodeToString(imageBytes, Base64.NO_WRAP);

        } catch (Exception e) {
            // Any failure in the pipeline, such as a decode, EXIF, file or compressor error,
            // becomes null for the caller.
            e.printStackTrace();
            Log.d("kac", "Error in converting and compressing image to base64: " + e.getMessage());
            return null;
        }
    }

    // Bitmap을 임시 파일로 저장하는 메서드
    private File saveBitmapToFile(Bitmap bitmap) throws IOException {
        // 임시 파일 생성
        File file = File.createTempFile("temp_image_" + System.currentTimeMillis(), ".jpg", getCacheDir());

        // Bitmap을 파일로 저장
        FileOutputStream fos = new FileOutputStream(file);
        // Saved at quality 100 so that only the later compressor step lowers quality. The temp
        // name includes the current milliseconds, and the file is created in the cache directory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);  // Bitmap을 JPEG 파일로 압축
        fos.flush();
        fos.close();

        return file; // 파일 객체 반환
    }

    /**
     * Reads the whole file into memory in 1 KB chunks. The finally block closes the input even
     * when a read throws.
     */
    private byte[] readFileToBytes(File file) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length;

            while ((length = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }

        // The byte array is as long as the file, so a few tens of kilobytes for a 200×210 JPEG.
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Converts the EXIF orientation tag to a clockwise angle for Matrix.postRotate.
     */
    private int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        // Normal, undefined and mirrored orientations all give 0, so the caller skips rotation for
        // them.
        return 0;
    }
}
