/*
 * Static registration fields that are shared between screens.
 */
package com.alrovio.cloudpiling.state;

public class RegisterForm {
    /**
     * These stay null until they are assigned or until clear sets each one to an empty string.
     */
    public static String
            mobile,
            password,
            code,
            truename,
            idNumber,
            call;

    public static void clear() {
        mobile = "";
        password = "";
        code = "";
        truename = "";
        idNumber = "";
        call = "";
    }
}
