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
import com.kongzue.O000000o.O00000o0.O000000o_2;
import com.kongzue.basicplugin.util.O00000Oo_2;

import org.json.JSONObject;

public class ApiClient {

    public static void postSigned(final Activity activity, String url, O000000o_2 params, final JsonResponseListener successListener, final ErrorCallback errorCallback) {
        // These are static settings shared by every request, so they are set again on each call.
        com.kongzue.O000000o.O000000o_2.O000000o = true;
        com.kongzue.O000000o.O000000o_2.O00000Oo = CPApplication.API_BASE_URL;
        String token = O00000Oo_2.O000000o().O000000o(activity, "user", "token");
        // The token is added only when one is stored, so requests made before login go without it.
        if (token != null && !token.isEmpty()) {
            params.O000000o("token", token);
        }
        // Request signature: digest of the parameters combined with a salted per-user value
        String prefix = StringEncoder.encode(StringEncoder.digest("YOUR_SIGN_SALT"
                + O00000Oo_2.O000000o().O00000Oo(activity, "user", "uid")));
        // The sign is computed from the params as they stand here, after the token, and is then
        // added itself.
        String sign = StringEncoder.digest(StringEncoder.digest(params.O000000o()) + prefix);
        params.O000000o("sign", sign);

        com.kongzue.O000000o.O000000o_2.O000000o(activity, url, params, new com.kongzue.O000000o.O00000Oo.O00000Oo_2() {
            @Override
            public void O000000o(String s, Exception e) {
                // A body that is not JSON or has no status field goes to errorCallback.
                if (e == null) {
                    try {
                        JSONObject responseObj = new JSONObject(s);
                        // Status 4: the account has been logged in on another device
                        if (responseObj.getInt("status") == 4) {
                            com.kongzue.dialog.O00000Oo.O00000Oo_2.O000000o(activity, "错误", "该账号已在其他设备登录", "知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears cached items, app state and stored user data, then
                                    // returns to FirstActivity, so nothing from the old session
                                    // carries over.
                                    ItemCache.clear();
                                    AppState.clearAll();
                                    O00000Oo_2.O000000o().O000000o(activity, "user");
                                    com.kongzue.baseframework.util.ActivityStack.getInstance().finishAll();
                                    activity.startActivity(new Intent(activity, FirstActivity.class));
                                }
                            });
                        } else {
                            // Every status except 4, error statuses included, is passed on;
                            // callers must check status themselves.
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
