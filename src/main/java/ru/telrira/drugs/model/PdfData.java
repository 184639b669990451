/*
 * Data holder for one registration's documents: a list of file names, a string-keyed map of
 * FileData, and registration fields such as number, status, dosage, holder and country.
 */
package ru.telrira.drugs.model;

import java.util.ArrayList;
import java.util.HashMap;

public class PdfData {

    public ArrayList<String> files = new ArrayList<String>();
    public HashMap<String,FileData> files_data = new HashMap<String,FileData>();

    public String registration_number = "";
    public String guid = "";
    public String status = "";
    public String dosage = "";
    public String holder = "";
    public String holder_str = "";
    public String country = "";

    /**
     * False unless set.
     */
    public boolean with_description = false;

    public PdfData() {

    }

}
