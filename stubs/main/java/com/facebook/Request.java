// Stand-in for the Facebook SDK 3.x Request: the "me" request answers the stand-in user and a POST keeps
// what was posted, both on the main thread; a session that is not open gets an error instead.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

    private static final List<Bundle> sPosts = new ArrayList<Bundle>();

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters == null ? new Bundle() : new Bundle(parameters);
        mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                final String id = Session.sUserId;
                callback.onCompleted(response.getError() != null ? null : new GraphUser() {
                    @Override
                    public String getId() {
                        return id;
                    }
                }, response);
            }
        });
    }

    /** Used by tests: the parameters of every POST so far, graph path under "graph_path". */
    public static List<Bundle> getStandInPosts() {
        synchronized (sPosts) {
            return new ArrayList<Bundle>(sPosts);
        }
    }

    /**
     * Returns nothing and sends nothing here; the SDK's executeAsync runs the request on another
     * thread and returns its RequestAsyncTask.
     */
    public final void executeAsync() {
        final Response response;
        if (mSession == null || !mSession.isOpened()) {
            response = new Response("session not open");
        } else {
            // Only POSTs are recorded, with the graph path added; GET and DELETE leave no trace.
            if (mHttpMethod == HttpMethod.POST) {
                Bundle post = new Bundle(mParameters);
                post.putString("graph_path", mGraphPath);
                synchronized (sPosts) {
                    sPosts.add(post);
                }
            }
            response = new Response(null);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }
}
