/*
 * Loads native libraries through a native hook and pushes device and app details to a native-side
 * setter. Each load method calls nativeLoadLibrary before the Java load, except load, which calls
 * it only for paths ending in libmain.so. setDeviceInfos reads telephony, locale, package, build,
 * Android ID and VM properties and hands each to the supplied NativeSetDeviceInfo as one key/value
 * call. Each call is wrapped so a failure skips just that key, and LAST_DATA=DONE is always the
 * final entry. ReportID is shared static state, generated once and reused by later calls.
 */
package com.privofen.appsealing;

import android.app.LocaleManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

final public class Covault {

	private Covault() { 
		
	}
	
    /**
     * Passes the same name as both the native hint and the library name; the success flag is
     * discarded.
     */
    public  static final void loadLibrary(String filename) {
        _loadLibrary(filename,filename);
    }
    
    public  static final boolean loadLibraryStatic(String filename) {
        return _loadLibrary("",filename);
    }
    
    /**
     * Makes up to two System.loadLibrary attempts 500 ms apart and returns false only if both
     * fail; errors and an interrupted sleep are swallowed, and the retry still runs after an
     * interrupt.
     */
    private  static final boolean _loadLibrary(String nativeFilename, String filename) {
        nativeLoadLibrary(nativeFilename);
        try {
            System.loadLibrary(filename);
            return true;
        } catch(UnsatisfiedLinkError | Exception e) {

        }
        // retry once after a short delay
        try {
            Thread.sleep(500);
        } catch(InterruptedException e) {

        }
        try {
            System.loadLibrary(filename);
            return true;
        } catch(UnsatisfiedLinkError | Exception e) {

        }
        return false;
    }

	/**
	 * Unlike _loadLibrary, errors from System.load propagate to the caller.
	 */
	public  static final void load(String filename) {
        if(filename.endsWith("libmain.so")) {
            nativeLoadLibrary("");
        }
		System.load(filename);
	}
	
	private native static void nativeLoadLibrary(String filename);

	/**
	 * Set on the first setDeviceInfos call if still null, then reused, so every report in the
	 * process carries the same GUID.
	 */
	public static String ReportID;
	public native static void nativeSetDeviceInfo(String key, String value);

	/**
	 * Joins with ", ", e.g. {"a","b"} gives "a, b"; while the result is still empty the next
	 * element replaces it, and a null array yields "".
	 */
	private static String stringArray2string(String[] arr){
		String ret = "";

		try {
			for(String tmpStr : arr){
				if(ret.length() < 1){
					ret = tmpStr;
				} else {
					ret += ", " + tmpStr;
				}
			}
		} catch (Exception ignored){}

		return ret;
	}

	/**
	 * Synchronized so concurrent callers neither interleave their key sequences nor race on
	 * ReportID.
	 */
	public synchronized static final void setDeviceInfos(Context context, NativeSetDeviceInfo nativeDeviceSetter) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Locale locale = Locale.getDefault();

		try { nativeDeviceSetter.setDeviceInfo("COUNTRY", telephonyManager.getNetworkCountryIso()); } catch (Exception ignored) { }

		// Branches use AppSealingApplication.dependentSdkVersion rather than reading
		// Build.VERSION.SDK_INT directly.
		int dependentSdkVersion = AppSealingApplication.dependentSdkVersion;

		// On API 33 and above the first per-app locale replaces the default; an empty list or any
		// Throwable keeps Locale.getDefault().
		if (dependentSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
			try {
				LocaleManager localeManager = context.getSystemService(LocaleManager.class);
				LocaleList locales = localeManager.getApplicationLocales();
				if (locales.size() > 0) {
					Locale l = locales.get(0);

					if (l != null) locale = l;
				}
			} catch (Throwable ignored) {
			}
		}

		try { nativeDeviceSetter.setDeviceInfo("LOCALE", locale.toString()); } catch (Exception ignored) { }
		try { nativeDeviceSetter.setDeviceInfo("RUNTIME_PACKAGENAME", context.getPackageName()); } catch (Exception ignored) { }

		try {
			String versionName = null;
			if (dependentSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
				versionName = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
			} else {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}

			nativeDeviceSetter.setDeviceInfo("APP_VERSION_NAME",versionName);
		} catch (Exception ignored) { }

