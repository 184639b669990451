/*
 * Holds one ad profile value as a single public string, with no logic.
 */
package ru.telrira.drugs.model;

public class AdProfileInfo {


    public String ad_profile;

}
