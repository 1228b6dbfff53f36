/*
 * Lists the load, expand and save stages of a playlist manager, together with their success,
 * failure and cancel outcomes.
 */
package com.torvevio.soudan.sonlikaer;

/**
 * Status of a playlist manager. The names are persisted and broadcast, so they must not change.
 */
public enum ExpandStatus
{
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    EXPANDED,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
