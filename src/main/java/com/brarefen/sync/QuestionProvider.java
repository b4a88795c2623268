/*
 * Exposes the "questions" table of the local SQLite database, whose name comes from the "dbName"
 * preference, through content URIs. The static UriMatcher sends "questions" to code 1 (whole
 * table) and "questions/#" to code 2 (one row by id), and getType, query, insert and update each
 * switch on that code. query, insert and update reopen the database through onCreate when db is
 * still null. query registers its cursor on the request URI, and insert and update call
 * notifyChange on theirs, so observers of those URIs see changes made here. SyncAdapter reads
 * single questions through this provider by item URI.
 */
package com.brarefen.sync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.brarefen.DbManager.QuestionsContract;
import com.brarefen.R;
import com.brarefen.SQLite.SQLitePluginHelper;

public class QuestionProvider extends ContentProvider {
    /**
     * The authority here must match the one registered in uriMatcher; SyncAdapter.performSync
     * passes it to requestSync.
     */
    public static final Uri BASE_CONTENT_URI=Uri.
            parse("content://com.brarefen.sync.provider");

    /**
     * NO_MATCH makes any unregistered URI match to -1, so it falls into each switch's default
     * branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private SQLiteDatabase db;

    static {
        uriMatcher.addURI("com.brarefen.sync.provider",
                "questions", 1);
        // "#" matches only a numeric segment, so "questions/42" gives code 2 and "questions/abc"
        // gives no match.
        uriMatcher.addURI("com.brarefen.sync.provider",
                "questions/#", 2);
    }

    @Override
    public boolean onCreate() {
        Context context=getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The null default means a missing preference takes the branch that leaves db unset.
        String dbName=sharedPref.getString("dbName",null);
        // With no stored name, no database is opened and db stays null until a later call finds
        // the name. Returning false reports that start-up failed.
        if(dbName!=null) {
            db = SQLitePluginHelper.getInstance(context).getDatabase(dbName + ".db");
            return true;
        }
        return false;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String type;
        // Code 1 maps to the directory type and code 2 to the single-item type; any other URI
        // throws rather than returning null.
        switch (uriMatcher.match(uri)) {
            case 1:
                type=QuestionsContract.QuestionDb.CONTENT_TYPE;
                break;
            case 2:
                type=QuestionsContract.QuestionDb.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // The database is opened on first use because the name may have been stored after the
        // provider started.
        if(db==null) onCreate();
        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = db.query("questions", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case 2:
                // parseId reads the last path segment, so "questions/42" queries id 42; the
                // caller's selection and selectionArgs are ignored for item URIs.
                final long questionId=ContentUris.parseId(uri);
                String selectionCriteria="id=?";
                cursor = db.query("questions",
                        projection,selectionCriteria,new String[]{String.valueOf(questionId)},
                        null,null,sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Registering the cursor on the request URI lets the notifyChange calls in insert and
        // update reach it.
        cursor.setNotificationUri(getContext().getContentResolver(),uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri questionUri;
        if(db==null) onCreate();
        switch (uriMatcher.match(uri)) {
            case 1:
                // SQLite returns -1 when the insert fails, which the rowId>0 check turns into the
                // exception below.
                final long rowId=db.insert("questions",null,values);
                if(rowId>0) {
                    // The returned URI is built from the contract's CONTENT_URI with the new row
                    // id, not from the request URI.
                    questionUri = ContentUris.withAppendedId(QuestionsContract.QuestionDb.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                }
            default:
                throw new UnsupportedOperationException("Unable to insert rows into: " + uri); //-->also reached if insertion has failed
        }
        return questionUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int rowsUpdated;
        if(db==null) onCreate();
        switch (uriMatcher.match(uri)) {
            case 1:
                // Only whole-table URIs can be updated; observers are notified only when at least
                // one row changed.
                rowsUpdated=db.update("questions",values,
                        selection,selectionArgs);
                if(rowsUpdated!=0){
                    getContext().getContentResolver().notifyChange(uri,null);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri:" + uri);
        }
        return rowsUpdated;
    }
}
