/*
 * Opens the active Facebook session, or reuses one, then posts once through a Graph request and
 * reports the result with a toast before finishing. The session's login screen returns through
 * onActivityResult, which must be forwarded to the active session before the status callback can
 * fire. Both a failed or successful post and a closed session end in done().
 */
package com.talmetro.guardian.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.talmetro.guardian.R;
import com.talmetro.tools.LOG;

/**
 * Facebook target of the tag detail's help share: opens the Facebook session as the welcome
 * screen's login does, posts EXTRA_TEXT with the photo link given as EXTRA_TITLE to the user's
 * feed, says whether it was shared and finishes.
 */
public class TalmetroFacebookShareUI extends Activity {
    private static final Class C = TalmetroFacebookShareUI.class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = Session.getActiveSession();
        // A new session opens, with login UI allowed, when there is none or the current one is
        // already open or closed; a session that is neither is opened for read with the same
        // callback.
        if (session == null || session.isOpened() || session.isClosed()) {
            Session.openActiveSession(this, true, mStatusCallback);
        } else {
            session.openForRead(new Session.OpenRequest(this).setCallback(mStatusCallback));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the session never learns the login result and mStatusCallback is
        // not called.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    private final Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Only the first open or close counts: the post is made once.
            if (session.isOpened()) {
                session.removeCallback(this);
                post(session);
            } else if (state.isClosed()) {
                session.removeCallback(this);
                done(false);
            }
        }
    };

    private void post(Session session) {
        Bundle params = new Bundle();
        // Missing extras put null strings into the request parameters.
        params.putString("message", getIntent().getStringExtra(Intent.EXTRA_TEXT));
        params.putString("link", getIntent().getStringExtra(Intent.EXTRA_TITLE));
        new Request(session, "me/feed", params, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                LOG.d(C, "share error = " + response.getError());
                // Any error in the response counts as a failed share.
                done(response.getError() == null);
            }
        }).executeAsync();
    }

    private void done(boolean shared) {
        // Uses the application context, so the toast can outlive this activity once finish runs.
        Toast.makeText(getApplicationContext(), shared ? R.string.shared_on_facebook : R.string.share_on_facebook_failed,
                Toast.LENGTH_SHORT).show();
        finish();
    }
}
