package com.ixvino.lgucacahandkaoffln;

/**
 * The state of a playlist manager's last request. The managers store the name in preferences and
 * read it back with valueOf, so a renamed constant breaks reading older values.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
