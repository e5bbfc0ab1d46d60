package ru.alleno.apgps.networking;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Интерфейс Retrofit для работы с интернет-соединением
 */
public interface IGPSNetworking
{
    /**
	 * HEAD запрос для проверки наличия соединения с сервером
	 */
    @HEAD("/{destinationURL}")
    Call<Void> checkTrackingConnection(@Path(value = "destinationURL", encoded = true) String destinationURL);
    /**
     * GET запрос для получения настроек сервиса мониторинга 
     */
    @GET("/{destinationURL}")
    Call<JsonObject> getPreferences(@Path(value = "destinationURL", encoded = true) String destinationURL);
    /**
     * PUT запрос для передачи определенных фейковых приложений на сервер
     */
    @PUT("/{destinationURL}")
    Call<Void> sendFakeApp(@Path(value = "destinationURL", encoded = true) String destinationURL, @Query("APPNAME") String appName, @Body() String data);
    /**
     * POST запрос для передачи данных с GPS
     */
    @POST("/{destinationURL}")
    Call<Void> sendCoordinated(@Path(value = "destinationURL", encoded = true) String destinationURL, @Body() RequestBody data);

    /**
     * Posts a JSON position request and returns the server's JSON reply. As with the other calls,
     * the leading slash resolves the path against the host root of the base URL, and slashes
     * inside destinationURL keep separating its segments.
     */
    @POST("/{destinationURL}")
    Call<JsonObject> getPosition(@Path(value = "destinationURL", encoded = true) String destinationURL, @Body JsonObject positionRequest);
    /**
     * GET запрос для получения списка фейковых (подставных) приложений
     */
    @GET("/{destinationURL}")
    Call<String[]> getFakeAppList(@Path(value = "destinationURL", encoded = true) String destinationURL);
}
