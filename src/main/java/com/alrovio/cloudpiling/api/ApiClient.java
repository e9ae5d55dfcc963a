/*
 * Sends signed POST requests to the API and passes the parsed JSON to the caller. Each call sets
 * the base URL and adds the stored token when there is one. It then adds a sign computed from all
 * parameters so far plus a per-user prefix. Status 4 replies log the user out instead of reaching
 * the caller. Other replies go to successListener, and any exception goes to errorCallback.
 */
package com.alrovio.cloudpiling.api;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.FirstActivity;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.cloudpiling.state.ItemCache;
import com.kongzue.baseframework.util.ActivityStack;
import com.kongzue.baseokhttp.HttpRequest;
import com.kongzue.baseokhttp.listener.ResponseListener;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Order matters: the token is added before the sign is computed, so the sign covers it, and
     * the sign is added last, so it is not part of its own digest.
     */
    public static void postSigned(final Activity activity, String url, Parameter params, final JsonResponseListener successListener, final ErrorCallback errorCallback) {
        HttpRequest.debugMode = true;
        HttpRequest.serviceUrl = CPApplication.API_BASE_URL;
        // Requests made before login carry no token; a null or empty stored token is skipped.
        String token = Preferences.getInstance().getString(activity, "user", "token");
        if (token != null && !token.isEmpty()) {
            params.add("token", token);
        }
        // Request signature: digest of the parameters combined with a salted per-user value
        String prefix = StringEncoder.encode(StringEncoder.digest("YOUR_SIGN_SALT"
                + Preferences.getInstance().getInt(activity, "user", "uid")));
        // Sign = digest(digest(parameter string) + prefix), where the prefix is the encoded digest
        // of the salt joined with the stored uid.
        String sign = StringEncoder.digest(StringEncoder.digest(params.toParameterString()) + prefix);
        params.add("sign", sign);

        HttpRequest.post(activity, url, params, new ResponseListener() {
            @Override
            public void onResponse(String s, Exception e) {
                if (e == null) {
                    try {
                        JSONObject responseObj = new JSONObject(s);
                        // Status 4: the account has been logged in on another device
                        if (responseObj.getInt("status") == 4) {
                            // On status 4, successListener is never called. Confirming the dialog
                            // clears the item cache, app state and the "user" preferences, then
                            // finishes every activity and restarts at FirstActivity.
                            MessageDialog.show(activity, "错误", "该账号已在其他设备登录", "知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ItemCache.clear();
                                    AppState.clearAll();
                                    Preferences.getInstance().clear(activity, "user");
                                    ActivityStack.getInstance().finishAll();
                                    activity.startActivity(new Intent(activity, FirstActivity.class));
                                }
                            });
                        } else {
                            successListener.onResponse(responseObj);
                        }
                    } catch (Exception ex) {
                        errorCallback.onError(ex);
                    }
                } else {
                    e.printStackTrace();
                    errorCallback.onError(e);
                }
            }
        });
    }
}
