/*
 * Retrofit interface for the licence check: a GET to an unescaped path, with the configuration
 * name sent as a query parameter.
 */
package ru.alleno.mdm.tracking.control;

import com.google.gson.JsonPrimitive;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IControl {
    @GET("/{destinationURL}")
    Call<JsonPrimitive> getControlUsing(@Path(value = "destinationURL", encoded = true) String destinationURL, @Query("configName") String configurationName);
}
