/*
 * Loads the native security library during zygote preload, first by library name and, if that
 * throws, by absolute path from the app's native library directory; a second failure is only
 * logged.
 */
package com.privofen.appsealing;

import android.app.ZygotePreload;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;

public class AppSealingZygote implements ZygotePreload {

	private final static String TAG_NAME = "AppSealingZygote";
	private static final String APPSEC_LIBRARY_NAME = "covault-appsec";

	@Override
	public void doPreload(ApplicationInfo appInfo) {
		String errMsg = "";
		try{
			System.loadLibrary( APPSEC_LIBRARY_NAME );
		} catch(UnsatisfiedLinkError e) {
			errMsg = e.getLocalizedMessage();
		} catch(Exception e) {
			errMsg = e.getLocalizedMessage();
		}

		if( !errMsg.equals("") ){
			// System.mapLibraryName gives the platform file name, for example libcovault-appsec.so
			// on Android.
			File lib = new File( appInfo.nativeLibraryDir, System.mapLibraryName( APPSEC_LIBRARY_NAME ) );
			String loadErrMsg = "";
			try{
				if( lib.exists() ){
					System.load( lib.getAbsolutePath() );
				}
			} catch(UnsatisfiedLinkError e) {
				loadErrMsg = e.getLocalizedMessage();
			} catch(Exception e) {
				loadErrMsg = e.getLocalizedMessage();
			}
			if( !loadErrMsg.equals("") ){
				Log.d(TAG_NAME, "doPreload, failed to load appsec so" );
			}
		}
	}
}
