/*
 * One reference-book entry with its parent link, names and drug count; hasChildren starts false.
 */
package ru.telrira.drugs.model;

public class RefBookItem {

    public int _id;
    public String id;
    public String parentId;
    public String en;
    public String ru;
    public boolean hasChildren = false;
    public int drugsNumber;

    public RefBookItem() {

    }
}
