/*
 * Retrofit interface that POSTs a JSON object as the body to an unescaped path and returns the
 * raw, unparsed response.
 */
package ru.alleno.mdm.updater;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IAutoupdater {
    @POST("/{destinationURL}")
    Call<ResponseBody> getServerResponse(@Path(value = "destinationURL", encoded = true) String destinationURL, @Body JsonObject updateInfo);

}
