/*
 * Data holder for one form of a drug, linked to it by drug_str_id. It carries composition and
 * classification text, an instruction key, registration entries, and lists of molecules, analogs,
 * ATC and FTG reference items, and manufacturers.
 */
package ru.telrira.drugs.model;

import java.util.ArrayList;

public class DrugForm {

    public String str_id;
    public String drug_str_id;
    public String name;

    public Integer composition_id;
    public String composition_name_ru;
    public String molecules_info;
    public String atc_info;
    public String ftg_info;

    public String instruction_key;
    /**
     * Unlike the other lists, this one starts as null, so readers must check it before iterating.
     */
    public ArrayList<FormData> formData;

    public ArrayList<Molecule> molecules = new ArrayList<Molecule>();
    public ArrayList<Drug> analogs = new ArrayList<Drug>();
    public ArrayList<RefBookItem> atc = new ArrayList<RefBookItem>();
    public ArrayList<RefBookItem> ftg = new ArrayList<RefBookItem>();

    public ArrayList<String> manufacturersArray = new ArrayList<String>();
    public ArrayList<String> fsManufacturersArray = new ArrayList<String>();

    public boolean is_reference = false;
    public boolean is_active = false;

    public DrugForm() {

    }
}
