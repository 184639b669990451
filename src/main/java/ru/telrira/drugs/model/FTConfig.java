/*
 * Holds one on/off setting as a boxed Boolean that starts as false rather than null.
 */
package ru.telrira.drugs.model;

public class FTConfig {

    public Boolean isEnabled = false;

}
