/*
 * Tests the sync pieces: the questions content provider reached through the ContentResolver, and
 * SyncAdapter.onPerformSync paging question updates from a MockWebServer. It also checks the sync
 * account set up when MainActivity starts. setUp starts the server on a fixed port and points
 * "dbName" at "user1", so provider and adapter use the database the test reads. tearDown shuts the
 * server so the next test can bind the same port.
 */
package com.brarefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.brarefen.DbManager.QuestionsContract.QuestionDb;
import com.brarefen.MainActivity;
import com.brarefen.Modules;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String AUTHORITY = "com.brarefen.sync.provider";
    private final MockWebServer backend = new MockWebServer();
    private SQLiteDatabase database;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Nothing passes this server's URL to the adapter, so the fixed port is what the sync
        // requests must reach.
        backend.start(8091);
        Modules.preferences().edit().putString("dbName", "user1").commit();
        database = Modules.database("user1");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    @Test
    public void providerServesTheQuestionsTable() {
        // getType is checked with no dbName set, then the preference is restored before any row
        // access.
        Modules.preferences().edit().remove("dbName").commit();
        assertEquals(QuestionDb.CONTENT_TYPE, resolver.getType(QuestionDb.CONTENT_URI));
        Modules.preferences().edit().putString("dbName", "user1").commit();
        ContentValues values = new ContentValues();
        values.put("id", 5);
        values.put("question_text", "Q5");
        Uri row = resolver.insert(QuestionDb.CONTENT_URI, values);
        assertEquals(QuestionDb.buildQuestionUri(5), row);
        // A row written directly is counted by the provider's query, so both use the same
        // database.
        database.execSQL("insert into questions (id, question_text) values (6, 'Q6')");

        try (Cursor all = resolver.query(QuestionDb.CONTENT_URI, null, null, null, "id")) {
            assertEquals(2, all.getCount());
        }
        values.put("question_text", "Q5 edited");
        assertEquals(1, resolver.update(QuestionDb.CONTENT_URI, values, "id=?", new String[]{"5"}));
        // Querying the item URI with no selection returns only row 5.
        try (Cursor one = resolver.query(row, new String[]{"question_text"}, null, null, null)) {
            assertTrue(one.moveToFirst());
            assertEquals("Q5 edited", one.getString(0));
            assertEquals(1, one.getCount());
        }
        assertEquals(QuestionDb.CONTENT_ITEM_TYPE, resolver.getType(row));
        Uri unknown = Uri.parse("content://" + AUTHORITY + "/answers");
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        // Query works on an item URI, but update on one throws, as does any path the provider does
        // not know.
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(row, values, null, null));
    }

    private void sync() {
        // onPerformSync runs on the calling thread with a null provider client, so assertions can
        // follow straight after.
        new SyncAdapter(RuntimeEnvironment.getApplication(), true)
                .onPerformSync(AccountGeneral.getAccount(), new Bundle(), AUTHORITY, null, new SyncResult());
    }

    @Test
    public void syncRewritesKnownQuestionsAndRegradesResponses() throws Exception {
        Modules.preferences().edit().putBoolean("enable_question_updates", true).commit();
        // Question 1 answers [2]: session s answered 2 (result 1), t answered 3 (-1). Question 2
        // expects 2.5: s gave 2.5 (1), t gave 3.5 (-1).
        database.execSQL("insert into questions (id, answers, rich_answer) values (1, '[2]', null), (2, null, '2.5')");
        database.execSQL("insert into online_question_responses (session_item_id, question_id, response, rich_response,"
                + " question_type, result) values ('s', 1, 2, null, 0, 1), ('t', 1, 3, null, 0, -1),"
                + " ('s', 2, 0, '2.5', 1, 1), ('t', 2, 0, '3.5', 1, -1)");
        // The first page carries question 99, which is not in the database, and its highest mod_id
        // is 12.
        backend.enqueue(new MockResponse().setBody("[{\"id\": 1, \"mod_id\": 11, \"answers\": \"[3]\","
                + " \"rich_answer\": \"4\", \"image_widths\": \"{}\"}, {\"id\": 99, \"mod_id\": 12, \"answers\": \"[1]\", \"image_widths\": \"{}\"}]"));
        backend.enqueue(new MockResponse().setBody("[{\"id\": 2, \"mod_id\": 13, \"rich_answer\": \"3.5\", \"image_widths\": \"{}\"}]"));
        // An empty page ends the paging.
        backend.enqueue(new MockResponse().setBody("[]"));

        sync();

        assertEquals(13, Modules.preferences().getLong("last_sync_id", 0));
        // Each request sends the highest mod_id seen so far: 0, then 12 after page one, then 13
        // after page two; 13 is also stored as last_sync_id.
        assertEquals("/question_update/get_updated_questions?synced_id=0", backend.takeRequest().getPath());
        assertEquals("/question_update/get_updated_questions?synced_id=12", backend.takeRequest().getPath());
        assertEquals("/question_update/get_updated_questions?synced_id=13", backend.takeRequest().getPath());
        // Question 99 is not inserted, and question 2's answers stay null since its update had
        // none.
        assertEquals(Arrays.asList("1,[3],4", "2,null,3.5"),
                Modules.rows(database, "select id, answers, rich_answer from questions order by id"));
        // Grading now uses the new answers: s,1 (2 against [3]) becomes -1 and t,1 becomes 1; on
        // question 2, s drops to -1 and t rises to 1.
        assertEquals(Arrays.asList("s,1,-1", "t,1,1", "s,2,-1", "t,2,1"), Modules.rows(database,
                "select session_item_id, question_id, result from online_question_responses order by question_id, session_item_id"));
    }

    @Test
    public void syncFetchesNothingWhenUpdatesAreOff() {
        // enable_question_updates is never set in this test, and no request is expected.
        sync();
        assertEquals(0, backend.getRequestCount());
    }

    @Test
    public void appStartSetsUpTheSyncAccountAndRequestsASync() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Account account = AccountGeneral.getAccount();
        // Starting the activity is expected to make the account syncable, automatic, with one
        // periodic sync and one manual expedited request.
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, AUTHORITY).size());
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        // The sync service must return a binder when bound.
        assertNotNull(Robolectric.buildService(SyncService.class).create().get().onBind(null));
    }
}
