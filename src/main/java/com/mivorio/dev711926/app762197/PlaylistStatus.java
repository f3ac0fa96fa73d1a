package com.mivorio.dev711926.app762197;

/**
 * The step a playlist manager is at, or how its last step ended. Stored by name in the manager's
 * preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses any status saved under the old name.
     */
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
