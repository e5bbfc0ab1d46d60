/*
 * Retrofit endpoint set for the MDM server. Each method takes the whole path as an encoded path
 * value after a leading "/", so slashes pass through unescaped and the path replaces any path part
 * of the base URL. For example, "api/MDMPlatform/Enroll" is sent as /api/MDMPlatform/Enroll on the
 * base URL's host. Bodies and replies are converted by the converter the Retrofit instance is
 * built with.
 */
package ru.alleno.mdm.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.alleno.mdm.model.Device;
import ru.alleno.mdm.model.DeviceInformation;
import ru.alleno.mdm.model.EnrollModel;

public interface IMDMService {
    @Headers("Content-type: application/json; charset=utf-8")
    @POST("/{destinationURL}")
    Call<String> PostEnroll(@Path(value = "destinationURL", encoded = true) String destinationURL, @Body EnrollModel info);

    @Headers("Content-type: application/json; charset=utf-8")
    @PUT("/{destinationURL}")
    Call<String> PutDevice(@Path(value = "destinationURL", encoded = true) String destinationURL, @Body DeviceInformation info);

    @Headers("Content-type: application/json; charset=utf-8")
    @GET("/{destinationURL}")
    Call<JsonObject> GetPersonalAreaAddresses(@Path(value = "destinationURL", encoded = true) String destinationURL);

    @Headers("Content-type: application/json; charset=utf-8")
    @GET("/{destinationURL}")
    Call<Device> GetDevice(@Path(value = "destinationURL", encoded = true) String destinationURL, @Query("applicationConfigName") String applicationConfigName);

    /**
     * Sends no Content-type header, since a HEAD request has no body; the caller only checks that
     * the request completes.
     */
    @HEAD("/{destinationURL}")
    Call<Void> IsAvailable(@Path(value = "destinationURL", encoded = true) String destinationURL);
}
