package com.brarefen.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.MainApplication;
import com.brarefen.R;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Api {

    /**
     * One client is shared by all requests so connections are pooled. Reads get 60 s, connect and
     * write 30 s.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /*****************************************************************************************************************************
     * FUNCTION getQueryUrl() - Parameters 1. path (url) 2. HashMap of key,value representing url params
     * Returns formatted url string
     *****************************************************************************************************************************/
    static String getQueryUrl(String path, HashMap<String, String> queryparams) {
        Context context = MainApplication.getAppContext();
        Resources resources = context.getResources();
        final String BASE_URL = resources.getString(R.string.base_url);
        HttpUrl.Builder httpBuilder = HttpUrl.parse(BASE_URL + path).newBuilder();
        if (queryparams != null) {
            for (String key : queryparams.keySet()) {
                // Values are percent-encoded. Parameter order follows HashMap iteration, not
                // insertion order.
                httpBuilder.addQueryParameter(key, queryparams.get(key));
            }
        }
        return httpBuilder.build().toString();
    }

    /*****************************************************************************************************************************
     * FUNCTION buildHeaders() - Creates headers for every request
     * Takes the argument headers related to particular request
     * Returns new Headers
     *****************************************************************************************************************************/
    static Headers buildHeaders(HashMap<String, String> optionalHeaders) {
        Context context = MainApplication.getAppContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String appVersionCode = Integer.toString(106);
        String token = sharedPref.getString("token", null);
        Headers.Builder builder = new Headers.Builder();
        if (optionalHeaders != null) {
            for (String key : optionalHeaders.keySet()) {
                // OkHttp rejects null header names or values. Caller headers go in first and add()
                // never replaces, so a caller-supplied Authorization would be sent twice.
                builder.add(key, optionalHeaders.get(key));
            }
        }
        // When no token is stored, the value sent is the literal "Bearer null".
        builder.add("Authorization", "Bearer " + token);
        builder.add("appVersionCode", appVersionCode);
        return builder.build();

    }

    /*****************************************************************************************************************************
     * FUNCTION getNetworkRequest() - Parameters in order
     * 1. Path of Endpoint (Url)
     * 2. Query Parameters -- HashMap with Key and Value
     * 3. Optional Headers -- HashMap with Key and Value
     *
     * Builds header and queryUrl to produce GET request and  returns instance of Response
     *****************************************************************************************************************************/
    public static Response getNetworkRequest(String path, HashMap<String, String> queryParams, HashMap<String, String> optionalHeaders) throws Exception {
        Headers headers = buildHeaders(optionalHeaders);
        String queryUrl = getQueryUrl(path, queryParams);
        Request request = new Request.Builder()
                .url(queryUrl)
                .headers(headers)
                .build();
        // Blocking call: Android forbids it on the main thread. The caller owns the Response and
        // must close it. Non-2xx statuses are returned, not thrown.
        return      client.newCall(request).execute();

    }

    /*****************************************************************************************************************************
     * FUNCTION postNetworkRequest() - Parameters in order
     * 1. Path of Endpoint (Url)
     * 2. Body of POST request - requires string in JSON
     * 3. Optional Headers -- HashMap with Key and Value
     * Builds header and queryUrl to produce POST request and  returns boolean based on success or failure
     *****************************************************************************************************************************/
    public static Boolean postNetworkRequest(String path, String body, HashMap<String, String> optionalHeaders) throws Exception {

        ErrorHandler.logInfo("Inside postNetworkRequest");
        Headers header = buildHeaders(optionalHeaders);
        String queryUrl = getQueryUrl(path, null);
        RequestBody requestBody = RequestBody.create(body, MediaType.parse("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .url(queryUrl)
                .headers(header)
                .post(requestBody)
                .build();


        ErrorHandler.logInfo("Event: Before Post API call");
        Response response = client.newCall(request).execute();

        // HTTP error statuses map to false, while connection failures and timeouts still throw.
        if (!response.isSuccessful()){
            /*
            The request was deemed unsuccessful by the server either because the
            client requested was erroneous or the server encountered an error.
            */
            ErrorHandler.logError(response.toString());
            response.close();
            ErrorHandler.logError("Exiting postNetworkRequest due to failure"+response.toString());
            return false;
        }

        // The body can be read only once. Non-JSON content throws JSONException.
        JSONObject jresponse = new JSONObject(response.body().string());

        ErrorHandler.logInfo("Event: API Successfull" + jresponse.toString());

        response.close();
        // Throws if "success" is absent or not boolean-like, so a 2xx reply without it is not
        // treated as false.
        return jresponse.getBoolean("success");


    }


}
