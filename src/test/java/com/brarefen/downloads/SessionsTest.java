/*
 * Tests the session handlers of DownloadedDataModule against the "user1" database. Each test seeds
 * questions, test_types, tests, tests_questions or online_question_responses with SQL. It then
 * calls handleOnlineQuestionResponse to build a session's response rows, or
 * handleTestFinishSession to grade them, and reads the rows back.
 */
package com.brarefen.downloads;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.brarefen.Modules;
import com.brarefen.Modules.RecordingPromise;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    private SQLiteDatabase database;
    private DownloadedDataModule module;
    private final RecordingPromise promise = new RecordingPromise();

    @Before
    public void setUp() {
        database = Modules.database("user1");
        module = Modules.get("DownloadedDataManager");
    }

    /**
     * answers and richAnswer are bound as arguments, so a Java null becomes SQL NULL.
     */
    private void question(int id, int subjectId, String answers, String richAnswer) {
        database.execSQL("insert into questions (id, subject_id, answers, rich_answer) values (?, ?, ?, ?)",
                new Object[]{id, subjectId, answers, richAnswer});
    }

    @Test
    public void sessionResponsesFollowTheTestsOrder() {
        // subject_id is id % 2 + 1: odd ids 1 and 3 get subject 2, even ids 2 and 4 get subject 1.
        for (int id = 1; id <= 4; id++) question(id, id % 2 + 1, "[1]", null);
        database.execSQL("insert into test_types values (1, '[1,2]', 0), (2, '[1,2]', 1)");
        // The two tests differ only in the third column. Test 10's rows are expected with
        // question_type 0, whereas test 20's keep the tests_questions types.
        database.execSQL("insert into tests values (10, 1, 1), (20, 1, 0)");
        database.execSQL("insert into tests_questions (id, test_id, question_id, question_type) values"
                + " (1, 10, 3, 2), (2, 10, 1, 1), (3, 20, 1, 0), (4, 20, 2, 1), (5, 20, 3, 0), (6, 20, 4, 2)");

        module.handleOnlineQuestionResponse("10", "module-session", "user1", promise);
        assertEquals(true, promise.value);
        // Positions follow tests_questions id order, so question 3 (row 1) takes position 1 ahead
        // of question 1.
        assertEquals(Arrays.asList("3,1,0,0", "1,2,0,0"), Modules.rows(database, "select question_id, position, question_type, result"
                + " from online_question_responses where session_item_id = 'module-session' order by position"));

        // subject_list [1,2]: the subject 1 questions (2 and 4) come first.
        module.handleOnlineQuestionResponse("20", "test-session", "user1", promise);
        assertEquals(true, promise.value);
        // Inside subject 2, question 1 precedes question 3, again by row order.
        assertEquals(Arrays.asList("2,1,1", "4,2,2", "1,3,0", "3,4,0"), Modules.rows(database, "select question_id, position, question_type"
                + " from online_question_responses where session_item_id = 'test-session' order by position"));
    }

    @Test
    public void shuffledSubjectsStayGroupedInSubjectListOrder() {
        // Ids 1 to 10 get subject 2 and ids 11 to 20 subject 1.
        for (int id = 1; id <= 20; id++) question(id, id <= 10 ? 2 : 1, "[1]", null);
        database.execSQL("insert into test_types values (2, '[2,1]', 1)");
        database.execSQL("insert into tests values (30, 2, 0)");
        for (int id = 1; id <= 20; id++) {
            database.execSQL("insert into tests_questions (test_id, question_id, question_type) values (30, ?, 0)", new Object[]{id});
        }

        module.handleOnlineQuestionResponse("30", "shuffled", "user1", promise);
        // Grouping by position > 10 checks only that positions 1-10 hold ids 1-10, subject 2 first
        // as in '[2,1]'. Order inside each group is left unchecked.
        assertEquals(Arrays.asList("1,10", "11,20"), Modules.rows(database, "select min(question_id), max(question_id)"
                + " from online_question_responses group by position > 10 order by position > 10"));
        // Twenty distinct positions for twenty rows: no position repeats.
        assertEquals(20, Modules.rows(database, "select distinct position from online_question_responses").size());
    }

    @Test
    public void finishingASessionGradesAttemptedResponses() {
        question(1, 1, "[2]", null);
        question(2, 1, "[2]", null);
        question(3, 1, null, "2.5");
        question(4, 1, null, "2.5");
        for (int id = 5; id <= 9; id++) question(id, 1, "[1,3,4]", null);
        question(10, 1, "[2]", null);
        // Columns are question_id, response, question_type, rich_response; results all start at 0.
        Object[][] responses = {{1, 2, 0, null}, {2, 3, 0, null}, {3, 0, 1, "2.50"}, {4, 0, 1, "2.4"}, {5, 0, 2, "1,3,4"},
                {6, 0, 2, "1"}, {7, 0, 2, "1,3"}, {8, 0, 2, "1,2"}, {9, 0, 2, "4,3,1"}, {10, 0, 0, null}};
        for (Object[] response : responses) {
            database.execSQL("insert into online_question_responses (session_item_id, question_id, response, question_type,"
                    + " rich_response, result) values ('s1', ?, ?, ?, ?, 0)", response);
        }

        module.handleTestFinishSession("s1", "user1", promise);
        assertEquals(true, promise.value);
        // Type 0 with answer [2]: response 2 gives 1, 3 gives -1, and 0 leaves 0. Type 1 compares
        // numerically, so "2.50" matches "2.5" but "2.4" gives -1. Type 2 with [1,3,4]: "4,3,1"
        // gives 1, as order is ignored, and "1,2" gives -1. The subsets "1" and "1,3" expect 2 and
        // 3.
        assertEquals(Arrays.asList("1,1", "2,-1", "3,1", "4,-1", "5,1", "6,2", "7,3", "8,-1", "9,1", "10,0"), Modules.rows(database,
                "select question_id, result from online_question_responses order by question_id"));
    }
}
