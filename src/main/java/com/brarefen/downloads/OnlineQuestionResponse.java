package com.brarefen.downloads;

/**
 * Plain record of one answer to a question in a test session, as the server sends it.
 */
public class OnlineQuestionResponse {
    public String session_item_id;
    public Integer question_id;
    public Integer position;
    public Integer result;
    public Integer duration;
    public Integer response;
    public Integer solution_request_time;
    public Integer hint_request_time;
    public Boolean verified;
    public String verified_at;
    public Integer version;
    public Integer question_type;
    public String rich_response;
}
