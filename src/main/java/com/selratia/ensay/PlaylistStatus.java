/*
 * Lists the load, expansion and save states. Renaming a constant breaks reading stored names back,
 * since valueOf throws on unknown names.
 */
package com.selratia.ensay;

/**
 * The state of a PlaylistManager. The names are stored in preferences and sent as the STATUS extra,
 * and are read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
