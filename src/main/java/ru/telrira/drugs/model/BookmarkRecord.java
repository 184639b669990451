/*
 * Plain data record for one bookmark row; groupId starts as an empty string rather than null.
 */
package ru.telrira.drugs.model;

public class BookmarkRecord {

    public long rowid;
    public String title;
    public int objectId;
    public String objectStrId;
    public int objectType;
    public int number;
    public String groupId = "";

    public BookmarkRecord() {

    }
}
