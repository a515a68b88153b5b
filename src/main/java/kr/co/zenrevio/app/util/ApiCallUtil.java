/*
 * Posts a device's FCM token to the site server as a form and only logs the outcome, with no retry
 * and no result handed back to the caller.
 */
package kr.co.zenrevio.app.util;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 사이트 서버 API 호출. 서버 주소는 시스템 속성 kac.siteUrl 로 바꿀 수 있다 (기본값은 실제 사이트).
 */
public class ApiCallUtil {

    interface SiteService {
        @FormUrlEncoded
        @POST("frAppCon/saveFcmToken.do")
        Call<String> saveFcmToken(@Field("deviceId") String deviceId, @Field("fcmToken") String fcmToken);
    }

    // FCM 토큰을 기기 ID 와 함께 서버로 전송 (백그라운드)
    public void sendFcmTokenToServer(String deviceId, String fcmToken) {
        // The property is read on each call, so it can change between calls; the trailing slash is
        // required by Retrofit and lets the relative endpoint path resolve under it.
        SiteService service = new Retrofit.Builder()
                .baseUrl(System.getProperty("kac.siteUrl", "https://www.smart-terminal.example") + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(SiteService.class);

        service.saveFcmToken(deviceId, fcmToken).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Called for any HTTP status; body() is null when the status is not a success.
                Log.d("kac", "fcmToken send :: " + response.code() + " " + response.body());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("kac", "fcmToken send fail :: " + t);
            }
        });
    }
}
