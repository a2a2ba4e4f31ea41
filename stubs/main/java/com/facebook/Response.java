// Stand-in for the Facebook SDK 3.x Response: the error is set only when the request's session was not open.
package com.facebook;

public class Response {

    private final Object mError;

    Response(Object error) {
        mError = error;
    }

    /**
     * An Object here, a string when set; the SDK's getError returns a FacebookRequestError.
     */
    public final Object getError() {
        return mError;
    }
}
