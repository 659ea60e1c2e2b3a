// Stand-in for Facebook's Android SDK's GraphResponse: the sign-in service cannot be had here; GraphRequest's
// stand-in fills it from the sign-in settings.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final String rawResponse;
    private final JSONObject jsonObject;

    GraphResponse(String rawResponse, JSONObject jsonObject) {
        this.rawResponse = rawResponse;
        this.jsonObject = jsonObject;
    }

    /** The answer's body; for an error, the error's JSON. */
    public String getRawResponse() {
        return rawResponse;
    }

    /** The answer, or null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
