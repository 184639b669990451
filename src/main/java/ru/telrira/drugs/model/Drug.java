/*
 * Data holder for a drug: identifiers, Russian and English names, a price range, flags and its
 * list of forms.
 */
package ru.telrira.drugs.model;

import java.util.ArrayList;

public class Drug {

    public Integer id;
    public String str_id = "";
    public String nameRu;
    public String nameEn;
    public Integer priceFrom;
    public Integer priceTo;
    public boolean is_homeopathy = false;

    public ArrayList<DrugForm> forms = new ArrayList<DrugForm>();

    public boolean is_adw = false;
    public boolean is_reference = false;
    public boolean is_active = false;

    public Drug() {

    }

    /**
     * Copies each field. The forms list is a new list, but it holds the same DrugForm objects, so
     * changes to a form show through both drugs.
     */
    public Drug(Drug drug) {
        id = drug.id;
        str_id = drug.str_id;
        nameRu = drug.nameRu;
        nameEn = drug.nameEn;
        priceFrom = drug.priceFrom;
        priceTo = drug.priceTo;
        is_homeopathy = drug.is_homeopathy;
        forms.addAll(drug.forms);

        is_adw = drug.is_adw;
        is_reference = drug.is_reference;
        is_active = drug.is_active;

    }
}
