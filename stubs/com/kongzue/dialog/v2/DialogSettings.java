/*
 * Stand-in for the global settings of the kongzue Dialog library (v2), which no registry serves.
 * The app sets the dialog style here once at start; these replacements draw a single style, the
 * platform AlertDialog, so the value is only kept.
 */
package com.kongzue.dialog.v2;

public class DialogSettings {
    public static int style;
}
