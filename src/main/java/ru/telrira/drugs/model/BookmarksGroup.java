/*
 * Plain data pair of a bookmarks group's key and its display title.
 */
package ru.telrira.drugs.model;

public class BookmarksGroup {

    public String key;
    public String title;

    public BookmarksGroup() {

    }
}
