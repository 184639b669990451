/*
 * Plain data holder for a drug instruction. It has identifying strings, source and brand fields,
 * PDF references, and one text field for each section. exists starts false and loading_month
 * starts at 0, and every section field stays null until something fills it.
 */
package ru.telrira.drugs.model;

public class Instruction {

    public String sha1;
    public boolean exists = false;
    public String source;
    public String drug_str_id;
    public String pharmaceutical_form_str_id;
    public String pharmaceutical_form;
    public String changing_drug_name;
    public String brand_site;
    public String pdf_file;
    /**
     * pdf and local_pdf are two separate PdfFile references, and nothing in this class links them
     * to pdf_file.
     */
    public PdfFile pdf;
    public PdfFile local_pdf;
    public int loading_month = 0;

    public String what_contains;
    public String description;
    public String pharmacodynamics;
    public String pharmacokinetics;
    public String indications_for_use;
    public String contraindications;
    public String precautions;
    public String use_in_pregnancy_and_lactation;
    public String dosage_and_administration;
    public String adverse_effects;
    public String overdosage;
    public String interactions_with_other_medicines;
    public String special_warnings;
    public String effects_on_the_ability_to_drive_and_use_machines;
    public String presentation;
    public String shelf_life;
    public String storage_conditions;
    public String conditions_of_leave_from_pharmacies;

    public Instruction() {

    }
}
