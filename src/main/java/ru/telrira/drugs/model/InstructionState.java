/*
 * Pairs a drug id and instruction key with the instruction and its loading state.
 */
package ru.telrira.drugs.model;

public class InstructionState {

    public String drug_str_id;
    public String instruction_key;
    public Instruction instruction;
    /** 1 loading, 2 loaded, 3 failed (as PdfState). */
    public int state;

    public InstructionState() {

    }
}
