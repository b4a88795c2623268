/*
 * React Native module registered under "UserDataManager". One method runs
 * OnlineQuestionResponseCallable on a thread pool and resolves the promise with the callable's
 * string. The other stores the "enable_question_updates" flag that SyncAdapter.onPerformSync
 * checks before syncing. Failures are sent to ErrorHandler and passed to JavaScript as a resolved
 * error string, never as a rejection.
 */
package com.brarefen.userdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.MainApplication;
import com.brarefen.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UserDataModule extends ReactContextBaseJavaModule {
    ReactApplicationContext reactContext;
    static final int THREAD_COUNT = 5;

    public UserDataModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "UserDataManager";
    }

    @ReactMethod
    public void getOnlineQuestionResponse(String params, Promise promise){
        // A new pool is built per call and shut down right after submit, so the single task still
        // finishes and the threads then exit.
        ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT);
        Future<String> futureObject = executorService.submit(new OnlineQuestionResponseCallable());
        executorService.shutdown();
        try {
            // get() blocks the calling thread until the download finishes.
            promise.resolve(futureObject.get());
        }catch(Exception e){
            ErrorHandler.sendError(e);
            promise.resolve(e.toString());
        }

    }

    @ReactMethod
    public void updateQuestionUpdatesPreference(boolean enableQuestionUpdates, Promise promise){
        try {
            Context context = MainApplication.getAppContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("enable_question_updates", enableQuestionUpdates);
            // commit writes synchronously, so a sync started right after this call sees the new
            // value.
            editor.commit();

            promise.resolve(true);
        }catch(Exception e){
            ErrorHandler.sendError(e);
            promise.resolve(e.toString());
        }
    }
}
