/*
 * Stand-in for Play services' token service, which Robolectric lacks (getToken() would fail with
 * MISSING_INSTANCEID_SERVICE): a Robolectric shadow of FirebaseMessaging.getToken() that issues a
 * token made once for this install and kept in the app's data, as the service would.
 * Enabled for the app's runs in robolectric.properties; firebase-messaging itself stays real.
 */
package kr.co.zenrevio.app.stubs;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {

    @Implementation
    protected Task<String> getToken() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("stub_fcm_token", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
