/*
 * Keeps one helper per application context and, inside it, one open SQLiteDatabase per file name,
 * opened on first request and reused afterwards. A file that is missing when first asked for is
 * created and filled by createSchema from the raw schema resource; a file that already exists is
 * opened as it is.
 */
package com.brarefen.SQLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brarefen.R;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the databases that the JavaScript SQLite plugin keeps in the app's databases folder, one
 * open database per name. A database that does not exist yet is created with the app's schema.
 */
public class SQLitePluginHelper {
    private static SQLitePluginHelper instance;

    private final Context context;
    private final Map<String, SQLiteDatabase> databases = new HashMap<>();

    private SQLitePluginHelper(Context context) {
        this.context = context;
    }

    /**
     * A helper made for a different application context is replaced, and its cache of open
     * databases goes with it.
     */
    public static synchronized SQLitePluginHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new SQLitePluginHelper(appContext);
        }
        return instance;
    }

    public synchronized SQLiteDatabase getDatabase(String name) {
        SQLiteDatabase database = databases.get(name);
        if (database == null) {
            File path = context.getDatabasePath(name);
            // Checked before opening, because openOrCreateDatabase creates the file and the check
            // would then always be false.
            boolean isNew = !path.exists();
            path.getParentFile().mkdirs();
            database = SQLiteDatabase.openOrCreateDatabase(path, null);
            if (isNew) {
                createSchema(database);
            }
            databases.put(name, database);
        }
        return database;
    }

    private void createSchema(SQLiteDatabase database) {
        try (InputStream schema = context.getResources().openRawResource(R.raw.schema)) {
            // Statements are split at every semicolon: "create table a (x); " gives "create table
            // a (x)" and a blank part that is skipped. A semicolon inside a statement would split
            // that statement too.
            for (String statement : IOUtils.toString(schema, StandardCharsets.UTF_8).split(";")) {
                if (!statement.trim().isEmpty()) {
                    database.execSQL(statement);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the database schema", e);
        }
    }
}
