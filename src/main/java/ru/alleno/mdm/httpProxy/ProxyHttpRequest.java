/*
 * Parses a JSON object describing an HTTP request into strings and header and query maps. Each
 * string field that is missing reads as "", and each missing map comes back empty. Everything is
 * read in the constructor, and the getters only return what was parsed.
 */
package ru.alleno.mdm.httpProxy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * For example {"method":"GET","queryParams":{"a":1}} gives method "GET", host "", queryParams
 * {a="1"} and no headers.
 */
public class ProxyHttpRequest {
    private JsonObject json;
    private String method = "";
    private String host = "";
    private String port = "";
    private String address = "";
    private String contentType = "";
    private String content = "";
    /**
     * The initial values are replaced in the constructor, so they matter only as types.
     */
    private HashMap<String, String> queryParams = new HashMap<>();
    private HashMap<String, String> httpHeaders = new HashMap<>();

    public ProxyHttpRequest(JsonObject json) {
        this.json = json;
        method = getStringParameter("method");
        host = getStringParameter("host");
        port = getStringParameter("port");
        address = getStringParameter("address");
        contentType = getStringParameter("contentType");
        content = getStringParameter("content");
        queryParams = getHashMapParams("queryParams");
        httpHeaders = getHashMapParams("headers");
    }

    /**
     * Present but non-primitive values, such as a nested object, make Gson's getAsString throw,
     * and the exception ends the constructor.
     */
    private String getStringParameter(String parameterName) {
        String parameter = "";
        if (json.has(parameterName)) {
            parameter = json.get(parameterName).getAsString();
        }
        return parameter;
    }

    /**
     * The named value must be a JSON object, or getAsJsonObject throws; each member value becomes
     * text, so a number 1 becomes "1".
     */
    private HashMap<String, String> getHashMapParams(String parameterName) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (json.has(parameterName)) {
            JsonObject jsonQueryParams = json.get(parameterName).getAsJsonObject();
            for (Map.Entry<String, JsonElement> jsonObject : jsonQueryParams.entrySet()) {
                hashMap.put(jsonObject.getKey(), jsonObject.getValue().getAsString());
            }
        }
        return hashMap;
    }

    public String getMethod() {
        return method;
    }

    public String getHost() {
        return this.host;
    }

    public String getPort() {
        return this.port;
    }

    public String getAddress() {
        return this.address;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return this.content;
    }

    public HashMap<String, String> getQueryParams() {
        return queryParams;
    }

    /**
     * Returns the held map itself, so changes made by a caller show in later calls.
     */
    public HashMap<String, String> getHttpHeaders() {
        return httpHeaders;
    }
}