		try {
			String versionCode = null;
			// Long version codes are used from API 28 on and the legacy int field below that.
			if (dependentSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
				versionCode = String.valueOf(context.getPackageManager()
						.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0))
						.getLongVersionCode());
			} else if (dependentSdkVersion >= Build.VERSION_CODES.P && dependentSdkVersion < Build.VERSION_CODES.TIRAMISU) {
				versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode());
			} else {
				versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			}

			nativeDeviceSetter.setDeviceInfo("APP_VERSION_CODE",versionCode);
		} catch (Exception ignored) { }

		try { nativeDeviceSetter.setDeviceInfo("OSVERSION", Build.VERSION.RELEASE); } catch (Exception ignored) { }
		try { nativeDeviceSetter.setDeviceInfo("MODEL", Build.MODEL.toUpperCase(Locale.US)); } catch (Exception ignored) { }
		try { nativeDeviceSetter.setDeviceInfo("MANUFACTURER",Build.MANUFACTURER.toUpperCase(Locale.US)); } catch (Exception ignored) { }

		// The raw ID is sent first, then replaced by an uppercase name-based (MD5) UUID for
		// ANDROID_ID and DEVICEID; if it is null or the lookup throws, both keys get "".
		String android_id = "";
		try{
			android_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if(android_id != null){
				try{
					nativeDeviceSetter.setDeviceInfo("ANDROID_RAW_ID", android_id);
				} catch (Exception ignored){}
				android_id = UUID.nameUUIDFromBytes(android_id.getBytes()).toString().toUpperCase(Locale.US);
			}
		} catch (Exception e){

		}
		try{
			nativeDeviceSetter.setDeviceInfo("ANDROID_ID", android_id);
		} catch(Exception e){}
		try{
			nativeDeviceSetter.setDeviceInfo("DEVICEID", android_id);
		} catch(Exception e){}


		try{ nativeDeviceSetter.setDeviceInfo("SDK_INT", String.valueOf(AppSealingApplication.sdkVersion)); } catch (Exception e){ }

		try{ nativeDeviceSetter.setDeviceInfo("ENV_DEVICE", Build.DEVICE); } catch (Exception e){}
		try{ nativeDeviceSetter.setDeviceInfo("ENV_HARDWARE", Build.HARDWARE); } catch (Exception e){}
		try{ nativeDeviceSetter.setDeviceInfo("ENV_PRODUCT", Build.PRODUCT); } catch (Exception e){}

		// On a device listing only one ABI, abis[1] throws, so ENV_CPU_ABI2 is skipped.
		if(dependentSdkVersion >= Build.VERSION_CODES.LOLLIPOP){
			String [] abis = Build.SUPPORTED_ABIS;
			try{ nativeDeviceSetter.setDeviceInfo("ENV_CPU_ABI", abis[0] != null ? abis[0] : "unknown"); } catch (Exception e){}
			try{ nativeDeviceSetter.setDeviceInfo("ENV_CPU_ABI2", abis[1] != null ? abis[1] : "unknown"); } catch (Exception e){}
		} else {
			try{ nativeDeviceSetter.setDeviceInfo("ENV_CPU_ABI", Build.CPU_ABI); } catch (Exception e){}
			try{ nativeDeviceSetter.setDeviceInfo("ENV_CPU_ABI2", Build.CPU_ABI2); } catch (Exception e){}
		}

		if(ReportID == null) {
		    // The millisecond timestamp string is turned into a name-based UUID.
		    ReportID = UUID.nameUUIDFromBytes(String.valueOf(System.currentTimeMillis()).getBytes()).toString();
		}

        try {
            nativeDeviceSetter.setDeviceInfo("GUID", ReportID);
        } catch (Exception ignored) {
        }

		try{ nativeDeviceSetter.setDeviceInfo("ENV_BOARD", Build.BOARD); } catch (Exception e){}
		try{ nativeDeviceSetter.setDeviceInfo("ENV_BRAND", Build.BRAND); } catch (Exception e){}
		try{ nativeDeviceSetter.setDeviceInfo("ENV_DISPLAY", Build.DISPLAY); } catch (Exception e){}

        try { nativeDeviceSetter.setDeviceInfo("", System.getProperty("java.vm.version")); } catch (Exception e){}
        try { nativeDeviceSetter.setDeviceInfo("KERNEL_VER", System.getProperty("os.version")); } catch (Exception e){}

        // Not wrapped in a try block, so a setter failure here reaches the caller; it is sent last
        // to mark the end of the data.
        nativeDeviceSetter.setDeviceInfo("LAST_DATA", "DONE");
	}
}
