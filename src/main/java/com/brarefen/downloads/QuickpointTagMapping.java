package com.brarefen.downloads;

/**
 * Plain record linking a quickpoint to a tag.
 */
class QuickpointTagMapping {
    public Integer id;
    public Integer quickpoint_id;
    public Integer quickpoint_tag_id;
}
