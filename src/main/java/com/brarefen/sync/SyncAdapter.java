/*
 * Runs the background question sync. onPerformSync returns at once unless the
 * "enable_question_updates" preference, set by UserDataModule, is true, then calls syncQuestion.
 * That method asks the server for questions changed after the stored "last_sync_id", rewrites
 * matching local rows and re-grades stored online responses whose correct answer changed. It keeps
 * requesting pages until the server returns "[]" or the stored id stops advancing. Progress is
 * written to preferences after each question, so a failed run resumes from the last question
 * handled. performSync asks the framework to start a sync right away under QuestionProvider's
 * authority.
 */
package com.brarefen.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.brarefen.DbManager.QuestionsContract;
import com.brarefen.MainApplication;
import com.brarefen.R;
import com.brarefen.SQLite.SQLitePluginHelper;
import com.brarefen.downloads.DownloadsHelper;
import com.brarefen.downloads.Question;
import com.brarefen.helper.Api;
import com.brarefen.helper.Util;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Response;

import org.json.JSONException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    ContentResolver mContentResolver;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver= context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        try{
            Context context = MainApplication.getAppContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().
                    getString(R.string.preference_file_key),Context.MODE_PRIVATE);
            // The false default means a device that never stored the preference does not sync.
            if(!sharedPreferences.getBoolean("enable_question_updates",false)){
                return;
            }
            syncQuestion(syncResult,provider);
        }catch(final IOException e){
            Log.e("SYNC_ADAPTER","Error synchronizing!",e);
            syncResult.stats.numIoExceptions++;
        }catch(final JSONException e){
            Log.e("SYNC_ADAPTER","Error synchronizing!",e);
            syncResult.stats.numParseExceptions++;
        }catch(final RemoteException | OperationApplicationException e){
            Log.e("SYNC_ADAPTER","Error synchronizing!",e);
            syncResult.stats.numAuthExceptions++;
            syncResult.databaseError=true;
            syncResult.fullSyncRequested=true;
        }catch(final Exception e){
            Log.e("SYNC_ADAPTER","Error synchronizing!",e);
            syncResult.stats.numAuthExceptions++;
        }
    }

    private void syncQuestion(SyncResult syncResult,ContentProviderClient provider) throws IOException,JSONException,RemoteException,OperationApplicationException,Exception{
        final Context context= MainApplication.getAppContext();
        final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().
                getString(R.string.preference_file_key),Context.MODE_PRIVATE);
        final String dbName=sharedPreferences.getString("dbName",null);
        // Defaults to 0 when no sync has run yet, so the first request sends "synced_id=0".
        Long lastQuestionSyncId=sharedPreferences.getLong("last_sync_id",0);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        Response response = Api.getNetworkRequest("/question_update/get_updated_questions?synced_id="+lastQuestionSyncId,null,null);
        if(response.isSuccessful()) {
            // Response grades are written directly to the database, while question rows are read
            // through QuestionProvider.
            final SQLiteDatabase db = SQLitePluginHelper.getInstance(context).getDatabase(dbName + ".db");
            String jsonString = response.body().string();
            // A body of "[]" means there are no further updates
            while(response.isSuccessful() && jsonString.length()>2){
                final Question[] questions = new Gson().fromJson(jsonString, Question[].class);
                for (Question question : questions) {
                    final long questionId = question.id;
                    // The item URI reaches QuestionProvider's code 2 branch, which selects by
                    // "id=?".
                    final Cursor cursor = context.getContentResolver().query(QuestionsContract.QuestionDb.buildQuestionUri(questionId), null, null, null, null);
                    // Only questions already stored locally are rewritten; an unknown id only
                    // advances the sync id below.
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        ContentValues questionValues = DownloadsHelper.questionToContentValues(question);
                        String prevAnswers = cursor.getString(cursor.getColumnIndexOrThrow("answers"));
                        if (question.answers != null && prevAnswers != null) { //re-grade the online responses when the answers have changed
                            if (!prevAnswers.equals(question.answers)) {
                                // Stripping brackets and whitespace before splitting turns "[1,
                                // 3]" into {"1","3"}.
                                String[] ansArr = question.answers.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", "").split(",");
                                String[] placeholders = new String[ansArr.length];
                                Arrays.fill(placeholders, "?");
                                String ansString = Util.IbJoin(placeholders, ",");
                                // Layout is question id, then each answer, then the four-option
                                // type ordinal, e.g. {questionId, "1", "3", FOUR_OPTION} for the
                                // IN clause with one "?" per answer.
                                Object[] ansArgs = new Object[ansArr.length + 2];
                                ansArgs[0] = questionId;
                                System.arraycopy(ansArr, 0, ansArgs, 1, ansArr.length);
                                ansArgs[ansArgs.length - 1] = DownloadsHelper.QUESTION_TYPE.FOUR_OPTION.ordinal();
                                // Every four-option response to the question is first marked -1,
                                // then matching responses are set to 1; doing these in the other
                                // order would wipe the correct marks.
                                db.execSQL("UPDATE online_question_responses set result = -1 where question_id = ? and question_type = ?", new Object[]{questionId, DownloadsHelper.QUESTION_TYPE.FOUR_OPTION.ordinal()});
                                db.execSQL("UPDATE online_question_responses set result = 1 where question_id = ? and response in (" + ansString + ") and question_type = ?", ansArgs);
                            }
                        }

                        if (question.rich_answer != null) {
                            int index = cursor.getColumnIndex("rich_answer");
                            if (index != -1) {
                                // Values are compared as numbers, so "2" and "2.0" count as equal
                                // and cause no re-grading. An empty stored value re-grades nothing.
                                String storedRichAnswer = cursor.getString(index);
                                // A non-numeric value makes parseDouble throw
                                // NumberFormatException, which reaches the general catch in
                                // onPerformSync and ends the sync.
                                Double prevRichAnswer = TextUtils.isEmpty(storedRichAnswer) ? null : Double.parseDouble(storedRichAnswer);
                                Double currRichAnswer = Double.parseDouble(question.rich_answer);
                                if (prevRichAnswer != null && !prevRichAnswer.equals(currRichAnswer)) {
                                    db.execSQL("UPDATE online_question_responses set result = -1 where question_id = ? and question_type = ?", new Object[]{questionId, DownloadsHelper.QUESTION_TYPE.NUMERICAL.ordinal()});
                                    db.execSQL("UPDATE online_question_responses set result = 1 where question_id = ? and question_type = ? and rich_response = ?", new Object[]{questionId, DownloadsHelper.QUESTION_TYPE.NUMERICAL.ordinal(), question.rich_answer});

                                }
                            }
                        }
                        // CONFLICT_REPLACE swaps the existing row for the downloaded values
                        // instead of failing on the duplicate key.
                        db.insertWithOnConflict("questions", null, questionValues, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    // Written and committed per question, whether or not it was stored locally, so
                    // an exception mid-batch keeps the progress made so far.
                    editor.putLong("last_sync_id", question.mod_id);
                    editor.commit();
                    cursor.close();
                }
                // Reading back the preference yields the mod_id of the batch's last question.
                final Long newSyncId=sharedPreferences.getLong("last_sync_id",0);
                response = Api.getNetworkRequest("/question_update/get_updated_questions?synced_id="+newSyncId,null,null);
                jsonString = response.body().string();
                // Stops when the batch did not raise the stored id, e.g. last 50 and new 50, so
                // the same page is not requested forever.
                if(lastQuestionSyncId>=newSyncId) {
                    break;
                }else{
                    lastQuestionSyncId = newSyncId;
                }
            }
        }
        // Only the last response obtained is closed here.
        response.close();
    }

    public static void performSync(){
        Bundle settingsBundle = new Bundle();
        // MANUAL and EXPEDITED ask the framework to run this one-off sync immediately rather than
        // waiting for its schedule.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED,true);
        ContentResolver.requestSync(
                AccountGeneral.getAccount(),
                QuestionProvider.BASE_CONTENT_URI.getAuthority(), settingsBundle
        );
    }
}
