/*
 * Application subclass that sets up crash reporting, Fresco image loading and the dialog style
 * once per process, and holds the mode constants and base URLs; getMode always returns
 * MODE_WORKER.
 */
package com.alrovio.cloudpiling;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.kongzue.dialog.v2.DialogSettings;
import com.tencent.bugly.crashreport.CrashReport;

public class CPApplication extends Application {

	public static int MODE_CLIENT = 0x01;
	public static int MODE_WORKER = 0x02;
	public static int MODE_ADMIN = 0x03;

	public static String API_BASE_URL = "https://service.sample.example/";

	public static String IMAGE_BASE_URL = "http://files.sample.example/";
	public static int getMode() {
		return CPApplication.MODE_WORKER;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Reporting is started first, so a crash in the later setup steps is still reported.
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		Fresco.initialize(this);

		DialogSettings.style = 1;
	}
}
