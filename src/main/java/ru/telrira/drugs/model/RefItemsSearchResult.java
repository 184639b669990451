/*
 * A search request string together with its reference items, whose list starts out empty.
 */
package ru.telrira.drugs.model;

import java.util.ArrayList;

public class RefItemsSearchResult {

    public String request;
    public ArrayList<RefBookItem> items = new ArrayList<RefBookItem>();

    public RefItemsSearchResult() {

    }
}
