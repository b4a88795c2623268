/*
 * Loads downloaded course content from JSON text files and zip archives into a local SQLite
 * database, builds numbered question rows for test sessions, grades the answers stored in those
 * rows, and posts unsynced sessions to the server. The zip-driven methods first extract the
 * archive with unzipFile, then parse the extracted files with Gson and hand the arrays to insert
 * helpers, which upsert rows with CONFLICT_REPLACE. Each file-reading insert helper deletes the
 * file it opened in a finally block, even when parsing or an insert fails. For tests,
 * shuffleQuestionsAndInsertInDb reads the tests and test_types rows to decide question order and
 * writes rows into online_question_responses. updateOnlineQuestionResponseForTest later fills in
 * their result column, and syncSessionsAndResponsesToServer marks rows synced after a successful
 * post.
 */
package com.brarefen.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.MainApplication;
import com.brarefen.R;
import com.brarefen.SQLite.SQLitePluginHelper;
import com.brarefen.helper.Api;

import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and no fields. Callers pass in an open SQLiteDatabase, except the three
 * zip-driven entry points, which look the database up by name through SQLitePluginHelper.
 */
public class DownloadsHelper {

    /**
     * Reads a JSON array of Question objects from questionPath and upserts each one into
     * questions. Because CONFLICT_REPLACE deletes a conflicting row and inserts a new one, any
     * column not put here falls back to its default and does not keep its old value. A missing
     * file raises FileNotFoundException before anything is written.
     */
    static void insertQuestionsInDb(String questionPath, SQLiteDatabase database) throws Exception {
        Question[] questions;
        FileReader readerQuestions = null;

        try {
            readerQuestions = new FileReader(questionPath);
            Gson gsonQuestions = new Gson();
            questions = gsonQuestions.fromJson(readerQuestions, Question[].class);

            for (int i = 0; i < questions.length; i++) {
                // A new ContentValues is made for each question, so an optional column set for one
                // question (available_offline, answers, rich_answer, notes) cannot carry over to
                // the next. The constructor argument is only an initial size hint.
                ContentValues values = new ContentValues(1);
                values.put("id", questions[i].id);
                values.put("hint", questions[i].hint);
                values.put("image_option_1", questions[i].image_option_1);
                values.put("image_option_2", questions[i].image_option_2);
                values.put("image_option_3", questions[i].image_option_3);
                values.put("image_option_4", questions[i].image_option_4);
                // Rewrites "=>" separators as ":" so the stored text reads as JSON; for example
                // {"a"=>120} becomes {"a":120}. The pattern has no regex metacharacters, so it
                // matches literally. A null image_widths throws NullPointerException here, and the
                // finally block still deletes the file.
                String replacedData = questions[i].image_widths.replaceAll("=>", ":");
                values.put("image_widths", replacedData);
                values.put("level", questions[i].level);
                values.put("option_1", questions[i].option_1);
                values.put("option_2", questions[i].option_2);
                values.put("option_3", questions[i].option_3);
                values.put("option_4", questions[i].option_4);
                values.put("solution_supporting_picture", questions[i].solution_supporting_picture);
                values.put("supporting_picture", questions[i].supporting_picture);
                values.put("subject_id", questions[i].subject_id);
                values.put("question_text", questions[i].question_text);
                values.put("solution_text", questions[i].solution_text);
                values.put("hint_supporting_picture", questions[i].hint_supporting_picture);
                values.put("complexity", questions[i].complexity);
                values.put("video_solution_uri", questions[i].video_solution_uri);
                values.put("comprehension_question_id", questions[i].comprehension_question_id);
                // The column is written only when the flag is explicitly false, and then as 0.
                // When the flag is null or true, the column is left out and takes the table
                // default.
                if (questions[i].available_offline != null && !questions[i].available_offline)
                    values.put("available_offline", 0);
                // Null answers, rich_answer or notes are left out rather than written as explicit
                // NULL, so the column default applies to the replaced row.
                if (questions[i].answers != null) {
                    values.put("answers", questions[i].answers);
                }
                if (questions[i].rich_answer != null) {
                    values.put("rich_answer", questions[i].rich_answer);
                }
                if (questions[i].notes != null) {
                    values.put("notes", questions[i].notes);
                }

                database.insertWithOnConflict("questions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            if (readerQuestions != null)
                readerQuestions.close();
            // Runs on success and on failure alike, and deleteQuietly ignores a delete that fails.
            // A failed import therefore cannot be retried from the same file.
            FileUtils.deleteQuietly(new File(questionPath));
        }
    }

    /**
     * Builds the same column mapping that the insert loop above uses, but for a single question
     * and without comprehension_question_id or notes. A row written from these values under
     * REPLACE gets the defaults for those two columns.
     */
    public static ContentValues questionToContentValues(Question question) {
        ContentValues values = new ContentValues();
        values.put("id", question.id);
        values.put("hint", question.hint);
        values.put("image_option_1", question.image_option_1);
        values.put("image_option_2", question.image_option_2);
        values.put("image_option_3", question.image_option_3);
        values.put("image_option_4", question.image_option_4);
        String replacedData = question.image_widths.replaceAll("=>", ":");
        values.put("image_widths", replacedData);
        values.put("level", question.level);
        values.put("option_1", question.option_1);
        values.put("option_2", question.option_2);
        values.put("option_3", question.option_3);
        values.put("option_4", question.option_4);
        values.put("solution_supporting_picture", question.solution_supporting_picture);
        values.put("supporting_picture", question.supporting_picture);
        values.put("subject_id", question.subject_id);
        values.put("question_text", question.question_text);
        values.put("solution_text", question.solution_text);
        values.put("hint_supporting_picture", question.hint_supporting_picture);
        values.put("complexity", question.complexity);
        values.put("video_solution_uri", question.video_solution_uri);
        if (question.available_offline != null && !question.available_offline)
            values.put("available_offline", 0);
        if (question.rich_answer != null) {
            values.put("rich_answer", question.rich_answer);
        }
        if (question.answers != null) {
            values.put("answers", question.answers);
        }
        return values;
    }

    /**
     * A missing mapping file is a silent no-op: no rows are touched and nothing is deleted. When
     * the file exists, its records are upserted into question_checkpoint_mappings and the file is
     * removed afterwards.
     */
    static void insertQuestionCheckpointMappingsInDb(String questionCheckpointMappingPath, SQLiteDatabase database) throws Exception {
        QuestionCheckpointMapping[] questionCheckpointMappings;
        FileReader readerQuestionCheckpointMappings = null;
        File file = new File(questionCheckpointMappingPath);
        if (!file.exists()) return;
        try {
            readerQuestionCheckpointMappings = new FileReader(questionCheckpointMappingPath);
            Gson gsonQuestionCheckpointMappings = new Gson();
            questionCheckpointMappings = gsonQuestionCheckpointMappings.fromJson(readerQuestionCheckpointMappings, QuestionCheckpointMapping[].class);

            // One ContentValues is reused across iterations. This works because all four keys are
            // overwritten on every pass, so no value from an earlier record survives into a later
            // insert.
            ContentValues values = new ContentValues(1);
            for (int i = 0; i < questionCheckpointMappings.length; i++) {
                values.put("id", questionCheckpointMappings[i].id);
                values.put("question_id", questionCheckpointMappings[i].question_id);
                values.put("checkpoint_id", questionCheckpointMappings[i].checkpoint_id);
                values.put("position", questionCheckpointMappings[i].position);
                database.insertWithOnConflict("question_checkpoint_mappings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            if (readerQuestionCheckpointMappings != null)
                readerQuestionCheckpointMappings.close();
            FileUtils.deleteQuietly(new File(questionCheckpointMappingPath));
        }
    }

    // TODO: merge with questions insertion
    static void insertComprehensionQuestionsInDb(String comprehensionQuestionCheckpointMappingPath, SQLiteDatabase database) throws Exception {
        // Reads the file as an array of ComprehensionQuestion records and upserts them into
        // comprehension_questions. It returns early without a delete if the path does not exist,
        // and otherwise removes the file in the finally block.
        ComprehensionQuestion[] comprehensionQuestions;
        File file = new File(comprehensionQuestionCheckpointMappingPath);
        if (!file.exists()) return;
        FileReader readerComprehensionQuestions = null;
        try {
            readerComprehensionQuestions = new FileReader(comprehensionQuestionCheckpointMappingPath);
            Gson gsonComprehensionQuestions = new Gson();
            comprehensionQuestions = gsonComprehensionQuestions.fromJson(readerComprehensionQuestions, ComprehensionQuestion[].class);

            // Reused across iterations; all five keys are set on every pass, so no stale value
            // remains.
            ContentValues values = new ContentValues(1);
            for (int i = 0; i < comprehensionQuestions.length; i++) {
                values.put("id", comprehensionQuestions[i].id);
                values.put("comprehension_text", comprehensionQuestions[i].comprehension_text);
                values.put("subject_id", comprehensionQuestions[i].subject_id);
                values.put("supporting_picture", comprehensionQuestions[i].supporting_picture);
                values.put("supporting_picture_size", comprehensionQuestions[i].supporting_picture_size);
                database.insertWithOnConflict("comprehension_questions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            if (readerComprehensionQuestions != null)
                readerComprehensionQuestions.close();
            FileUtils.deleteQuietly(new File(comprehensionQuestionCheckpointMappingPath));
        }
    }

    /**
     * Takes an array that is already parsed, so no file is involved. Each checkpoint replaces any
     * row it conflicts with. A null array throws NullPointerException at the length check.
     */
    static void insertCheckpointsInDb(Checkpoint[] checkpoints, SQLiteDatabase database) throws Exception {
        ContentValues values = new ContentValues(1);
        for (int i = 0; i < checkpoints.length; i++) {
            values.put("id", checkpoints[i].id);
            values.put("name", checkpoints[i].name);
            values.put("position", checkpoints[i].position);
            values.put("synopses_id", checkpoints[i].synopses_id);
            values.put("parent_id", checkpoints[i].parent_id);
            values.put("chapter_id", checkpoints[i].chapter_id);
            values.put("total_question_count", checkpoints[i].total_question_count);
            values.put("file_url", checkpoints[i].file_url);
            database.insertWithOnConflict("checkpoints", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Upserts id and name for each subject. Both keys are rewritten on every pass, so the shared
     * ContentValues carries no stale data.
     */
    static void insertSubjectsInDb(Subject[] subjects, SQLiteDatabase database) {
        ContentValues values = new ContentValues(1);
        for (int i = 0; i < subjects.length; i++) {
            values.put("id", subjects[i].id);
            values.put("name", subjects[i].name);
            database.insertWithOnConflict("subjects", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Every upsert resets downloaded and is_quickpoint_synced to 0. Re-importing aggregate data
     * therefore marks each chapter as not downloaded and its quickpoints as not synced, until
     * manageChapterQuickpointData sets the flag back to 1.
     */
    static void insertChaptersInDb(Chapter[] chapters, SQLiteDatabase database) {
        ContentValues values = new ContentValues(1);
        for (int i = 0; i < chapters.length; i++) {
            values.put("id", chapters[i].id);
            values.put("name", chapters[i].name);
            values.put("seo_title", chapters[i].seo_title);
            values.put("position", chapters[i].position);
            values.put("image", chapters[i].image);
            values.put("subject_id", chapters[i].subject_id);
            // Stores the active flag as 1 or 0, because SQLite has no boolean type.
            values.put("active", chapters[i].active ? 1 : 0);
            values.put("downloaded", 0);
            values.put("file_url", chapters[i].file_url);
            values.put("previous_paper_file_url", chapters[i].previous_paper_file_url);
            values.put("show_quickpoint", chapters[i].show_quickpoint);
            values.put("quickpoint_version", chapters[i].quickpoint_version);
            values.put("quickpoint_file_url", chapters[i].quickpoint_file_url);
            values.put("show_video_solutions", chapters[i].show_video_solutions);
            values.put("is_quickpoint_synced", 0);
            database.insertWithOnConflict("chapters", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Deletes every existing quickpoint of the chapter first, so quickpoints dropped from the
     * download disappear instead of lingering. chapterId must be numeric text: it is spliced into
     * the DELETE and later parsed with Integer.parseInt.
     */
    static void insertQuickpointsInDb(SQLiteDatabase database, Quickpoint[] quickpoints, String chapterId) {
        database.execSQL("DELETE FROM quickpoints where chapter_id=" + chapterId);
        ContentValues values = new ContentValues(1);
        for (int i = 0; i < quickpoints.length; i++) {
            values.put("id", quickpoints[i].id);
            values.put("title", quickpoints[i].title);
            values.put("text", quickpoints[i].text);
            values.put("supporting_text", quickpoints[i].supporting_text);
            values.put("supporting_picture", quickpoints[i].supporting_picture);
            values.put("configuration", quickpoints[i].configuration);
            // Position comes from array order and starts at 1, so the third element gets 3; any
            // ordering inside the record is ignored.
            values.put("position", i + 1);
            values.put("chapter_id", Integer.parseInt(chapterId));
            database.insertWithOnConflict("quickpoints", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Uses the same delete-then-insert pattern for the chapter's tag mappings. Unlike the
     * quickpoints insert, chapter_id is written here as the string it was given, not as a parsed
     * integer.
     */
    static void insertQuickpointsTagMappingInDb(SQLiteDatabase database, QuickpointTagMapping[] quickpointTagMappings, String chapterId) {
        database.execSQL("DELETE FROM quickpoint_tag_mapping where chapter_id=" + chapterId);
        ContentValues values = new ContentValues(1);
        for (int i = 0; i < quickpointTagMappings.length; i++) {
            values.put("id", quickpointTagMappings[i].id);
            values.put("quickpoint_id", quickpointTagMappings[i].quickpoint_id);
            values.put("quickpoint_tag_id", quickpointTagMappings[i].quickpoint_tag_id);
            values.put("chapter_id", chapterId);
            database.insertWithOnConflict("quickpoint_tag_mapping", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }


    /**
     * Has two modes. With a non-empty testId, every row is stored under that test. With "", each
     * row keeps the test_id from the file. When deleteFirstFlag is true, all rows of testId are
     * cleared before the file is read; testId must then be numeric, because Integer.parseInt("")
     * throws NumberFormatException.
     */
    static void insertTestsQuestionsInDb(String testsQuestionsPath, SQLiteDatabase database, String testId, Boolean deleteFirstFlag) throws Exception {
        TestsQuestions[] testsQuestions;
        if (deleteFirstFlag) {
            database.delete("tests_questions", "test_id=" + Integer.parseInt(testId), null);
        }
        FileReader readerTestsQuestions = null;
        try {
            readerTestsQuestions = new FileReader(testsQuestionsPath);
            Gson gsonTestsQuestions = new Gson();
            testsQuestions = gsonTestsQuestions.fromJson(readerTestsQuestions, TestsQuestions[].class);

            ContentValues values = new ContentValues(1);
            for (int i = 0; i < testsQuestions.length; i++) {
                values.put("id", testsQuestions[i].id);
                values.put("question_id", testsQuestions[i].question_id);
                values.put("question_type", testsQuestions[i].question_type);
                if (!"".equals(testId)) {
                    values.put("test_id", Integer.parseInt(testId));
                } else {
                    // In the "" mode, any row with the same id is removed explicitly before the
                    // row from the file is inserted.
                    database.delete("tests_questions", "id=" + testsQuestions[i].id, null);
                    values.put("test_id", testsQuestions[i].test_id);
                }
                values.put("position", testsQuestions[i].position);
                database.insertWithOnConflict("tests_questions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            if (readerTestsQuestions != null)
                readerTestsQuestions.close();
            FileUtils.deleteQuietly(new File(testsQuestionsPath));
        }
    }

    /**
     * The agg_data path is built by plain concatenation, so destination needs a trailing
     * separator; "/x/" gives "/x/aggregated_data/agg_data.txt". Subjects, chapters and checkpoints
     * are upserted in that order. Only agg_data.txt is removed afterwards; the zip and any other
     * extracted entries stay in place.
     */
    static void manageAggregateData(String dbName, String zipPath, String destination) throws Exception {

        Context appContext = MainApplication.getAppContext();
        SQLiteDatabase database = SQLitePluginHelper.getInstance(appContext).getDatabase(dbName + ".db");

        // Extraction errors surface as ZipException before any reader is opened, and they
        // propagate to the caller unchanged.
        unzipFile(zipPath, destination, "");

        String aggDataPath = destination + "aggregated_data/agg_data.txt";
        FileReader readerAggData = null;
        try {
            Gson gsonAggData = new Gson();
            readerAggData = new FileReader(aggDataPath);
            AggregateData aggregateData = gsonAggData.fromJson(readerAggData, AggregateData.class);

            DownloadsHelper.insertSubjectsInDb(aggregateData.subject_data, database);

            DownloadsHelper.insertChaptersInDb(aggregateData.chapter_data, database);

            DownloadsHelper.insertCheckpointsInDb(aggregateData.checkpoint_data, database);
        } finally {
            if (readerAggData != null)
                readerAggData.close();
            FileUtils.deleteQuietly(new File(aggDataPath));
        }
    }

    /**
     * Expects the archive to hold a folder named after chapterId containing both files. Because
     * destination and chapterId are joined with "/", destination may omit its trailing separator.
     * Any failure (extraction, a missing file, parsing or an insert) is reported through
     * ErrorHandler.sendError and turns into a false return instead of an exception.
     */
    static boolean manageChapterQuickpointData(String dbName, String zipPath, String destination, String chapterId) throws Exception {
        String quickpointPath = destination + "/" + chapterId + "/" + "chapter_quickpoints.txt";
        String quickpointTagsMapping = destination + "/" + chapterId + "/" + "quickpoints_tags_mapping.txt";

        FileReader readerQuickpoints = null;
        FileReader readerQuickpointTagsMappings = null;
        try {
            SQLiteDatabase database = SQLitePluginHelper.getInstance(MainApplication.getAppContext()).getDatabase(dbName + ".db");
            unzipFile(zipPath, destination, "");
            Gson gson = new Gson();
            // Both readers are opened and both arrays parsed before any database change. A missing
            // mapping file therefore fails before the chapter's old quickpoints are deleted.
            readerQuickpoints = new FileReader(quickpointPath);
            readerQuickpointTagsMappings = new FileReader(quickpointTagsMapping);

            Quickpoint[] quickpoints = gson.fromJson(readerQuickpoints, Quickpoint[].class);
            QuickpointTagMapping[] quickpointTagMappings = gson.fromJson(readerQuickpointTagsMappings, QuickpointTagMapping[].class);


            insertQuickpointsInDb(database, quickpoints, chapterId);
            insertQuickpointsTagMappingInDb(database, quickpointTagMappings, chapterId);

            // The flag is set only after both inserts succeed. On failure it keeps the 0 written
            // by insertChaptersInDb.
            database.execSQL("UPDATE chapters SET is_quickpoint_synced = 1 where id = " + chapterId);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.sendError(e);
            return false;
        } finally {

            if (readerQuickpoints != null)
                readerQuickpoints.close();
            if (readerQuickpointTagsMappings != null)
                readerQuickpointTagsMappings.close();
            // Removes the whole extracted chapter folder on success and on failure. A close that
            // throws here escapes as an exception, because the catch above does not cover the
            // finally block.
            FileUtils.deleteQuietly(new File(destination + "/" + chapterId));
        }
        return true;
    }

    /**
     * Loads questions, then their checkpoint mappings, then tests_questions, all from destination
     * + pathToUnzip. tests_questions is read with testId "" so each row keeps the test_id from the
     * file. questions.txt and tests_questions.txt must exist, while the mappings file is optional.
     * A failure returns false, and rows written by an earlier step are not rolled back by this
     * method.
     */
    static boolean chapterPreviousPaper(String dbName, String zipPath, String destination, String pathToUnzip) throws Exception {
        try {

            SQLiteDatabase database = SQLitePluginHelper.getInstance(MainApplication.getAppContext()).getDatabase(dbName + ".db");
            unzipFile(zipPath, destination, "");

            String questionPath = destination + pathToUnzip + "/" + "questions.txt";
            String questionCheckpointMappingPath = destination + pathToUnzip + "/" + "question_checkpoint_mappings.txt";
            String testQuestionPath = destination + pathToUnzip + "/" + "tests_questions.txt";

            insertQuestionsInDb(questionPath, database);

            insertQuestionCheckpointMappingsInDb(questionCheckpointMappingPath, database);

            insertTestsQuestionsInDb(testQuestionPath, database, "", false);

            return true;
        } catch (Exception e) {
            ErrorHandler.sendError(e);
            return false;
        }
    }

    /**
     * Deletes entries in the cache directory whose names contain "WebView", "http-cache" or
     * "android_webview". The match is case-sensitive and by substring, so "http-cache-v2" matches.
     * cache must be an existing directory, because File.list returns null otherwise.
     */
    static void clearApplicationData(File cache) {
        if (cache == null)
            return;
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = cache.list();
            for (String s : children) {
                if (s.contains("WebView") || s.contains("http-cache") || s.contains("android_webview"))
                    FileUtils.deleteQuietly(new File(cache, s));
            }
        }
    }

    /**
     * Clears the matching cache entries first, then moves every subdirectory of inputPath except
     * comprehension_images under outputPath + "question_images/". outputPath needs a trailing
     * separator. Plain files are skipped. The inputPath directory itself is not removed.
     */
    static void moveAndDeleteDirectory(String inputPath, String outputPath, File cacheDir) throws IOException {
        File dir = new File(inputPath);
        clearApplicationData(cacheDir);
        File[] files = dir.listFiles();
        String outputPathQuestionImages = outputPath + "question_images/";
        Boolean comprehensionArrayFlag = false;

        for (int i = 0; i < files.length; i++) {
            String questionId = files[i].getName();
            if (files[i].isDirectory() && !questionId.equals("comprehension_images")) {
                File newQuestionDir = new File(outputPathQuestionImages + "/" + questionId);
                // FileUtils.moveDirectory fails when the target already exists, so any earlier
                // copy for the same question is deleted first and the new download replaces it.
                FileUtils.deleteQuietly(newQuestionDir);
                FileUtils.moveDirectory(files[i], newQuestionDir);
            } else {
                // Only records whether a comprehension_images entry was seen, so its contents can
                // be handled in a second pass after the question folders.
                comprehensionArrayFlag = comprehensionArrayFlag || questionId.equals("comprehension_images");
            }
        }

        //TODO: Can be merged better for comprehension images
        if (comprehensionArrayFlag) {
            // Moves each subfolder of comprehension_images to outputPath +
            // "comprehension_images/<id>", replacing any existing folder. Plain files inside it
            // are left where they are.
            String inputPathComprehensionImages = inputPath + "/" + "comprehension_images";
            dir = new File(inputPathComprehensionImages);
            String outputPathComprehensionImages = outputPath + "comprehension_images";
            files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                String comprehensionId = files[i].getName();
                if (files[i].isDirectory()) {

                    File newComprehensionDir = new File(outputPathComprehensionImages + "/" + comprehensionId);
                    FileUtils.deleteQuietly(newComprehensionDir);
                    FileUtils.moveDirectory(files[i], newComprehensionDir);
                }
            }
        }
    }

    /**
     * Applies the password only to encrypted archives, so callers can pass "" for plain archives.
     * Every entry is validated before extractAll, so nothing is written if any entry would land
     * outside destination. An archive that zip4j does not consider valid is never extracted; a
     * ZipException is thrown that lists each header's name, sizes, method, encryption and
     * signature.
     */
    static void unzipFile(String zipPath, String destination, String password) throws ZipException {

        ZipFile zipFile = new ZipFile(zipPath);
        if (zipFile.isValidZipFile()) {
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            checkEntriesInsideDestination(zipFile, destination);
            zipFile.extractAll(destination);
        } else {
            List fileHeaderList = zipFile.getFileHeaders();

            StringBuilder errMsg = new StringBuilder();
            errMsg.append("Unzip Error: ");
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);

                errMsg.append("fileName " + fileHeader.getFileName() + " ");
                errMsg.append("fileCompressedSize " + fileHeader.getCompressedSize() + " ");
                errMsg.append("compressionMethod " + fileHeader.getCompressionMethod() + " ");
                errMsg.append("fileEncrypted " + fileHeader.isEncrypted() + " ");
                errMsg.append("fileSignature " + fileHeader.getSignature() + " ");
            }
            throw new ZipException(errMsg.toString());
        }
    }

    /**
     * Resolves destination and each entry name to canonical paths, which collapses ".." and
     * symlinks. With a base of "/d/files", the entry "sub/a.txt" resolves to "/d/files/sub/a.txt"
     * and passes, while "../x" resolves to "/d/x" and throws. The trailing separator in prefix
     * stops a sibling such as "/d/files2/a" from matching. An entry that resolves to the base
     * itself is allowed.
     */
    private static void checkEntriesInsideDestination(ZipFile zipFile, String destination) throws ZipException {
        try {
            String basePath = new File(destination).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            List headers = zipFile.getFileHeaders();
            // A null header list means there is nothing to check, so extraction goes ahead.
            if (headers == null)
                return;
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                String entryPath = new File(basePath, name).getCanonicalPath();
                if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
                    throw new ZipException("Zip entry is outside of the target directory: " + name);
                }
            }
        } catch (IOException e) {
            // An IOException from canonicalization is rethrown as ZipException carrying only its
            // message.
            throw new ZipException(e.getMessage());
        }
    }

    /**
     * Returns the test type's subject_list and shuffle_questions for one test, found through
     * tests.test_type_id. A non-numeric testId throws NumberFormatException before the query runs.
     * The caller must close the cursor.
     */
    static Cursor getOrderForTestType(String testId, SQLiteDatabase database) {
        return database.rawQuery("select " +
                        "subject_list, shuffle_questions " +
                        "from test_types " +
                        "inner join tests " +
                        "on tests.test_type_id = test_types.id " +
                        "where tests.id = " + Integer.parseInt(testId)
                , null);
    }

    /**
     * The ordinals (FOUR_OPTION 0, NUMERICAL 1, MULTIPLE_OPTIONS 2) are the question_type values
     * stored and compared in the database. Reordering the constants would change the meaning of
     * rows already stored.
     */
    public enum QUESTION_TYPE {
        FOUR_OPTION, NUMERICAL, MULTIPLE_OPTIONS
    }

    /**
     * The inner join gives each tests_questions row its question's subject_id. A row whose
     * question is missing from questions is dropped. There is no ORDER BY, and the caller must
     * close the cursor.
     */
    static Cursor getDataFromTestsQuestions(String testId, SQLiteDatabase database) {

        return database.rawQuery(
                "SELECT question_id, position, question_type, subject_id from tests_questions " +
                        "inner join questions on tests_questions.question_id = questions.id where test_id = " +
                        Integer.parseInt(testId)
                , null);

    }

    /**
     * Returns {Integer shuffle flag, List<String> subject ids}. subject_list is stored as
     * bracketed, comma-separated text. The items must contain no spaces, because the caller passes
     * each one to Integer.parseInt.
     */
    static Object[] getShuffleConfig(String testId, SQLiteDatabase database) throws Exception {
        Cursor testTypeCursor = getOrderForTestType(testId, database);

        String[] subjectList = null;
        List<String> subjectListOrder = new ArrayList<String>();
        String subjectListString;
        int shuffleQuestionFlag;

        if (testTypeCursor.moveToFirst()) {
            shuffleQuestionFlag = testTypeCursor.getInt(
                    testTypeCursor.getColumnIndexOrThrow("shuffle_questions")
            );

            subjectListString = testTypeCursor.getString(
                    testTypeCursor.getColumnIndexOrThrow("subject_list")
            );
            // Drops the first and last characters, which are the brackets, then splits on commas;
            // "[3,1,2]" becomes "3,1,2" and then ["3","1","2"]. Arrays.asList returns a fixed-size
            // list.
            subjectListString = subjectListString.substring(1, subjectListString.length() - 1);
            subjectList = subjectListString.split(",");
            subjectListOrder = Arrays.asList(subjectList);

        } else {
            // When the test has no test type row, the questions are shuffled and the subject order
            // is an empty list.
            shuffleQuestionFlag = 1;
        }
        if (testTypeCursor != null && !testTypeCursor.isClosed()) {
            testTypeCursor.close();
        }
        return new Object[]{shuffleQuestionFlag, subjectListOrder};
    }

    /**
     * Does nothing if the test row is missing. For a module test (is_module 1), questions are
     * numbered in query order as FOUR_OPTION without shuffling. For any other test, questions are
     * grouped by subject in subject_list order, shuffled within each subject when the flag is 1,
     * and numbered continuously. For example, with order [3,1], subject 3 holding q10 and q11, and
     * subject 1 holding q20, positions 1 and 2 go to q10 and q11 in either order and position 3
     * goes to q20.
     */
    static void shuffleQuestionsAndInsertInDb(String testId, String session_item_id, SQLiteDatabase database) throws Exception {
        Cursor testGroupCursor = database.rawQuery(
                "select * from tests " +
                        "where tests.id = " + Integer.parseInt(testId)
                , null);
        Cursor testQuestionCursor = getDataFromTestsQuestions(testId, database);


        if (testGroupCursor.moveToFirst()) {
            Object[] shuffleQuestionFlagAndSubjectListOrder = getShuffleConfig(testId, database);

            int shuffleQuestionFlag = (int) shuffleQuestionFlagAndSubjectListOrder[0];

            if (testGroupCursor.getInt(testGroupCursor.getColumnIndexOrThrow("is_module")) == 1) {
                List<Integer> questionIdArray = new ArrayList<>();
                if (testQuestionCursor.moveToFirst()) {
                    do {
                        questionIdArray.add(testQuestionCursor.getInt(testQuestionCursor.getColumnIndexOrThrow("question_id")));
                    } while (testQuestionCursor.moveToNext());
                    insertOnlineQuestionResponseFromQuestionList(questionIdArray, 0, session_item_id, database);
                }
            } else {
                List<String> subjectListOrder = (List<String>) shuffleQuestionFlagAndSubjectListOrder[1];

                Map<Integer, Integer> questionTypeMap = new HashMap<>();
                Map<Integer, List<Integer>> questionMap = new HashMap<>();

                // Pre-creates a list for every listed subject. Each question's subject_id must
                // appear in subject_list, otherwise questionMap.get returns null and add throws.
                for (int i = 0; i < subjectListOrder.size(); i++) {
                    questionMap.put(Integer.parseInt(subjectListOrder.get(i)), new ArrayList<>());
                }

                if (testQuestionCursor.moveToFirst()) {
                    do {
                        int subject_id = testQuestionCursor.getInt(testQuestionCursor.getColumnIndexOrThrow("subject_id"));
                        int question_id = testQuestionCursor.getInt(testQuestionCursor.getColumnIndexOrThrow("question_id"));
                        int question_type = testQuestionCursor.getInt(testQuestionCursor.getColumnIndexOrThrow("question_type"));
                        List<Integer> questionIdsFromUniqueSubject = questionMap.get(subject_id);
                        questionIdsFromUniqueSubject.add(question_id);
                        questionTypeMap.put(question_id, question_type);
                        questionMap.put(subject_id, questionIdsFromUniqueSubject);

                    } while (testQuestionCursor.moveToNext());

                }
                // The running position is carried across subjects through the helper's return
                // value, so the second subject continues where the first stopped.
                Integer globalIndex = 0;
                for (int i = 0; i < subjectListOrder.size(); i++) {
                    List<Integer> questionList = questionMap.get(Integer.parseInt(subjectListOrder.get(i)));
                    if (shuffleQuestionFlag == 1) {
                        Collections.shuffle(questionList);
                    }
                    globalIndex = insertOnlineQuestionResponseFromQuestionListForTest(questionList, questionTypeMap, globalIndex, session_item_id, database);
                }
            }
        }
        if (testQuestionCursor != null && !testQuestionCursor.isClosed()) {
            testQuestionCursor.close();
        }
        if (testGroupCursor != null && !testGroupCursor.isClosed()) {
            testGroupCursor.close();
        }
    }


    /**
     * Increments before each insert, so the first question gets position globalIndex + 1. Integer
     * is immutable, so the caller sees the new count only through the return value. Every id must
     * have an entry in questionTypeMap, because unboxing a missing value throws.
     */
    static int insertOnlineQuestionResponseFromQuestionListForTest(List<Integer> questionList, Map<Integer, Integer> questionTypeMap,
                                                                   Integer globalIndex, String session_item_id, SQLiteDatabase database)
            throws Exception {


        for (int i = 0; i < questionList.size(); i++) {
            globalIndex++;
            int questionId = questionList.get(i);
            int questionType = questionTypeMap.get(questionId);
            insertInOnlineQuestionResponse(session_item_id, globalIndex, questionId, questionType, database);
        }
        return globalIndex;
    }


    /**
     * Works like the test variant, but stores every question as FOUR_OPTION (ordinal 0).
     */
    static int insertOnlineQuestionResponseFromQuestionList(List<Integer> questionList, Integer globalIndex,
                                                            String session_item_id, SQLiteDatabase database) throws Exception {
        for (int i = 0; i < questionList.size(); i++) {
            globalIndex++;
            insertInOnlineQuestionResponse(session_item_id, globalIndex, questionList.get(i), QUESTION_TYPE.FOUR_OPTION.ordinal(), database);
        }
        return globalIndex;
    }


    /**
     * Creates an unanswered row with result, duration, response, request times and verified all at
     * 0 and version 1. Under CONFLICT_IGNORE, a row that the table's constraints reject as a
     * duplicate is skipped, so an existing row and its recorded answer stay unchanged.
     */
    static void insertInOnlineQuestionResponse(String session_item_id, Integer globalIndex, Integer questionId,
                                               Integer questionType, SQLiteDatabase database) throws Exception {
        ContentValues valuesOnlineQuestionResponse = new ContentValues(1);
        valuesOnlineQuestionResponse.put("session_item_id", session_item_id);
        valuesOnlineQuestionResponse.put("question_id", questionId);
        valuesOnlineQuestionResponse.put("position", globalIndex);
        valuesOnlineQuestionResponse.put("result", 0);
        valuesOnlineQuestionResponse.put("duration", 0);
        valuesOnlineQuestionResponse.put("response", 0);
        valuesOnlineQuestionResponse.put("solution_request_time", 0);
        valuesOnlineQuestionResponse.put("hint_request_time", 0);
        valuesOnlineQuestionResponse.put("verified", 0);
        valuesOnlineQuestionResponse.put("version", 1);
        valuesOnlineQuestionResponse.put("question_type", questionType);
        database.insertWithOnConflict("online_question_responses", null, valuesOnlineQuestionResponse, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Stores responses fetched from the server, marked is_synced 1 so the sync method does not
     * post them back under the is_synced filter. verified is unboxed, so a null value throws
     * NullPointerException. CONFLICT_IGNORE keeps any local row that conflicts.
     */
    public static void insertArrayIntoOnlineQuestionResponse(OnlineQuestionResponse[] onlineQuestionResponses, SQLiteDatabase database) throws Exception {
        for (int i = 0; i < onlineQuestionResponses.length; i++) {
            ContentValues values = new ContentValues(1);
            values.put("session_item_id", onlineQuestionResponses[i].session_item_id);
            values.put("question_id", onlineQuestionResponses[i].question_id);
            values.put("position", onlineQuestionResponses[i].position);
            values.put("result", onlineQuestionResponses[i].result);
            values.put("duration", onlineQuestionResponses[i].duration);
            values.put("response", onlineQuestionResponses[i].response);
            values.put("solution_request_time", onlineQuestionResponses[i].solution_request_time);
            values.put("hint_request_time", onlineQuestionResponses[i].hint_request_time);
            values.put("verified", onlineQuestionResponses[i].verified.booleanValue());
            values.put("verified_at", onlineQuestionResponses[i].verified_at);
            values.put("version", onlineQuestionResponses[i].version);
            values.put("question_type", onlineQuestionResponses[i].question_type);
            values.put("is_synced", 1);
            if (onlineQuestionResponses[i].rich_response != null) {
                values.put("rich_response", onlineQuestionResponses[i].rich_response);
            }
            database.insertWithOnConflict("online_question_responses", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * answers is JSON array text and responses is a bare comma list. Each response counts as
     * matched when its digits occur anywhere in the answers text, and the first unmatched response
     * returns -1. If all are matched and the counts are equal, the result is 1; otherwise 1, 2 or
     * 3 matches map to 2, 3 or 4. With answers "[1,3]": "1" gives 2, "1,3" gives 1, "2" gives -1,
     * and "" gives 0.
     */
    static int getMultipleChoiceResult(String answers, String responses) throws Exception {
        JSONObject resultConstants = new JSONObject("{ 'INCORRECT': -1, 'UNATTEMPTED': 0, 'CORRECT': 1, 'PARTIALLY_CORRECT_WITH_ONE_OPTIONS': 2, 'PARTIALLY_CORRECT_WITH_TWO_OPTIONS': 3, 'PARTIALLY_CORRECT_WITH_THREE_OPTIONS': 4 }");
        // Wraps the bare list in brackets so org.json can parse it; "1,3" becomes [1,3].
        JSONArray arrayMultipleChoiceResponse = new JSONArray("[" + responses + "]");
        JSONArray arrayMultipleChoiceAnswers = new JSONArray(answers);
        int correctResponse = 0;
        for (int i = 0; i < arrayMultipleChoiceResponse.length(); i++) {
            if (answers.contains(String.valueOf(arrayMultipleChoiceResponse.getInt(i))))
                correctResponse += 1;
            else
                return resultConstants.getInt("INCORRECT");
        }
        if (arrayMultipleChoiceAnswers.length() == arrayMultipleChoiceResponse.length()) {
            return resultConstants.getInt("CORRECT");
        } else if (correctResponse == 1) {
            return resultConstants.getInt("PARTIALLY_CORRECT_WITH_ONE_OPTIONS");
        } else if (correctResponse == 2) {
            return resultConstants.getInt("PARTIALLY_CORRECT_WITH_TWO_OPTIONS");
        } else if (correctResponse == 3) {
            return resultConstants.getInt("PARTIALLY_CORRECT_WITH_THREE_OPTIONS");
        } else {
            return resultConstants.getInt("UNATTEMPTED");
        }

    }

    /**
     * Grades only the attempted rows of a session, meaning response > 0 or a non-null
     * rich_response; other rows keep result 0. NUMERICAL compares the parsed doubles,
     * MULTIPLE_OPTIONS is delegated to getMultipleChoiceResult, and any other type checks whether
     * the answers text contains the response number. A row that fails to grade is reported and
     * skipped, so the rest of the session is still graded.
     */
    static void updateOnlineQuestionResponseForTest(String sessionId, SQLiteDatabase database) throws Exception {
        // TODO: set result where condition to attempted (response > 0  or if not null for numerical ) for all possible question types

        Cursor questionResult = database.rawQuery(
                "SELECT online_question_responses.question_id, online_question_responses.response, online_question_responses.question_type, " +
                        "online_question_responses.rich_response, questions.rich_answer, questions.answers " +
                        "from online_question_responses inner join questions on " +
                        "online_question_responses.question_id = questions.id " +
                        "where online_question_responses.session_item_id = ?"
                        + " and (online_question_responses.response > 0 or online_question_responses.rich_response is not null)",
                new String[]{sessionId});

        if (questionResult.moveToFirst()) {

            do {
                String richResponse = questionResult.getString(questionResult.getColumnIndexOrThrow("rich_response"));
                String richAnswer = questionResult.getString(questionResult.getColumnIndexOrThrow("rich_answer"));
                String answers = questionResult.getString(questionResult.getColumnIndexOrThrow("answers"));
                int response = questionResult.getInt(questionResult.getColumnIndexOrThrow("response"));
                int question_id = questionResult.getInt(questionResult.getColumnIndexOrThrow("question_id"));
                int question_type = questionResult.getInt(questionResult.getColumnIndexOrThrow("question_type"));

                ContentValues values = null;
                try {
                    values = new ContentValues();
                    if (question_type == QUESTION_TYPE.NUMERICAL.ordinal()) {
                        Double resultNumerical = Double.valueOf(richResponse);
                        // Compares values, not text, so "2.50" against "2.5" gives 1. A null or
                        // non-numeric string throws, which lands in the catch below.
                        if (resultNumerical.equals(Double.parseDouble(richAnswer))) {
                            values.put("result", 1);
                        } else {
                            values.put("result", -1);
                        }
                    } else if (question_type == QUESTION_TYPE.MULTIPLE_OPTIONS.ordinal()) {
                        values.put("result", getMultipleChoiceResult(answers, richResponse));
                    } else if (answers.contains(String.valueOf(response))) {
                        values.put("result", 1);
                    } else {
                        values.put("result", -1);
                    }

                    String[] whereArgs = {sessionId, Integer.toString(question_id)};
                    String whereClause = "session_item_id=? AND question_id=? ";
                    database.update("online_question_responses", values, whereClause, whereArgs);
                } catch (Exception e) {
                    // TODO: remove the sentry error from here
                    Context appContext = MainApplication.getAppContext();
                    // Reads the user id from the app's private preferences, falling back to "".
                    // The id is attached to the Sentry context along with the row's question and
                    // answer data before the exception is captured.
                    SharedPreferences preferences = appContext.getSharedPreferences(appContext.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    String userId = preferences.getString("userId", "");
                    Sentry.getContext().setUser(new UserBuilder().setUsername(userId).build());
                    Sentry.getContext().addExtra("Question Data", "questionId: " + question_id + ", questionType: " + question_type + ", richResponse: " + richResponse + ", richAnswer: " + richAnswer + ", answers: " + answers + ", response: " + response);
                    Sentry.capture(e);
                }
            } while (questionResult.moveToNext());
        }
        questionResult.close();
    }

    /**
     * Posts each unsynced session_items row, with its responses, as a separate request. Returns
     * true when there is nothing to sync, and false when any post in this call failed. A failed
     * post does not stop later sessions from being tried.
     */
    static boolean syncSessionsAndResponsesToServer(boolean sendWifiApiFlag, SQLiteDatabase database) throws Exception {
        boolean allRequestIsSuccessFul = true;
        String queryStringSessionObjects = "SELECT * FROM session_items where synced = 0";

        if(sendWifiApiFlag){
            // With the flag set, at most five unsynced sessions are sent per call; the rest wait
            // for a later call.
            queryStringSessionObjects = queryStringSessionObjects + " limit 5";
        }

        Cursor sessionItemCursor = database.rawQuery(
                queryStringSessionObjects, null
        );

        if (sessionItemCursor.moveToFirst()) {
            do {
                JSONObject json = new JSONObject();
                JSONObject sessionItemObject = new JSONObject();
                sessionItemObject.put("object_id", sessionItemCursor.getInt(sessionItemCursor.getColumnIndexOrThrow("object_id")));
                sessionItemObject.put("status", sessionItemCursor.getInt(sessionItemCursor.getColumnIndexOrThrow("status")));
                sessionItemObject.put("session_type", sessionItemCursor.getInt(sessionItemCursor.getColumnIndexOrThrow("session_type")));
                sessionItemObject.put("group_id", sessionItemCursor.getString(sessionItemCursor.getColumnIndexOrThrow("group_id")));
                sessionItemObject.put("complexity", sessionItemCursor.getString(sessionItemCursor.getColumnIndexOrThrow("complexity")));
                sessionItemObject.put("sub_object_ids", sessionItemCursor.getString(sessionItemCursor.getColumnIndexOrThrow("sub_object_ids")));
                sessionItemObject.put("device_type", sessionItemCursor.getInt(sessionItemCursor.getColumnIndexOrThrow("device_type")));
                sessionItemObject.put("created_at", sessionItemCursor.getString(sessionItemCursor.getColumnIndexOrThrow("created_at")));

                String sessionItemId = sessionItemCursor.getString(sessionItemCursor.getColumnIndexOrThrow("id"));
                int objectType = sessionItemCursor.getInt((sessionItemCursor.getColumnIndexOrThrow("object_type")));
                sessionItemObject.put("id", sessionItemId);
                sessionItemObject.put("object_type", objectType);

                JSONArray responsesArray = new JSONArray();

                // Query for online_question_responses
                String queryStringOnlineQuestionResponses = "SELECT * FROM online_question_responses WHERE session_item_id = ?";
                // With the flag set, object_type 1 sessions still send all their responses, while
                // other sessions send only responses not yet marked synced.
                if(sendWifiApiFlag && objectType != 1){
                    queryStringOnlineQuestionResponses = queryStringOnlineQuestionResponses + " and is_synced = 0";
                }

                Cursor responseCursor = database.rawQuery(queryStringOnlineQuestionResponses, new String[]{sessionItemId});

                if (responseCursor.moveToFirst()) {
                    do {
                        JSONObject response = new JSONObject();
                        response.put("session_item_id", sessionItemId);
                        response.put("id", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("id")));
                        response.put("question_id", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("question_id")));
                        response.put("position", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("position")));
                        response.put("result", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("result")));
                        response.put("response", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("response")));
                        response.put("duration", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("duration")));
                        response.put("solution_request_time", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("solution_request_time")));
                        response.put("hint_request_time", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("hint_request_time")));
                        response.put("verified", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("verified")));
                        response.put("rich_response", responseCursor.getString(responseCursor.getColumnIndexOrThrow("rich_response")));
                        response.put("question_type", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("question_type")));
                        response.put("verified_at", responseCursor.getString(responseCursor.getColumnIndexOrThrow("verified_at")));
                        response.put("version", responseCursor.getInt(responseCursor.getColumnIndexOrThrow("version")));
                        responsesArray.put(response);
                    } while (responseCursor.moveToNext());
                } else {
                    // A session with no responses ends the whole call with the results so far.
                    // Any sessions after it are left for a later call.
                    ErrorHandler.logInfo("OnlineQuestionResponse: !responseCursor.moveToFirst() = true so function returned");
                    responseCursor.close();
                    sessionItemCursor.close();
                    return allRequestIsSuccessFul;
                }

                if (responsesArray.length() == 0) {
                    ErrorHandler.logInfo("Loop continued due to onlineQuestionResponses.length() == 0 -> true");
                } else {
                    json.put("session_item", sessionItemObject);
                    json.put("responses", responsesArray);
                    ErrorHandler.logInfo("Final Data before API call: " + json.toString());
                    // The body is {session_item, responses}. Only a true result marks anything
                    // synced; a false result leaves the flags at 0 so the session is selected
                    // again on the next call.
                    boolean responseFromServer = Api.postNetworkRequest("/online_tests/sync_session_and_responses", json.toString(), null);
                    if (responseFromServer) {
                        ErrorHandler.logInfo("Inside success condition");
                        // Marks the session and all of its responses synced once the server
                        // accepts them, which stops them from being resent.
                        database.execSQL(
                                "UPDATE session_items SET synced = 1 where id = ?", new Object[]{sessionItemId}
                        );
                        database.execSQL(
                                "UPDATE online_question_responses SET is_synced = 1 where session_item_id = ?", new Object[]{sessionItemId}
                        );
                        ErrorHandler.logInfo("Exiting success condition");
                    }

                    // One failure makes the final result false, while later sessions in the loop
                    // still get their own attempt.
                    allRequestIsSuccessFul = allRequestIsSuccessFul && responseFromServer;

                    responseCursor.close();

                }
            } while (sessionItemCursor.moveToNext());
            sessionItemCursor.close();
        } else {
            ErrorHandler.logInfo("SessionItems: !sessionCursor.moveToFirst() == true so function returned");
            return true;
        }
        return allRequestIsSuccessFul;
    }
}
