/*
 * Unpacks a downloaded zip without a password into a folder, loads its questions and
 * question–checkpoint mappings into a named SQLite database, and can pass the unpacked folder and
 * the cache directory to moveAndDeleteDirectory. Callers run it on an executor and read its
 * Boolean result, which is false for any failure.
 */
package com.brarefen.downloads;

import android.database.sqlite.SQLiteDatabase;

import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.MainApplication;
import com.brarefen.SQLite.SQLitePluginHelper;

import java.io.File;
import java.util.concurrent.Callable;

class DownloadedDataCallable implements Callable<Boolean> {

    private String source;
    private String destination;
    private String directory;
    private String dbName;
    private Boolean moveDirectory;
    private File cacheDir;

    public DownloadedDataCallable(String source,
                                  String destination,
                                  String directory,
                                  String dbName,
                                  Boolean moveDirectory,
                                  File cacheDir) {
        this.source = source;
        this.destination = destination;
        this.directory = directory;
        this.dbName = dbName;
        this.moveDirectory = moveDirectory;
        this.cacheDir = cacheDir;
    }

    public Boolean call() {
        try {
            SQLiteDatabase brareFenDb = SQLitePluginHelper.getInstance(MainApplication.getAppContext()).getDatabase(dbName + ".db");
            DownloadsHelper.unzipFile(source, destination, "");

            // destination and directory are joined with no separator, so destination must end in
            // one: "/files/" + "ch1" gives "/files/ch1/questions.txt".
            String unzipDirectory = this.destination + this.directory;
            String questionsTextPath = unzipDirectory + "/questions.txt";
            String questionCheckpointMappingsTextPath = unzipDirectory + "/question_checkpoint_mappings.txt";
            DownloadsHelper.insertQuestionsInDb(questionsTextPath, brareFenDb);
            DownloadsHelper.insertQuestionCheckpointMappingsInDb(questionCheckpointMappingsTextPath, brareFenDb);

            // Chapter and all-questions imports pass true; checkpoint imports pass false and leave
            // the unpacked folder where it is.
            if (moveDirectory) {
                DownloadsHelper.moveAndDeleteDirectory(destination + directory, destination, this.cacheDir);
            }
        } catch (Exception e) {
            // Any exception from opening the database, unzipping or inserting is reported and
            // turned into false, so the Future does not fail because of it.
            ErrorHandler.sendError(e);
            return false;
        }

		return true;
    }
}
