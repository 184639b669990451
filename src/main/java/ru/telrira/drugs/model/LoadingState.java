/*
 * Lists the states of a load: not started, in progress, done, or failed.
 */
package ru.telrira.drugs.model;

public enum LoadingState {
    NONE,
    LOADING,
    LOADED,
    FAILED
}
