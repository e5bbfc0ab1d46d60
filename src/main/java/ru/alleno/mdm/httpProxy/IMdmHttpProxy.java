package ru.alleno.mdm.httpProxy;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IMdmHttpProxy {
    @GET("/{destinationURL}")
    Call<String> proxyGETString(@Path("destinationURL") String destinationURL);

    @GET("/{destinationURL}")
    Call<JsonObject> proxyGETJson(@Path("destinationURL") String destinationURL);

    @GET("/api/AplusExchange/GetConfigConnections?version=v2")
    Call<String> getConfigConnections();
}
