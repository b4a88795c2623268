/*
 * Tests the import handlers of DownloadedDataModule. Each test builds a zip in a temporary folder
 * and passes its path, a destination directory and an entry folder name to one handler. It then
 * checks the value held by the RecordingPromise, rows in the "user1" database and which files
 * exist. setUp stores "user1" under the "dbName" preference before opening that database and
 * fetching the module registered as "DownloadedDataManager". The @After method asserts
 * Modules.poolThreadsEnded for the thread set recorded in setUp, so every test also checks the
 * pool threads it started.
 */
package com.brarefen.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.brarefen.Modules;
import com.brarefen.Modules.RecordingPromise;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportsTest {
    /**
     * Two question rows. 101 gives answers "[2]" and image_widths in "=>" hash form, which the
     * chapter test expects stored as JSON {"a.png":120}. 102 has no answers and sets
     * available_offline false, expected back as null and 0, while 101, which omits the flag, reads
     * back 1.
     */
    static final String QUESTIONS = "[{\"id\": 101, \"question_text\": \"Q1\", \"answers\": \"[2]\", \"subject_id\": 1,"
            + " \"image_widths\": \"{\\\"a.png\\\"=>120}\"}, {\"id\": 102, \"question_text\": \"Q2\", \"rich_answer\": \"2.5\","
            + " \"subject_id\": 2, \"available_offline\": false, \"image_widths\": \"{}\"}]";
    /**
     * One mapping, question 101 to checkpoint 9 at position 1, read back as "1,101,9,1" by a
     * select *.
     */
    static final String MAPPINGS = "[{\"id\": 1, \"question_id\": 101, \"checkpoint_id\": 9, \"position\": 1}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String destination;
    private SQLiteDatabase database;
    private DownloadedDataModule module;
    private final RecordingPromise promise = new RecordingPromise();
    private Set<Thread> pools;

    @Before
    public void setUp() {
        // The trailing slash is needed because the assertions build paths by plain concatenation
        // with destination.
        destination = folder.getRoot().getPath() + "/";
        // The all-questions handler takes no user argument, so this preference is what ties its
        // import to the database checked here.
        Modules.preferences().edit().putString("dbName", "user1").commit();
        database = Modules.database("user1");
        module = Modules.get("DownloadedDataManager");
        pools = Modules.poolThreads();
    }

    @After
    public void poolsOfTheCallsEnd() throws Exception {
        assertTrue(Modules.poolThreadsEnded(pools));
    }

    /**
     * Entry names and contents alternate in the varargs. Every call names the same download.zip,
     * so a second archive in one test is written to the same file as the first.
     */
    private String archive(String password, String... namesAndContents) throws Exception {
        return Modules.zip(new File(folder.getRoot(), "download.zip"), password, namesAndContents);
    }

    @Test
    public void chapterImportsQuestionsAndMovesImages() throws Exception {
        // Entries sit under "ch7/", the same folder name passed to the handler; the two png
        // entries test the two image destinations.
        module.handleDownloadedChapter(archive(null, "ch7/questions.txt", QUESTIONS,
                        "ch7/question_checkpoint_mappings.txt", MAPPINGS, "ch7/101/a.png", "png",
                        "ch7/comprehension_images/5/p.png", "png"),
                destination, "ch7", "user1", promise);

        assertEquals(true, promise.value);
        assertEquals(Arrays.asList("101,Q1,[2],1,{\"a.png\":120}", "102,Q2,null,0,{}"), Modules.rows(database,
                "select id, question_text, answers, available_offline, image_widths from questions order by id"));
        assertEquals(Arrays.asList("1,101,9,1"), Modules.rows(database, "select * from question_checkpoint_mappings"));
        // Question images move from ch7/101 into question_images/101, while comprehension images
        // keep their relative path under the destination.
        assertTrue(new File(destination + "question_images/101/a.png").exists());
        assertTrue(new File(destination + "comprehension_images/5/p.png").exists());
    }

    @Test
    public void checkpointImportsWithoutMovingImages() throws Exception {
        module.handleDownloadedCheckpoint(archive(null, "cp9/questions.txt", QUESTIONS, "cp9/101/a.png", "png"),
                destination, "cp9", "user1", promise);

        assertEquals(true, promise.value);
        assertEquals(2, Modules.rows(database, "select id from questions").size());
        // Unlike a chapter, a checkpoint leaves its image where the archive put it and creates no
        // question_images directory.
        assertTrue(new File(destination + "cp9/101/a.png").exists());
        assertFalse(new File(destination + "question_images").exists());
    }

    @Test
    public void allQuestionsImportIntoThePreferencesDatabaseAndAFailureResolvesFalse() throws Exception {
        module.handleAllQuestionsDownload(archive(null, "all/questions.txt", QUESTIONS), destination, "all", promise);
        assertEquals(true, promise.value);
        assertEquals(2, Modules.rows(database, "select id from questions").size());

        // This archive has no questions.txt. The promise is expected to resolve false rather than
        // the call throwing. The same promise object is reused, so value holds the latest
        // resolution.
        module.handleDownloadedChapter(archive(null, "ch8/notes.txt", "no questions"), destination, "ch8", "user1", promise);
        assertEquals(false, promise.value);
    }

    @Test
    public void passwordTestArchiveImportsThatTest() throws Exception {
        // A row of test 31 seeded before the import; the expected tests_questions list after a
        // successful import no longer contains id 900.
        database.execSQL("insert into tests_questions (id, test_id, question_id) values (900, 31, 5)");
        String source = archive("7788", "31/questions.txt", QUESTIONS,
                "31/tests_questions.txt", "[{\"id\": 1, \"test_id\": 99, \"question_id\": 101, \"question_type\": 0, \"position\": 1},"
                        + " {\"id\": 2, \"question_id\": 102, \"question_type\": 1, \"position\": 2}]",
                "31/question_checkpoint_mappings.txt", MAPPINGS,
                "31/comprehension_questions.txt", "[{\"id\": 5, \"comprehension_text\": \"Read\", \"subject_id\": 1}]");

        // A wrong OTP expects the string "invalid otp" and no questions in the database, so
        // nothing is imported before the check.
        module.handleDownloadedTest(source, destination, "31", "user1", "0000", promise);
        assertEquals("invalid otp", promise.value);
        assertEquals(0, Modules.rows(database, "select id from questions").size());

        // "7788" matches the archive's password.
        module.handleDownloadedTest(source, destination, "31", "user1", "7788", promise);
        assertEquals(true, promise.value);
        // Both rows get test_id 31 from the folder name: 99 in the file is replaced, and the
        // missing test_id of row 2 is filled in.
        assertEquals(Arrays.asList("1,31,101,0,1", "2,31,102,1,2"), Modules.rows(database, "select * from tests_questions"));
        assertEquals(2, Modules.rows(database, "select id from questions").size());
        assertEquals(Arrays.asList("1,101,9,1"), Modules.rows(database, "select * from question_checkpoint_mappings"));
        assertEquals(Arrays.asList("5,Read,1"), Modules.rows(database, "select id, comprehension_text, subject_id from comprehension_questions"));
    }

    @Test
    public void aggregateDataImportsSubjectsChaptersAndCheckpoints() throws Exception {
        String source = archive(null, "aggregated_data/agg_data.txt", "{\"subject_data\": [{\"id\": 1, \"name\": \"Physics\"}],"
                + " \"chapter_data\": [{\"id\": 7, \"name\": \"Optics\", \"subject_id\": 1, \"active\": true, \"quickpoint_version\": 2}],"
                + " \"checkpoint_data\": [{\"id\": 9, \"name\": \"Lenses\", \"chapter_id\": 7, \"position\": 1}]}");

        // Only the file name is passed, yet the entry lives under aggregated_data/ in the archive.
        module.handleDownloadedAggregateData(source, destination, "agg_data.txt", promise);
        assertEquals(true, promise.value);
        assertEquals(Arrays.asList("1,Physics"), Modules.rows(database, "select * from subjects"));
        // active true is stored as 1. downloaded and is_quickpoint_synced, absent from the JSON,
        // read back 0.
        assertEquals(Arrays.asList("7,Optics,1,1,0,2,0"), Modules.rows(database,
                "select id, name, subject_id, active, downloaded, quickpoint_version, is_quickpoint_synced from chapters"));
        assertEquals(Arrays.asList("9,Lenses,7,1"), Modules.rows(database, "select id, name, chapter_id, position from checkpoints"));
    }

    @Test
    public void quickpointsOfAChapterAreReplaced() throws Exception {
        // Existing quickpoint and tag mapping 70 of chapter 7 are expected to be gone after the
        // import; only 71, 72 and mapping 3 remain.
        database.execSQL("insert into chapters (id, is_quickpoint_synced) values (7, 0)");
        database.execSQL("insert into quickpoints (id, chapter_id) values (70, 7)");
        database.execSQL("insert into quickpoint_tag_mapping (id, chapter_id) values (70, 7)");
        module.chapterQuickpointData(archive(null, "7/chapter_quickpoints.txt", "[{\"id\": 71, \"title\": \"A\"}, {\"id\": 72, \"title\": \"B\"}]",
                "7/quickpoints_tags_mapping.txt", "[{\"id\": 3, \"quickpoint_id\": 71, \"quickpoint_tag_id\": 4}]"), destination, "7", promise);

        assertEquals(true, promise.value);
        // position comes from array order (A first, B second) and chapter_id 7 from the folder
        // name, as neither is in the file.
        assertEquals(Arrays.asList("71,A,1,7", "72,B,2,7"), Modules.rows(database, "select id, title, position, chapter_id from quickpoints"));
        assertEquals(Arrays.asList("3,71,4,7"), Modules.rows(database, "select * from quickpoint_tag_mapping"));
        assertEquals(Arrays.asList("1"), Modules.rows(database, "select is_quickpoint_synced from chapters"));
        // The extracted folder under the destination is expected to be removed after a successful
        // import.
        assertFalse(new File(destination + "7").exists());

        // An empty quickpoint list resolves false.
        module.chapterQuickpointData(archive(null, "8/chapter_quickpoints.txt", "[]"), destination, "8", promise);
        assertEquals(false, promise.value);
    }

    @Test
    public void previousPapersKeepEachRowsTestId() throws Exception {
        // Seeded row id 1 belongs to test 50, but the file also has id 1, for test 41, and only
        // the file's row is expected afterwards.
        database.execSQL("insert into tests_questions (id, test_id, question_id) values (1, 50, 5)");
        module.handleChapterPreviousPaperDownload(archive(null, "pp/questions.txt", QUESTIONS, "pp/question_checkpoint_mappings.txt", MAPPINGS,
                "pp/tests_questions.txt", "[{\"id\": 1, \"test_id\": 41, \"question_id\": 101, \"question_type\": 0, \"position\": 1},"
                        + " {\"id\": 2, \"test_id\": 42, \"question_id\": 102, \"question_type\": 1, \"position\": 1}]"),
                destination, "pp", promise);

        assertEquals(true, promise.value);
        // Each row keeps its own test_id (41, 42) rather than taking the folder name, unlike the
        // password test import.
        assertEquals(Arrays.asList("1,41,101", "2,42,102"), Modules.rows(database, "select id, test_id, question_id from tests_questions"));
        assertEquals(2, Modules.rows(database, "select id from questions").size());
        assertEquals(1, Modules.rows(database, "select id from question_checkpoint_mappings").size());
    }
}
