/*
 * Plain holder for one question's data, with public fields and no behavior. Every field is a boxed
 * type, so each one can hold null when a value is absent. mod_id is the only Long; the other
 * numeric fields are Integer.
 */
package com.brarefen.downloads;

public class Question {

    public Integer id;
    public String question_text;
    public String answers;
    public Boolean available_offline;
    public String option_1;
    public String option_2;
    public String option_3;
    public String option_4;
    public Integer subject_id;
    public String supporting_picture;
    public Integer comprehension_question_id;
    public String solution_text;
    public String solution_supporting_picture;
    public String hint;
    public String hint_supporting_picture;
    public String image_option_1;
    public String image_option_2;
    public String image_option_3;
    public String image_option_4;
    public String notes;
    public Integer level;
    public Long mod_id;
    public String video_solution_uri;
    public String rich_answer;
    public String image_widths;
    public String complexity;
}
