package com.brarefen.downloads;

/**
 * Plain record of a chapter. active is a primitive, so a missing value reads false.
 */
class Chapter {
    public Integer id;
    public String name;
    public String seo_title;
    public Integer position;
    public String image;
    public Integer subject_id;
    public boolean active;
    public String file_url;
    public String previous_paper_file_url;
    public Boolean show_quickpoint;
    public Integer quickpoint_version;
    public String quickpoint_file_url;
    public Boolean show_video_solutions;
}
