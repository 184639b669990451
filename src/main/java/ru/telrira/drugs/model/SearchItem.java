/*
 * One search result row for a drug or a molecule. isAd starts false, which marks the row as an
 * ordinary result.
 */
package ru.telrira.drugs.model;

public class SearchItem {

    public int rowId;
    public String title;
    public String data;
    public int objectId;
    public String objectStrId;
    /** 1 = drug, 2 = molecule. */
    public int objectType;
    /** For a drug: 1 = homeopathy. */
    public int number;
    public boolean isAd = false;

    public SearchItem() {

    }
}
