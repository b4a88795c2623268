/*
 * Imports a password-protected test download. It unzips the archive with the given password and
 * loads questions, test–question links, question–checkpoint mappings and comprehension questions
 * from text files in the unpacked folder into the named database. It then passes the folder to
 * moveAndDeleteDirectory. The outcome is an integer code rather than an exception: 1 on success,
 * -1 for a wrong password or a NullPointerException, -2 for other zip errors and 0 for anything
 * else. DownloadedDataModule.handleDownloadedTest maps these codes to JS results.
 */
package com.brarefen.downloads;

import android.database.sqlite.SQLiteDatabase;

import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.MainApplication;
import com.brarefen.SQLite.SQLitePluginHelper;

import java.io.File;
import java.util.concurrent.Callable;

import net.lingala.zip4j.exception.ZipException;

class DownloadedTestCallable implements Callable<Integer> {

    private String source;
    private String destination;
    private String dbName;
    private String directory;
    private String password;
    private File cacheDir;

    public DownloadedTestCallable(String source,
                                  String destination,
                                  String dbName,
                                  String directory,
                                  String password,
                                  File cacheDir) {
        this.source = source;
        this.destination = destination;
        this.dbName = dbName;
        this.directory = directory;
        this.password = password;
        this.cacheDir = cacheDir;
    }

    public Integer call() {
        try {
            // Unzipping comes first, so a wrong password stops the import before the database is
            // opened or written.
            DownloadsHelper.unzipFile(source, destination, password);

            SQLiteDatabase onlineDb = SQLitePluginHelper.getInstance(
                    MainApplication.getAppContext()).getDatabase(dbName + ".db"
            );

            // As in DownloadedDataCallable, destination must end with a separator because
            // directory is appended directly.
            String questionsTextPath = destination + directory + "/questions.txt";
            String testquestionsTextPath = destination + directory + "/tests_questions.txt";
            String questionCheckpointMappingsTextPath = destination + directory + "/question_checkpoint_mappings.txt";
            String comprehensionQuestionsTextPath = destination + directory + "/comprehension_questions.txt";

            DownloadsHelper.insertQuestionsInDb(questionsTextPath, onlineDb);
            DownloadsHelper.insertTestsQuestionsInDb(testquestionsTextPath, onlineDb, directory, true);
            DownloadsHelper.insertQuestionCheckpointMappingsInDb(questionCheckpointMappingsTextPath, onlineDb);
            DownloadsHelper.insertComprehensionQuestionsInDb(comprehensionQuestionsTextPath, onlineDb);
            DownloadsHelper.moveAndDeleteDirectory(destination + directory, destination, this.cacheDir);

        } catch (ZipException e) {
            // A wrong password is recognised only by this text in the exception. It returns -1
            // without being sent to ErrorHandler, while other zip errors are reported as -2.
            if (e.toString().contains("Wrong Password")) {
                return -1;
            } else {
                ErrorHandler.sendError(e);
                return -2;
            }
        } catch (NullPointerException e) {
            ErrorHandler.sendError(e);
            return -1;
        } catch (Exception e) {
            ErrorHandler.sendError(e);
            // 0 reaches the module's default branch and becomes false.
            return 0;
        }
        return 1;
    }
}
