/*
 * A search request string together with its result items, starting empty.
 */
package ru.telrira.drugs.model;

import java.util.ArrayList;

public class SearchResult {

    public String request;
    public ArrayList<SearchItem> items = new ArrayList<SearchItem>();

    public SearchResult() {

    }
}
