package com.brarefen.downloads;

/**
 * Plain record of a comprehension passage that questions refer to.
 */
class ComprehensionQuestion {
    public Integer id;
    public String comprehension_text;
    public Integer subject_id;
    public String supporting_picture;
    public String supporting_picture_size;
}
