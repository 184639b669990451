/*
 * Holds one registration entry of a drug form and renders it as a small HTML fragment for display.
 */
package ru.telrira.drugs.model;

import java.util.ArrayList;

public class FormData {

    public String reg_number = "";
    public String dosage = "";
    public String holder = "";
    public ArrayList<String> manufacturersArray = new ArrayList<String>();

    public ArrayList<String> fsManufacturersArray = new ArrayList<String>();

    public boolean is_reference = false;
    public boolean is_active = false;


    public FormData() {

    }

    /**
     * Builds the fragment in a fixed order: the registration number in bold, then the holder and
     * dosage lines, then each manufacturers list under its own heading. A list section is skipped
     * when the list is null or empty, so an entry with no manufacturers yields only the first
     * three lines. With manufacturersArray ["A", "B"], the first section is the heading followed
     * by "A<br>B<br>".
     */
    public String toHtml() {
        StringBuilder builder = new StringBuilder();
        builder.append("<b>" + reg_number + "</b><br>");
        builder.append("<b>Р/У:</b> " + holder + "<br>");
        builder.append("<b>Дозировка:</b> " + dosage + "<br>");

        if (manufacturersArray != null && manufacturersArray.size() > 0) {
            builder.append("<b>Производство</b><br>");
            for (String man : this.manufacturersArray) {
                builder.append(man + "<br>");
            }
        }

        if (fsManufacturersArray != null && fsManufacturersArray.size() > 0) {
            builder.append("<b>Производство субстанции</b><br>");
            for (String man : this.fsManufacturersArray) {
                builder.append(man + "<br>");
            }
        }
        return builder.toString();
    }
}
