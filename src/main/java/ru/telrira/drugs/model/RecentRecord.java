/*
 * Plain data record for one recently viewed item, kept with its row id.
 */
package ru.telrira.drugs.model;

public class RecentRecord {

    public long rowid;
    public String title;
    public int objectId;
    public String objectStrId;
    /** 1 = drug, 2 = molecule. */
    public int objectType;
    public int number;

    public RecentRecord() {

    }
}
