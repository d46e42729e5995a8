package com.pelnotra.android.app;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The update server's one request: the JSON that StartActivity reads.
 */
public interface MintonApi {

    @GET("app.json")
    Call<ResponseBody> getJson();
}
