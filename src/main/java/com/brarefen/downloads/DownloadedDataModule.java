/*
 * React Native module whose methods import downloaded content into SQLite databases. Chapter,
 * checkpoint, all-questions and test imports each run a DownloadedDataCallable or
 * DownloadedTestCallable on a fresh thread pool and then block on its Future, so the bridge call
 * waits until the import ends. The other methods call DownloadsHelper directly on the calling
 * thread. Several methods take the database name from the preferences that
 * DataBridgeModule.saveData writes under "dbName". None of the methods rejects a promise: a
 * failure resolves with false, a status string, an exception string or a stack trace.
 */
package com.brarefen.downloads;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.MainApplication;
import com.brarefen.R;
import com.brarefen.SQLite.SQLitePluginHelper;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadedDataModule extends ReactContextBaseJavaModule {

   /**
    * Each call builds its own pool of this size but submits only one task to it.
    */
   static final int THREAD_COUNT = 5;

   public DownloadedDataModule(ReactApplicationContext context) {
     super(context);
   }

   @Override
   public String getName() {
     return "DownloadedDataManager";
   }

   @ReactMethod
   public void handleDownloadedChapter(String source, String destination, String directory,
                                       String dbName, Promise promise) {
       ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT);
       File cacheDir = getReactApplicationContext().getCacheDir();

       // moveDirectory is true, so after the import the unpacked folder goes through
       // moveAndDeleteDirectory.
       Future<Boolean> future = executorService.submit(new DownloadedDataCallable(source,
               destination, directory, dbName, true, cacheDir));
       // shutdown() lets the task already submitted run to the end and then lets the pool's
       // threads exit; without it the idle threads of every call would stay alive.
       executorService.shutdown();

       try {
           // get() blocks this thread until the callable returns. The callable catches its own
           // exceptions, so this catch mostly handles interruption.
           promise.resolve(future.get());
       } catch (InterruptedException | ExecutionException e) {
           ErrorHandler.sendError(e);
           promise.resolve(false);
       }
   }

   @ReactMethod
   public void handleDownloadedCheckpoint(String source, String destination, String directory,
                                          String dbName, Promise promise) {
       ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT);
       File cacheDir = getReactApplicationContext().getCacheDir();

       // Checkpoint imports pass false, so the unpacked folder stays where it was extracted.
       Future<Boolean> future = executorService.submit(new DownloadedDataCallable(source,
               destination, directory, dbName, false, cacheDir));
       executorService.shutdown();

       try {
           promise.resolve(future.get());
       } catch (InterruptedException | ExecutionException e) {
           ErrorHandler.sendError(e);
           promise.resolve(false);
       }
   }

   @ReactMethod
   public void handleDownloadedAggregateData(String source, String destination,
                                             String fileName, Promise promise) {
       Context context = MainApplication.getAppContext();
       final SharedPreferences sharedPref = context.getSharedPreferences(
               context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE
       );
       // This is whatever saveData last stored under "dbName", or null if that key was never
       // stored.
       String dbName = sharedPref.getString("dbName", null);
       try {
           DownloadsHelper.manageAggregateData(dbName, source, destination);
           // On failure the exception's toString text is resolved instead, so JS has to tell true
           // apart from a string.
           promise.resolve(true);
       } catch (Exception e) {
           promise.resolve(e.toString());
       }
   }

   @ReactMethod
   public void chapterQuickpointData(String source, String destination, String directory,
                                     Promise promise) {
       Context context = MainApplication.getAppContext();
       final SharedPreferences sharedPref = context.getSharedPreferences(
               context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE
       );
       String dbName = sharedPref.getString("dbName", null);
       try {
           // Whatever DownloadsHelper returns is passed straight to JS; an exception becomes its
           // toString text.
           promise.resolve(DownloadsHelper.manageChapterQuickpointData(dbName, source, destination, directory));
       } catch (Exception e) {
           promise.resolve(e.toString());
       }
   }

   @ReactMethod
   public void handleChapterPreviousPaperDownload(String source, String destination, String directory,
                                                  Promise promise) {
       Context context = MainApplication.getAppContext();
       final SharedPreferences sharedPref = context.getSharedPreferences(
               context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE
       );

       String dbName = sharedPref.getString("dbName", null);
       try {
           // Same pattern as chapterQuickpointData: the helper's result on success, the exception
           // text on failure.
           promise.resolve(DownloadsHelper.chapterPreviousPaper(dbName, source, destination, directory));
       } catch (Exception e) {
           promise.resolve(e.toString());
       }
   }

   @ReactMethod
   public void handleDownloadedTest(String source, String destination,
                                    String directory, String dbName, String otp, Promise promise) {
       ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT);
       File cacheDir = getReactApplicationContext().getCacheDir();
       // Result of -1 indicates wrong password.
       // Result of -2 indicates any other error while unzipping.

       Future<Integer> future = executorService.submit(new DownloadedTestCallable(
               source, destination, dbName, directory, otp, cacheDir));
       executorService.shutdown();

       try {
           // DownloadedTestCallable takes dbName before directory, the reverse of
           // DownloadedDataCallable's order. status is unboxed for these comparisons.
           Integer status = future.get();
           if (status == 1) {
               promise.resolve(true);
           } else {
               switch (status) {
                   case -1:
                       promise.resolve("invalid otp");
                       break;
                   case -2:
                       promise.resolve("corrupt file");
                       break;
                   // Reached for status 0, which the callable returns for any exception other than
                   // a zip error or NullPointerException.
                   default:
                       promise.resolve(false);
               }
           }
       } catch (InterruptedException | ExecutionException e) {
           promise.resolve(false);
       }
   }

   @ReactMethod
   public void handleOnlineQuestionResponse(String fileName, String destination, String dbName, Promise promise) {
       // The database name comes from JS here, not from preferences, and the database is opened
       // through the React context.
       SQLiteDatabase onlineDb = SQLitePluginHelper.getInstance(
               this.getReactApplicationContext()).getDatabase(dbName + ".db"
       );
       try {
           DownloadsHelper.shuffleQuestionsAndInsertInDb(fileName, destination, onlineDb);
           promise.resolve(true);
       } catch (Exception e) {
           promise.resolve(e.toString());
       }
   }

   @ReactMethod
   public void handleTestFinishSession(String sessionId, String dbName, Promise promise) {
       SQLiteDatabase onlineDb = SQLitePluginHelper.getInstance(
               this.getReactApplicationContext()).getDatabase(dbName + ".db"
       );
       try {
           DownloadsHelper.updateOnlineQuestionResponseForTest(sessionId, onlineDb);
           promise.resolve(true);
       } catch (Exception e) {
           ErrorHandler.sendError(e);
           // On failure the whole stack trace text is resolved in place of a boolean.
           promise.resolve(Log.getStackTraceString(e));
       }
   }


    @ReactMethod
    public void handleAllQuestionsDownload(String source, String destination, String directory,
                                           Promise promise) {
        ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT);
        Context context = MainApplication.getAppContext();
        File cacheDir = getReactApplicationContext().getCacheDir();

        final SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.preference_file_key),
                Context.MODE_PRIVATE
        );

        // If "dbName" was never stored, string concatenation gives the callable the name
        // "null.db".
        String dbName = sharedPref.getString("dbName", null);

        // Apart from where dbName comes from, this runs the same import as
        // handleDownloadedChapter, including moving the folder.
        Future<Boolean> future = executorService.submit(new DownloadedDataCallable(source,
                destination, directory, dbName, true, cacheDir));
        executorService.shutdown();

        try {
            promise.resolve(future.get());
        } catch (InterruptedException | ExecutionException e) {
            ErrorHandler.sendError(e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void syncResponsesToServer(String dbName, boolean isSyncQuizSessions, Promise promise) {
        SQLiteDatabase onlineDb = SQLitePluginHelper.getInstance(
                this.getReactApplicationContext()).getDatabase(dbName + ".db"
        );
        try {
            // The helper's boolean is logged and then resolved unchanged; an exception resolves
            // its stack trace text.
            boolean responseStatus = DownloadsHelper.syncSessionsAndResponsesToServer(isSyncQuizSessions, onlineDb);
            ErrorHandler.logInfo("Exiting native function: " + responseStatus);
            promise.resolve(responseStatus);
        } catch (Exception e) {
            ErrorHandler.logError("Inside catch block" + e.getMessage());
            ErrorHandler.sendError(e);
            promise.resolve(Log.getStackTraceString(e));
        }
    }
}
