package com.brarefen.downloads;

/**
 * Plain record of a subject.
 */
class Subject {
    public Integer id;
    public String name;
}
