/*
 * Package-private holder of five nullable Integer fields, with no behavior.
 */
package com.brarefen.downloads;

class TestsQuestions {
    public Integer id;
    public Integer question_type;
    public Integer test_id;
    public Integer question_id;
    public Integer position;
}
