/*
 * Retrofit interface for GET calls. Two methods send to a full destination address supplied
 * through @Url. The third reads connection configuration from a fixed path on the base URL.
 */
package ru.alleno.mdm.httpProxy;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface IMdmHttpProxy {
    @GET
    Call<String> proxyGETString(@Url String destinationURL);

    @GET
    Call<JsonObject> proxyGETJson(@Url String destinationURL);

    @GET("/api/AplusExchange/GetConfigConnections?version=v2")
    Call<String> getConfigConnections();
}
