/*
 * Sets up the app process: once a base context is attached it records the API level that checks
 * depend on, and at creation it loads the native engine, hands device information through Covault
 * to it, then starts the report queue thread.
 */
package com.privofen.appsealing;

import android.app.Application;
import android.content.Context;
import android.os.Build;

public class AppSealingApplication extends Application {
	public static int sdkVersion = Build.VERSION.SDK_INT;
	// the level that the API checks depend on: the lower of the device's and the app's target
	public static int dependentSdkVersion = Build.VERSION.SDK_INT;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// On an API 35 device running an app that targets 34, this stores min(35, 34) = 34.
		dependentSdkVersion = Math.min(sdkVersion, base.getApplicationInfo().targetSdkVersion);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			System.loadLibrary("covault-appsec");
		} catch(UnsatisfiedLinkError | Exception e) {
		}
		Covault.setDeviceInfos(this, new NativeSetDeviceInfo() {
			@Override
			public void setDeviceInfo(String key, String value) {
				Covault.nativeSetDeviceInfo(key, value);
			}
		});
		AppSealingReport report = new AppSealingReport(this, getProcessName());
		report.init();
		report.startReportQueueProcessThread();
	}
}
