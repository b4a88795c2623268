package com.brarefen.downloads;

/**
 * Plain record of a checkpoint of a chapter.
 */
class Checkpoint {
    public Integer id;
    public String name;
    public Integer position;
    public Integer synopses_id;
    public Integer parent_id;
    public Integer chapter_id;
    public Integer total_question_count;
    public String file_url;
}
