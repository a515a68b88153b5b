/*
 * Wraps a Retrofit client in a lazily created, process-wide singleton and forwards auth requests
 * asynchronously to a listener. getInstance builds the client once, using double-checked locking
 * on a volatile field. The constructor reads the base URL from a system property, with a fallback,
 * and registers the scalars converter so that response bodies arrive as plain strings. auth
 * enqueues the call. A 2xx response goes to onCompleted with the body; a non-2xx code or a
 * transport failure is logged and goes to onFailed.
 */
package kr.co.zenrevio.app.QR.network;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitAPI {

    private static final String TAG = "RetrofitAPI";

    APIService service;
    /**
     * Being volatile lets a thread that passes the unlocked null check see a fully constructed
     * instance.
     */
    private static volatile RetrofitAPI single = null;

    public static RetrofitAPI getInstance() {
        if (single == null) {
            synchronized (RetrofitAPI.class) {
                if (single == null) {
                    single = new RetrofitAPI();
                }
            }
        }
        return single;
    }

    private RetrofitAPI() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("kac.qrRelayUrl", "http://qr.airport.example:9080"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        service = retrofit.create(APIService.class);
    }

    public void auth(String Authorization, String redirect_uri, String device_id, String join_yn, final OnCallbackListener callback) {
        Call<String> call = service.auth(Authorization, redirect_uri, device_id, join_yn);

        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                if (response.isSuccessful()) {
                    callback.onCompleted(response.body());
                } else {
                    Log.e(TAG, "onResponse Fail : " + response.code());
                    callback.onFailed();
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "onFailure :  " + t.toString());
                callback.onFailed();
            }
        });
    }

    public interface OnCallbackListener<T> {
        void onCompleted(T body);
        void onFailed();
    }
}
