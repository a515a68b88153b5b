/*
 * Turns a completed Google sign-in task into a navigation of the given WebView to a server
 * callback, with the account's ID token Base64-encoded as a query parameter. The load is posted to
 * the main looper because WebView calls belong on the UI thread. A failed sign-in is only logged
 * and leaves the WebView untouched. signOut only logs its outcome.
 */
package kr.co.zenrevio.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GoogleLoginUtil {

    final String TAG = "GoogleLogin";
    final String callbackUrl = "https://www.smart-terminal.example/frSnsLoginCon/googleLogin.do";

    public void handleSignInResult(Task<GoogleSignInAccount> completedTask, Context context, WebView webView) {
        try {
            // getResult(ApiException.class) rethrows a failed sign-in as ApiException, so control
            // jumps to the catch below before any WebView work is queued.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully
            final String idToken = account.getIdToken();
            final String email = account.getEmail();
            final String familyName = account.getFamilyName();
            final String givenName = account.getGivenName();
            final String displayName = account.getDisplayName();
            final String userId = account.getId();

            final Handler handle = new Handler(Looper.getMainLooper());
            handle.post(() -> {
                // 웹뷰 컨트롤
                try {
                    // URL_SAFE swaps + and / for - and _, and NO_WRAP drops line breaks, so the
                    // token can sit in the query string. A null ID token makes getBytes throw,
                    // which is caught here and logged.
                    webView.loadUrl(callbackUrl + "?idToken=" + Base64.encodeToString(idToken.getBytes("UTF-8"), Base64.URL_SAFE|Base64.NO_WRAP));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            });

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    public void signOut(GoogleSignInClient googleSignInClient) {
        // The listeners are added inside onComplete, when the task has already finished. The
        // success listener fires only on success and the failure listener only on failure, so a
        // cancelled sign-out logs nothing.
        googleSignInClient.signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        task.addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                Log.d("googleLogin", "google logout success");
                            }
                        });

                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.d("googleLogin", "google logout fail");
                            }
                        });
                    }
                });
    }
}
