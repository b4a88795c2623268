/*
 * Gives the tests shared helpers. They cover module lookup through the application's real package
 * list, the app's preferences file, and databases through SQLitePluginHelper. They also return
 * query rows as strings, build zip archives with zip4j, wait for executor threads to end, and
 * provide a promise that keeps what it was resolved with.
 */
package com.brarefen;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.brarefen.SQLite.SQLitePluginHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native: takes the packages from MainApplication, creates their modules and picks one
 * by name, as JavaScript does.
 */
public final class Modules {
    private Modules() {
    }

    /**
     * Builds every package's modules anew on each call, so two get calls return different
     * instances. The cast is unchecked, so a wrong target type fails with ClassCastException at
     * the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String name) {
        ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext((Context) app);
        for (ReactPackage reactPackage : app.getReactNativeHost().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                if (module.getName().equals(name)) {
                    return (T) module;
                }
            }
        }
        // An unknown name fails at once instead of returning null.
        throw new IllegalArgumentException("No module " + name);
    }

    public static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the file name from the app's string resource, so tests and modules share one
        // preferences file.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public static SQLiteDatabase database(String dbName) {
        // Appends .db: database("user1") opens user1.db in the app's databases folder, creating
        // the schema if the file is new.
        return SQLitePluginHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase(dbName + ".db");
    }

    /** The rows of a query, each as its columns joined by ",", e.g. [1,Physics, 2,Chemistry]. */
    public static List<String> rows(SQLiteDatabase database, String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // A SQL null comes back from getString as null, which StringBuilder.append
                    // writes as the text null.
                    row.append(i == 0 ? "" : ",").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Writes an archive of the given entries, name then content, encrypted when a password is given. */
    public static String zip(File archive, String password, String... namesAndContents) throws Exception {
        ZipFile zipFile = new ZipFile(archive);
        // Arguments come in pairs, name then content; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            // The content comes from a stream rather than a file on disk, so the entry's name has
            // to be set with setFileNameInZip.
            parameters.setSourceExternalStream(true);
            parameters.setFileNameInZip(namesAndContents[i]);
            if (password != null) {
                parameters.setEncryptFiles(true);
                // Standard zip encryption; the unZip tests open these archives with the same
                // password.
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                parameters.setPassword(password);
            }
            zipFile.addStream(new ByteArrayInputStream(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8)), parameters);
        }
        return archive.getPath();
    }

    /** The executors' pool threads ("pool-N-thread-M") alive now. */
    public static Set<Thread> poolThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches the names that the Executors default thread factory gives; threads with
            // custom names are missed.
            if (thread.getName().startsWith("pool-") && thread.isAlive()) threads.add(thread);
        }
        return threads;
    }

    /** Whether every pool thread started since before ends within five seconds. */
    public static boolean poolThreadsEnded(Set<Thread> before) throws InterruptedException {
        // Threads already in before are skipped, and each newer one is joined for up to five
        // seconds in turn. One still alive after its wait makes the result false.
        for (Thread thread : poolThreads()) {
            if (before.contains(thread)) continue;
            thread.join(5000);
            if (thread.isAlive()) return false;
        }
        return true;
    }

    /** Records what a module method resolves. */
    public static class RecordingPromise implements Promise {
        /**
         * The last value resolved. Each resolve overwrites it, so tests reset it to null when a
         * call might leave it untouched.
         */
        public Object value;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }
    }
}
