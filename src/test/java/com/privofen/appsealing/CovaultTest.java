/*
 * Checks that the native engine loads through the zygote preload hook and through Covault's static
 * loader.
 */
package com.privofen.appsealing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CovaultTest {

	@Test
	public void zygotePreloadLoadsEngine() {
		new AppSealingZygote().doPreload(RuntimeEnvironment.getApplication().getApplicationInfo());
		// Passes only if preload writes nothing to the log under this tag.
		assertTrue(ShadowLog.getLogsForTag("AppSealingZygote").isEmpty());
		Covault.nativeSetDeviceInfo("KEY", "VALUE");
	}

	@Test
	public void libraryLoadingGoesThroughEngine() {
		assertTrue(Covault.loadLibraryStatic("covault-appsec"));
		// An unknown name yields false instead of an exception.
		assertFalse(Covault.loadLibraryStatic("no-such-library"));
		// System.mapLibraryName gives the platform file name, so load receives a full path.
		File engine = new File(System.getProperty("java.library.path"), System.mapLibraryName("covault-appsec"));
		Covault.load(engine.getAbsolutePath());
	}
}
