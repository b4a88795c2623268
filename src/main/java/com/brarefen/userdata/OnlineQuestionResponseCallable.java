/*
 * Downloads the user's online question responses in pages and writes each page into the local
 * database. The loop sends an "offset" that rises by one per page (0, 1, 2, ...) until the server
 * reports "is_last_batch". It returns "resolve" on success. It returns a text description of the
 * first unsuccessful response or exception instead of throwing.
 */
package com.brarefen.userdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.brarefen.MainApplication;
import com.brarefen.R;
import com.brarefen.SQLite.SQLitePluginHelper;
import com.brarefen.downloads.DownloadsHelper;
import com.brarefen.downloads.OnlineQuestionResponse;
import com.brarefen.helper.Api;

import java.util.HashMap;
import java.util.concurrent.Callable;

import okhttp3.Response;

import org.json.JSONObject;

class OnlineQuestionResponseCallable implements Callable<String>{

    public OnlineQuestionResponseCallable() {
    }

    @Override
    public String call() {
        Context context = MainApplication.getAppContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String dbName = sharedPreferences.getString("dbName",null);
        final SQLiteDatabase db = SQLitePluginHelper.getInstance(context).getDatabase(dbName+".db");
        int i = 0;
        boolean is_last_batch = false;
        while(!is_last_batch){
            try {
                HashMap<String,String> param = new HashMap<String, String>();
                param.put("offset", Integer.toString(i));
                Response response = Api.getNetworkRequest("/online_tests/download_online_question_responses_v2", param, null);
                if (response.isSuccessful()) {
                    String jsonString = response.body().string();
                    Gson gson = new Gson();
                    JSONObject jresponse = new JSONObject(jsonString);
                    // The flag is read before the array is parsed; if parsing then fails, the
                    // catch below ends the loop.
                    is_last_batch = jresponse.getBoolean("is_last_batch");
                    OnlineQuestionResponse[] onlineQuestionResponses = gson.fromJson(jresponse.getJSONArray("online_question_responses").toString(), OnlineQuestionResponse[].class);
                    // Each page is stored as it arrives, so earlier pages remain in the database
                    // if a later request fails.
                    DownloadsHelper.insertArrayIntoOnlineQuestionResponse(onlineQuestionResponses, db);
                    response.close();
                    i++;
                }else{
                    response.close();
                    // An unsuccessful HTTP status ends the download, returning the network
                    // response's description.
                    return response.networkResponse().toString();
                }
            }catch(Exception e) {
                return e.toString();
            }
        }

        return "resolve";
    }
}
