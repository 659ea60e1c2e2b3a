// Stand-in for Facebook's Android SDK's GraphRequest: the sign-in service cannot be had here; the Graph API
// paths the app asks for ("me" and "/me/friends") are answered from the sign-in settings (stubs/signin.properties
// or the file named by -Dvelmenix.signin), posted to the main thread after executeAsync() returns.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.SignInSettings;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    /**
     * The parameters and httpMethod arguments are ignored here, unlike the SDK, which sends them
     * with the request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /** Kept for the callers; the answer always holds every field the settings give. */
    public void setParameters(Bundle parameters) {
    }

    /**
     * Unlike the SDK, which returns a GraphRequestAsyncTask and sends the request on a background
     * thread, this builds the answer at once on the calling thread and returns nothing; only the
     * callback is posted to the main looper.
     */
    public void executeAsync() {
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        // Any other path throws here, where the SDK would send it to the Graph API.
        if (!graphPath.equals("me") && !graphPath.equals("me/friends")) {
            throw new UnsupportedOperationException("the Graph API stand-in answers only me and /me/friends, not " + graphPath);
        }
        try {
            if (accessToken == null || accessToken.isExpired()) {
                JSONObject error = new JSONObject().put("error",
                        new JSONObject().put("message", "An active access token is needed: sign in first"));
                return new GraphResponse(error.toString(), null);
            }
            SignInSettings person = SignInSettings.read();
            JSONObject object;
            if (graphPath.equals("me")) {
                object = new JSONObject()
                        .put("id", person.id)
                        .put("email", person.email)
                        .put("name", person.name())
                        .put("first_name", person.firstName)
                        .put("last_name", person.lastName);
            } else {
                object = new JSONObject()
                        .put("data", new JSONArray())
                        .put("summary", new JSONObject().put("total_count", person.friendsCount));
            }
            return new GraphResponse(object.toString(), object);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
