/*
 * Checks under Robolectric that the manifest starts AppSealingApplication, whose startup fills
 * Covault's report id and API levels. It then calls Covault.setDeviceInfos directly with a
 * recording callback to see which values reach the engine and in what order.
 */
package com.privofen.appsealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppSealingApplicationTest {

	// ReportID is static: cleared so that each start must set it again
	@After
	public void forgetReportId() {
		Covault.ReportID = null;
	}

	@Test
	public void appStartsFromManifestAndHandsDeviceInfoToEngine() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppSealingApplication);
		assertNotNull(Covault.ReportID);
		// These expectations hold only when the runtime reports API 35 and the app targets 34, so
		// the minimum is 34.
		assertEquals(35, AppSealingApplication.sdkVersion);
		assertEquals(34, AppSealingApplication.dependentSdkVersion);
	}

	@Test
	public void deviceInfoHandsOverAppVersionAndReportId() {
		final Map<String, String> infos = new LinkedHashMap<>();
		// The list keeps call order, so its last entry shows that LAST_DATA is handed over after
		// every other key.
		final List<String> keys = new ArrayList<>();
		Covault.setDeviceInfos(RuntimeEnvironment.getApplication(), new NativeSetDeviceInfo() {
			@Override
			public void setDeviceInfo(String key, String value) {
				infos.put(key, value);
				keys.add(key);
			}
		});
		assertEquals("1.0.19", infos.get("APP_VERSION_NAME"));
		assertEquals("48", infos.get("APP_VERSION_CODE"));
		assertEquals("com.belnovio.cot", infos.get("RUNTIME_PACKAGENAME"));
		assertEquals(Covault.ReportID, infos.get("GUID"));
		assertEquals("LAST_DATA", keys.get(keys.size() - 1));
		assertEquals("DONE", infos.get("LAST_DATA"));
	}
}
