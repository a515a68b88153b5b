/*
 * Declares a single Retrofit GET to a relay JSP that sends an Authorization header plus redirect,
 * device and join query parameters and returns the raw body as a String.
 */
package kr.co.zenrevio.app.QR.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface APIService {
    @GET("jsp/api/oneAccessRelay.jsp")
    Call<String> auth(@Header("Authorization") String authorization,
                      @Query("redirect_uri") String redirectUri,
                      @Query("device_id") String deviceId,
                      @Query("join_yn") String joinYn);
}
