// Stand-in for the Facebook SDK 3.x HttpMethod: the methods a stand-in Request is made with.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
