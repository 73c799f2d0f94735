/* Stand-in for the Facebook Android SDK 3.x Response: the Graph object (as JSON) or the error's message. */
package com.facebook;

import org.json.JSONObject;

public class Response {
    private final JSONObject graphObject;
    private final String error;

    Response(JSONObject graphObject, String error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public JSONObject getGraphObject() { return graphObject; }

    /**
     * A message string here, where the SDK gives a FacebookRequestError.
     */
    public String getError() { return error; }
}
