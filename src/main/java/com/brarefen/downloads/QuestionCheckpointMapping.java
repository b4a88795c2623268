package com.brarefen.downloads;

/**
 * Plain record linking a question to a checkpoint.
 */
class QuestionCheckpointMapping {
    public Integer id;
    public Integer question_id;
    public Integer checkpoint_id;
    public Integer position;
}
