// Stand-in for the Facebook SDK 3.x Response: the stand-in requests never fail.
package com.facebook;

public class Response {

    Response() {
    }

    public final Object getError() {
        return null;
    }
}
