/*
 * Plain data holder for a molecule's numeric id, string id and names.
 */
package ru.telrira.drugs.model;

public class Molecule {

    public int molecule_id;
    public String molecule_str_id;
    public String molecule_ru;
    public String molecule_en;

    public Molecule() {

    }
}
