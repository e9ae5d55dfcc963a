/*
 * Process-wide static holder for activity references, the session token, flags and registration
 * form values. Callers read and write the fields directly, with no synchronization.
 */
package com.alrovio.cloudpiling.state;

import android.app.Activity;

import com.alrovio.cloudpiling.activity.AddWorkActivity;
import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.SubcontractorManageActivity;

public class AppState {
    public static MainActivity mainActivity = null;
    public static SubcontractorManageActivity subcontractorManageActivity = null;
    public static AddWorkActivity addWorkActivity = null;
    public static Activity currentActivity = null;
    public static Activity loginActivity = null;
    public static String pendingCompanyName;
    /**
     * These all start as empty strings rather than null. pendingCompanyName is the only String
     * left null at start.
     */
    public static String token = "", password = "", code = "", truename = "", idNumber = "", call = "", companyName = "";
    public static boolean isDriver = false, isLoggedIn = false;
    public static String uploadPath = "";
    public static boolean isCreated = false;
    /**
     * Resets the six form strings and leaves the token, the flags and the activity references
     * untouched. clearAll builds on this method.
     */
    public static void clearFormFields() {
        password = "";
        code = "";
        truename = "";
        idNumber = "";
        call = "";
        companyName = "";
    }
    /**
     * Also drops token, mainActivity, loginActivity and isCreated. Other activity references,
     * isDriver, isLoggedIn, pendingCompanyName and uploadPath keep their values.
     */
    public static void clearAll() {
        clearFormFields();
        token = "";
        mainActivity = null;
        loginActivity = null;
        isCreated = false;
    }

}
