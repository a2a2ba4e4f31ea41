// Stand-in for the Facebook SDK 3.x SessionState: the states the stand-in Session passes through.
package com.facebook;

/**
 * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED states.
 */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isClosed() {
        return this == CLOSED || this == CLOSED_LOGIN_FAILED;
    }
}
