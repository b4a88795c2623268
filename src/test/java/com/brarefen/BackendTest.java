/*
 * Runs the server-facing modules against a local mock server, with preferences giving the database
 * user1 and the token tok. The tests check four things: the question-updates preference is stored;
 * answers are fetched batch by batch until is_last_batch and written to the database; an HTTP
 * error reaches the promise; and unsynced sessions are posted and marked, or stay unmarked when
 * the server refuses them.
 */
package com.brarefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.brarefen.Modules.RecordingPromise;
import com.brarefen.downloads.DownloadedDataModule;
import com.brarefen.userdata.UserDataModule;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private final MockWebServer backend = new MockWebServer();
    private final RecordingPromise promise = new RecordingPromise();
    private SQLiteDatabase database;

    @Before
    public void setUp() throws Exception {
        // Fixed port: the requests asserted below arrive at this server, so the modules under test
        // must address this port.
        backend.start(8091);
        // commit writes synchronously, so the values are in place before any module reads them.
        // The token tok shows up as the Bearer header asserted below.
        Modules.preferences().edit().putString("dbName", "user1").putString("token", "tok").commit();
        database = Modules.database("user1");
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    @Test
    public void questionUpdatesSettingIsSaved() {
        UserDataModule module = Modules.get("UserDataManager");
        module.updateQuestionUpdatesPreference(true, promise);
        assertEquals(true, promise.value);
        assertTrue(Modules.preferences().getBoolean("enable_question_updates", false));
    }

    /**
     * Builds one server row. The more argument is inserted before the closing brace, so it must
     * begin with a comma, as the rich_response field below does.
     */
    private static String row(String sessionId, int questionId, String more) {
        return "{\"session_item_id\": \"" + sessionId + "\", \"question_id\": " + questionId + ", \"position\": 1,"
                + " \"result\": 1, \"response\": 2, \"verified\": true, \"version\": 1, \"question_type\": 0" + more + "}";
    }

    private static String batch(boolean last, String rows) {
        return "{\"is_last_batch\": " + last + ", \"online_question_responses\": [" + rows + "]}";
    }

    @Test
    public void ownAnswersAreDownloadedBatchByBatch() throws Exception {
        // The first batch holds two rows and is not the last, yet the next request asks for
        // offset=1. So the offset counts batches, not rows.
        backend.enqueue(new MockResponse().setBody(batch(false,
                row("s1", 1, ", \"rich_response\": \"2.5\"") + ", " + row("s1", 3, ""))));
        backend.enqueue(new MockResponse().setBody(batch(true, row("s2", 2, ""))));
        UserDataModule module = Modules.get("UserDataManager");
        module.getOnlineQuestionResponse("", promise);

        assertEquals("resolve", promise.value);
        RecordedRequest first = backend.takeRequest();
        assertEquals("/online_tests/download_online_question_responses_v2?offset=0", first.getPath());
        assertEquals("Bearer tok", first.getHeader("Authorization"));
        assertEquals("/online_tests/download_online_question_responses_v2?offset=1", backend.takeRequest().getPath());
        // Rows keep batch order. verified true is stored as 1, downloaded answers get is_synced 1,
        // and a missing rich_response reads back as the text null.
        assertEquals(Arrays.asList("s1,1,1,1,2.5", "s1,3,1,1,null", "s2,2,1,1,null"), Modules.rows(database,
                "select session_item_id, question_id, verified, is_synced, rich_response from online_question_responses"));

        // A 500 reply is still resolved, not rejected, with text that contains code=500.
        backend.enqueue(new MockResponse().setResponseCode(500));
        module.getOnlineQuestionResponse("", promise);
        assertTrue(((String) promise.value).contains("code=500"));
    }

    /**
     * Inserts one session with one answer. synced and is_synced are left to their column defaults,
     * which the tests expect to be 0.
     */
    private void session(String id, int questionId) {
        database.execSQL("insert into session_items (id, object_id, object_type, status, session_type, device_type, created_at)"
                + " values (?, 7, 2, 1, 1, 1, '2026-12-01')", new Object[]{id});
        database.execSQL("insert into online_question_responses (session_item_id, question_id, position, result, response,"
                + " question_type) values (?, ?, 1, 1, 2, 0)", new Object[]{id, questionId});
    }

    @Test
    public void unsyncedSessionsAreSentAndMarkedSynced() throws Exception {
        session("s1", 1);
        backend.enqueue(new MockResponse().setBody("{\"success\": true}"));
        DownloadedDataModule module = Modules.get("DownloadedDataManager");
        module.syncResponsesToServer("user1", false, promise);

        assertEquals(true, promise.value);
        RecordedRequest post = backend.takeRequest();
        assertEquals("/online_tests/sync_session_and_responses", post.getPath());
        JSONObject body = new JSONObject(post.getBody().readUtf8());
        assertEquals("s1", body.getJSONObject("session_item").getString("id"));
        assertEquals(1, body.getJSONArray("responses").getJSONObject(0).getInt("question_id"));
        // A success reply marks both the session and its answer as synced.
        assertEquals(Arrays.asList("1"), Modules.rows(database, "select synced from session_items"));
        assertEquals(Arrays.asList("1"), Modules.rows(database, "select is_synced from online_question_responses"));
    }

    @Test
    public void refusedPostsLeaveSessionsUnsyncedAndTheFlagSendsFiveAtMost() {
        // Six sessions and six 500 replies, one more than the flag lets through, so the cap shows
        // in the request count.
        for (int i = 1; i <= 6; i++) session("s" + i, i);
        for (int i = 1; i <= 6; i++) backend.enqueue(new MockResponse().setResponseCode(500));
        DownloadedDataModule module = Modules.get("DownloadedDataManager");
        module.syncResponsesToServer("user1", true, promise);

        // Every post was refused, so the promise resolves false and no session is marked synced.
        assertEquals(false, promise.value);
        assertEquals(5, backend.getRequestCount());
        assertEquals(Arrays.asList("0"), Modules.rows(database, "select distinct synced from session_items"));
    }
}
