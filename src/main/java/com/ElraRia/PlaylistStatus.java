/*
 * Enumerates the states a playlist manager reports, grouped by what it is doing (loading,
 * expanding or saving), each with its own error value.
 */
package com.ElraRia;

/**
 * What a playlist manager is doing or last did; the managers keep it in their shared preferences
 * under "STATUS" and send it with their broadcasts.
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
