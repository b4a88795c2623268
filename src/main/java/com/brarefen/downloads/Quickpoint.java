package com.brarefen.downloads;

/**
 * Plain record of a chapter's quickpoint; its position comes from its place in the file.
 */
class Quickpoint {
    public Integer id;
    public String title;
    public String text;
    public String supporting_text;
    public String supporting_picture;
    public String configuration;
}
