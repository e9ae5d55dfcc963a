/*
 * Receives the parsed API reply; ApiClient calls it for every status except 4.
 */
package com.alrovio.cloudpiling.callback;

import org.json.JSONObject;

public interface JsonResponseListener {
    void onResponse(JSONObject data);
}
