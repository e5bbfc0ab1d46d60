/*
 * Builds configured OkHttp clients whose interceptor can sign each request body into an
 * Authorization header, forces fixed cache-control rules on requests and responses, and logs every
 * exchange with its duration. The authentication flag chosen at construction is read each time
 * get() builds a client and is captured by that client's interceptor.
 */
package ru.alleno.apnetworking;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

import ru.alleno.apnetworking.utils.Signer;

/**
 * Class for initializing Okhttp-type client
 */
public class NetworkHTTPClient {
    // Fields
    private final boolean _isAuthenticationRequired;

    // Constructors

    /**
     * Constructor for Okhttp-type client
     */
    public NetworkHTTPClient() {
        // The no-argument form turns request signing on.
        this(true);
    }

    public NetworkHTTPClient(boolean isAuthenticationRequired) {
        _isAuthenticationRequired = isAuthenticationRequired;
    }

    // Other methods
    /**
     * Returns Okhttp-type client with all basic parameters
     * @param context Application context
     * @return OkHttpClient
     */
    public OkHttpClient get(final Context context) {
        // Each call builds a new OkHttpClient with its own interceptor.
        return generateOkHttpClient(context, _isAuthenticationRequired).build();
    }

    /**
     * Returns cache control parameters of client
     * @return CacheControl
     */
    private static CacheControl getCacheControlParameters() {
        // Allows cached responses up to 10 minutes old that stay fresh for at least one more
        // minute, or up to 30 seconds past expiry. The same rules are applied to outgoing requests
        // and written into every response header.
        CacheControl.Builder forceCacheBuilder = new CacheControl.Builder();

        forceCacheBuilder.maxAge(
                10,
                TimeUnit.MINUTES
        );

        forceCacheBuilder.minFresh(
                1,
                TimeUnit.MINUTES
        );

        forceCacheBuilder.maxStale(
                30,
                TimeUnit.SECONDS
        );

        return forceCacheBuilder.build();
    }

    /**
     * Generates OkHttpClient builder with initialized basic parameters
     * @param context Application context
     * @param isAuthenticationRequired Boolean value, that describes following: "Is server
     *                                 connection needs to be authenticated or not?"
     * @return OkHttpClient.Builder
     */
    private OkHttpClient.Builder generateOkHttpClient(final Context context, final boolean isAuthenticationRequired) {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        // Client properties
        builder.connectTimeout(30, TimeUnit.SECONDS);
        // Long read and write limits leave room for large transfers, while connecting must succeed
        // within 30 seconds.
        builder.readTimeout(10, TimeUnit.MINUTES);
        builder.writeTimeout(10, TimeUnit.MINUTES);

        // Redirects are not followed, so 3xx replies reach the caller and are logged as failures.
        builder.followRedirects(false);

        // Adds interceptor to client
        builder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder ongoing = chain.request().newBuilder();

                // The body is copied into a buffer and read as UTF-8 so its bytes can be signed; a
                // request without a body is signed over an empty byte array.
                if (isAuthenticationRequired) {
                    try {
                        Request httpRequest = chain.request();
                        Buffer bodyDataBuffer = new Buffer();
                        String requestBody = null;

                        if (httpRequest != null) {
                            if (httpRequest.body() != null) {
                                httpRequest.body().writeTo(bodyDataBuffer);
                                requestBody = bodyDataBuffer.readUtf8();

                                bodyDataBuffer.flush();
                                bodyDataBuffer.clear();
                                bodyDataBuffer.close();
                            }
                        }

                        ongoing.addHeader(
                                "Authorization",
                                Signer.sign(context, requestBody != null ? requestBody.getBytes() : new byte[0])
                        );
                    } catch (Exception ex) {
                        // If reading or signing fails, the request still goes out, only without
                        // the Authorization header.
                        ex.printStackTrace();
                    }
                }

                // The URL goes out as Retrofit encoded it, so escaped delimiters in a path or
                // query value stay part of that value.
                ongoing.url(
                        chain.request().url()
                );

                ongoing.cacheControl(
                        getCacheControlParameters()
                );

                Request request = ongoing.build();
                long requestTime = SystemClock.elapsedRealtime();
                // The request's hash code pairs this line with its response line; the
                // Authorization header is removed from the logged copy only, not from the request
                // sent.
                Log.w("agentp2_network", String.format(Locale.US, "[ID: %d] ---> [%s] %s\n%s", request.hashCode(), request.method(), request.url().toString(), request.headers().newBuilder().removeAll("Authorization").build().toString()));

                Response response = chain.proceed(request);
                long responseTime = SystemClock.elapsedRealtime();
                if (response.isSuccessful()) {
                    // Duration is shown in seconds, so 1250 ms logs as 1.250 sec; 2xx replies log
                    // at info level, all others at error level.
                    Log.i("agentp2_network", String.format(Locale.US, "[ID: %d] <--- [%d] %s (%.3f sec)", request.hashCode(), response.code(), response.message(), (responseTime - requestTime) / 1000.0f));
                    Log.i("agentp2_simple_network", String.format(Locale.US, "[%s] [%d] %s (%.3f sec)", request.method(), response.code(), request.url().toString(), (responseTime - requestTime) / 1000.0f));
                } else {
                    Log.e("agentp2_network", String.format(Locale.US, "[ID: %d] <--- [%d] %s (%.3f sec)", request.hashCode(), response.code(), response.message(), (responseTime - requestTime) / 1000.0f));
                    Log.e("agentp2_simple_network", String.format(Locale.US, "[%s] [%d] %s (%.3f sec)", request.method(), response.code(), request.url().toString(), (responseTime - requestTime) / 1000.0f));
                }

                return response.newBuilder()
                        .header("Cache-Control", getCacheControlParameters().toString())
                        .removeHeader("Pragma").build();
            }
        });

        return builder;
    }
}
