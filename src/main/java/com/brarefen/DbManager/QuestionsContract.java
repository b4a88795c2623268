/*
 * Defines the content URI and MIME type strings for the questions table served by the sync content
 * provider, plus a helper that builds the URI of one row.
 */
package com.brarefen.DbManager;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brarefen.sync.QuestionProvider;

public final class QuestionsContract {
    /*
      Inner Class for Defining Questions Table
     */
    public static class QuestionDb implements BaseColumns {
        public static final Uri CONTENT_URI = QuestionProvider.BASE_CONTENT_URI.buildUpon()
                .appendPath("questions").build();
        public static final String CONTENT_TYPE = "ib.android.cursor.dir/" + CONTENT_URI + "/questions";
        public static final String CONTENT_ITEM_TYPE = "ib.android.cursor.item/" + CONTENT_URI + "/questions";

        /**
         * For example, id 42 gives the questions URI with /42 appended, which addresses a single
         * row.
         */
        public static Uri buildQuestionUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
