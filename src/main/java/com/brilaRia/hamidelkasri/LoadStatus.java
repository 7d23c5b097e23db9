/*
 * Groups the states by operation: loading, expanding and saving each have a running state followed
 * by their possible outcomes.
 */
package com.brilaRia.hamidelkasri;

/**
 * The status of the most recent load, expand or save operation of a playlist manager.
 */
public enum LoadStatus {
    /**
     * UNKNOWN belongs to no operation.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
