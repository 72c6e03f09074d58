/*
 * Runs a native routine from the covault-appsec library on a background thread for each valid bind
 * or start request. Each request carries a Messenger under the extra "hhh" and an int under "ppp".
 * Both entry points read these extras and give up early if either is missing. They then make sure
 * the library is loaded and start a worker thread that calls ____. Started requests stop the
 * service by start id afterwards, while bind requests return a binder that exposes this service
 * instance.
 */
package com.privofen.appsealing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

import java.io.File;

public class AppSealingIPService extends Service {
	/**
	 * Only a successful load sets this flag, so loadLibrary skips work after one success but
	 * retries after a failure.
	 */
	private boolean bLoadedLibrary = false;

	private boolean loadLibrary(){
		if( bLoadedLibrary ) return bLoadedLibrary;
		try {
			System.loadLibrary("covault-appsec");
			bLoadedLibrary = true;
		} catch(UnsatisfiedLinkError | Exception e) {
			try {
				File sfile = new File(getApplicationInfo().nativeLibraryDir, System.mapLibraryName("covault-appsec"));
				if( sfile.exists() ) {
					System.load(sfile.getAbsolutePath());
					bLoadedLibrary = true;
				} else {
					stopSelf();
				}
			} catch(UnsatisfiedLinkError | Exception e1){
				stopSelf();
			}
		}
		return bLoadedLibrary;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		loadLibrary();
	}

	class AppSealingIPServiceBinder extends Binder {
		AppSealingIPService getService() {
			return AppSealingIPService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent){
		if( intent == null || intent.getExtras() == null ) return null;
		final int value = intent.getExtras().getInt("ppp");
		final Messenger messenger;
		// The API check reads AppSealingApplication.dependentSdkVersion; at TIRAMISU or higher it
		// uses the class-typed getParcelable overload.
		if( AppSealingApplication.dependentSdkVersion >= Build.VERSION_CODES.TIRAMISU ) messenger = intent.getExtras().getParcelable("hhh", Messenger.class);
		else messenger = intent.getExtras().getParcelable("hhh");
		// Without a Messenger no binder is returned, so the bind gets no IBinder.
		if( messenger == null ) return null;
		try {
			if( loadLibrary() ) {
				new Thread(
					new Runnable() {
						@Override
						public void run() {
							try {
								____(messenger, value);
							} catch(UnsatisfiedLinkError | Exception e){}
						}
					}
				).start();
			}
		} catch(UnsatisfiedLinkError | Exception e1){}
		// The binder is returned even when the library failed to load; in that case only the
		// worker thread is skipped.
		return new AppSealingIPServiceBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent == null || intent.getExtras() == null ) return Service.START_NOT_STICKY;

		final int value = intent.getExtras().getInt("ppp");
		final Messenger messenger;
		if( AppSealingApplication.dependentSdkVersion >= Build.VERSION_CODES.TIRAMISU ) messenger = intent.getExtras().getParcelable("hhh", Messenger.class);
		else messenger = intent.getExtras().getParcelable("hhh");
		if (messenger == null) return Service.START_NOT_STICKY;
		try {
			if( loadLibrary() ) {
				new Thread(
					new Runnable() {
						@Override
						public void run() {
							try {
								____(messenger, value);
								Thread.sleep(1000);
							} catch(UnsatisfiedLinkError | Exception e){
							} finally {
								// The service stops about one second after the native call of the
								// latest started request returns or throws.
								stopSelf(startId);
							}
						}
					}
				).start();
			}
		} catch(UnsatisfiedLinkError | Exception e1) {}

		// Not sticky: if the service is killed, the system does not recreate it to redeliver these
		// requests.
		return Service.START_NOT_STICKY;
	}

	// Implemented in the native covault-appsec library
	static private native void ____(Messenger messenger, int value);
}
