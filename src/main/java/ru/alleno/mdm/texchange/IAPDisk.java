/*
 * Declares the Retrofit calls to the exchange server. They fetch upload and download URLs,
 * download a file, post upload chunks, report completion in each direction, query usage by config
 * name and send a file name. Each method returns a Call for the caller to execute; APDiskSender
 * executes sendFilePartToAPDisk synchronously, once per chunk.
 */
package ru.alleno.mdm.texchange;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Retrofit endpoints for the exchange server. destinationURL and the query maps are sent as they
 * are already encoded, so slashes in a path keep separating its segments.
 */
public interface IAPDisk {

    @GET("/{destinationURL}")
    Call<String> getSenderURL(
            @Path(value = "destinationURL", encoded = true) String destinationURL,
            @Header("Content-Type") String contentType,
            @Header("Connection-Type") String connectionType);

    @GET("/{destinationURL}")
    Call<String> getGetterURL(
            @Path(value = "destinationURL", encoded = true) String destinationURL);

    /**
     * The fixed headers ask the server for an MD5 checksum, which APDiskGetter reads back from the
     * response's Dup-Content-Checksum header.
     */
    @Headers({ "Dup-Content-Checksum: md5", "Dup-Version: 1.0"})
    @GET("/{destinationURL}")
    Call<ResponseBody> getFileFromAPDisk(
            @Path(value = "destinationURL", encoded = true) String destinationURL,
            @QueryMap(encoded = true) Map<String, String> queryMap);

    @POST("/{destinationURL}")
    Call<Void> getSenderCompletion(
            @Path(value = "destinationURL", encoded = true) String destinationURL,
            @Body JsonObject jsonObject);

    @POST("/{destinationURL}")
    Call<Void> getGetterCompletion(
            @Path(value = "destinationURL", encoded = true) String destinationURL,
            @Body JsonObject jsonObject);

    @GET("/{destinationURL}")
    Call<JsonObject> getTExchangeUsing(
            @Path(value = "destinationURL", encoded = true) String destinationURL,
            @Query("configName") String configName);

    /**
     * One chunk per call. Content-Length is the chunk's byte count, Dup-Content-Checksum the
     * whole-file MD5 and Chunk-Content-Checksum the MD5 of this chunk.
     */
    @POST("/{destinationURL}")
    Call<ResponseBody> sendFilePartToAPDisk(
            @Path(value = "destinationURL", encoded = true) String destinationURL,
            @QueryMap(encoded = true) Map<String, String> queryMap,
            @Header("Content-Disposition") String contentDisposition,
            @Header("Content-Range") String contentRange,
            @Header("Content-Length") long contentLength,
            @Header("Dup-Content-Checksum") String dupContentChecksum,
            @Header("Chunk-Content-Checksum") String chunkContentChecksum,
            @Body RequestBody requestBody);

    @GET("/{destinationURL}")
    Call<Void> sendFileName(
            @Path(value = "destinationURL", encoded = true) String destinationURL,
            @Query("fileName") String fileName);
}
