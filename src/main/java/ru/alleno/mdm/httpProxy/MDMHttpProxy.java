/*
 * Runs a proxied HTTP request described by a JSON object and returns the result as a JSON string.
 * httpProxyTask runs httpProxyRequest on a background AsyncCall and passes the resulting string to
 * the callback on post-execute. httpProxyRequest turns the JSON into a ProxyHttpRequest, builds a
 * path and query, and issues a GET through the Retrofit client. It then serializes the status,
 * headers and body. POST, PUT and IO failures come back instead as a clientException object
 * holding an error code. The Retrofit client is built on first use and cached in a field.
 */
package ru.alleno.mdm.httpProxy;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.alleno.apnetworking.HttpClientException;
import ru.alleno.apnetworking.NetworkHTTPClient;
import ru.alleno.mdm.utils.AsyncCall;

public class MDMHttpProxy {
    Context context;
    private static final String TAG = "MDMHttpProxy";
    private static final String PROXY_SERVICE_URL = "http://cp.proxy-service.example";
    IMdmHttpProxy _client;

    public MDMHttpProxy(Context context) {
        this.context = context;
    }

    /**
     * jObject is the only execute argument, so doInBackground reads it at index 0; the callback
     * gets whatever string httpProxyRequest returns.
     */
    public void httpProxyTask(JsonObject jObject, final MyCallable<String, Void> onResponseReceived) {
        AsyncCall asyncCall = new AsyncCall(new AsyncCall.DoInBackgroundOperation() {
            @Override
            public Object doInBackground(Object[] objects) {
                return httpProxyRequest((JsonObject) objects[0]);
            }
        }, new AsyncCall.OnPostExecuteOperation() {
            @Override
            public void onPostExecute(Object object) {
                onResponseReceived.onResultReceived((String) object);
            }
        });
        asyncCall.execute(jObject);
    }

    /**
     * Methods other than GET, POST and PUT match no branch and return the empty string rather than
     * a JSON object; for example, "DELETE" yields "".
     */
    private String httpProxyRequest(JsonObject jsonRequest) {
        String res = "";

        ProxyHttpRequest proxyHttpRequest = new ProxyHttpRequest(jsonRequest);

        if (proxyHttpRequest.getMethod().equals("GET")) {
            Response<String> responseCopy;
            String destinationURL = buildRequest(proxyHttpRequest);
            try {
                // The whole address is a path and query on the proxy service's own host.
                responseCopy = getMDMProxyClient().proxyGETString(PROXY_SERVICE_URL + "/" + destinationURL).execute();
            } catch (IOException e) {
                // A network failure returns {"clientException": <IO code>} instead of a status,
                // headers and body object.
                return clientException2Json(HttpClientException.HttpClientError.IO.getErrorCode());
            }
            res = httpString2Json(responseCopy);
        } else if (proxyHttpRequest.getMethod().equals("POST")) {
            return clientException2Json(HttpClientException.HttpClientError.OtherError.getErrorCode());
        } else if (proxyHttpRequest.getMethod().equals("PUT")) {
            return clientException2Json(HttpClientException.HttpClientError.OtherError.getErrorCode());
        }

        return res;
    }

    /**
     * Builds {"status", "headers", "body"}; each header name maps to an array of all its values,
     * so a repeated header keeps every value. For example, a 404 whose errorBody reads "not found"
     * gives {"status":404,"headers":{...},"body":"not found"}.
     */
    private String httpString2Json(Response<String> response) {
        JsonObject jResponse = new JsonObject();
        int code = response.code();
        jResponse.addProperty("status", code);

        String body = response.body();
        // An error status has no body(); its text is in errorBody().
        if (!response.isSuccessful() && response.errorBody() != null) {
            try {
                body = response.errorBody().string();
            } catch (IOException e) {
                // If reading errorBody fails, body keeps the value of body(), which Retrofit
                // leaves null for an error status, and nullSafety later turns it into "".
                Log.e(TAG, "MdmHttpProxy error body: " + e.getMessage());
            }
        }
        Map<String, List<String>> httpHeaders = response.headers().toMultimap();
        JsonObject jHttpHeaders = new JsonObject();
        for (Map.Entry<String, List<String>> header : httpHeaders.entrySet()) {
            List<String> value = header.getValue();
            JsonArray jValue = new JsonArray();
            for (String v : value)
                jValue.add(nullSafety(v));
            jHttpHeaders.add(nullSafety(header.getKey()), jValue);
        }
        jResponse.add("headers", jHttpHeaders);

        jResponse.addProperty("body", nullSafety(body));
        String jid = jResponse.toString();
        if (jid == null) jid = "{}";

        return jid;
    }

    private String clientException2Json(int code) {
        JsonObject jResponse = new JsonObject();
        jResponse.addProperty("clientException", code);
        String jid = jResponse.toString();
        if (jid == null) jid = "{}";
        else Log.i(TAG, "MdmHttpProxy response -->  : " + jid);

        return jid;
    }

    private String nullSafety(String parameter) {
        return parameter == null ? "" : parameter;
    }

    /**
     * An address that already contains '?' is used as given and the queryParams map is ignored;
     * otherwise the encoded parameters are appended, e.g. "api/items" with {id: 5} becomes
     * "api/items?id=5".
     */
    private String buildRequest(ProxyHttpRequest proxyHttpRequest) {
        String pathAndQuery;
        if (proxyHttpRequest.getAddress().contains("?")) {
            pathAndQuery = proxyHttpRequest.getAddress();
        } else {
            String queryParams = appendQueryParams(proxyHttpRequest);
            pathAndQuery = proxyHttpRequest.getAddress() + queryParams;
        }
        return pathAndQuery;
    }

    /**
     * The first pair gets '?' and later pairs '&', with keys and values URI-encoded; an empty map
     * gives "". Pair order follows HashMap iteration, which is unspecified.
     */
    private String appendQueryParams(ProxyHttpRequest proxyHttpRequest) {
        StringBuilder pathAndQuery = new StringBuilder();

        HashMap<String, String> queryParams = proxyHttpRequest.getQueryParams();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            if (pathAndQuery.length() == 0) {
                pathAndQuery.append("?");
            } else {
                pathAndQuery.append("&");
            }
            pathAndQuery.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
        }

        return pathAndQuery.toString();
    }

    /**
     * The scalars converter is added before Gson, so Call<String> responses are read as raw text
     * while Call<JsonObject> goes to Gson.
     */
    public IMdmHttpProxy getMDMProxyClient() {
        if (_client == null) {
            _client = new Retrofit.Builder().client(new NetworkHTTPClient().get(context)).baseUrl(PROXY_SERVICE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(IMdmHttpProxy.class);
        }
        return _client;
    }

}
