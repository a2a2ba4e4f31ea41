// Stand-in for the Facebook SDK 3.x Session: opening it logs in at once as the stand-in user.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    private static final String KEY_TOKEN = "com.facebook.stand_in.token";

    private static Session sActiveSession;
    static String sUserId = "100000001";
    private static String sToken = "stand-in-token-100000001";

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private List<String> mPermissions = Collections.emptyList();
    private SessionState mState = SessionState.CREATED;
    private String mToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback mCallback;
        private List<String> mPermissions;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }
    }

    /** Used by tests: the Facebook user id and token that the next login answers. */
    public static void setStandInUser(String id, String token) {
        sUserId = id;
        sToken = token;
    }

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * allowLoginUI and the activity are ignored: the session always opens at once with no login
     * screen, while the SDK opens without its login UI only from a cached token.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        bundle.putString(KEY_TOKEN, session.mToken);
    }

    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        String token = bundle.getString(KEY_TOKEN);
        if (token == null) {
            return null;
        }
        Session session = new Session(context);
        session.mToken = token;
        session.mState = SessionState.CREATED_TOKEN_LOADED;
        session.addCallback(callback);
        return session;
    }

    /**
     * Opens at once and calls the callbacks before returning; an already open session just opens
     * again, where the SDK throws UnsupportedOperationException.
     */
    public final void openForRead(OpenRequest request) {
        if (request.mCallback != null) {
            addCallback(request.mCallback);
        }
        if (request.mPermissions != null) {
            mPermissions = request.mPermissions;
        }
        if (mToken == null) {
            mToken = sToken;
        }
        setState(SessionState.OPENED);
    }

    /**
     * Always false here; the SDK's returns true when the result came from its login screen.
     */
    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void closeAndClearTokenInformation() {
        mToken = null;
        setState(SessionState.CLOSED);
    }

    private void setState(SessionState state) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, state, null);
        }
    }

    public final SessionState getState() {
        return mState;
    }

    public final boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public final boolean isClosed() {
        return mState.isClosed();
    }

    public final String getAccessToken() {
        return mToken;
    }

    public final List<String> getPermissions() {
        return mPermissions;
    }

    public final void addCallback(StatusCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }
}
