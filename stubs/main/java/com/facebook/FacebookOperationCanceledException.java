// Stand-in for the Facebook SDK 3.x exception for a login the user cancelled (the stand-in never cancels).
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
