/*
 * Drives AppSealingIPService under Robolectric with Intents carrying an int under "ppp" and a
 * reply Messenger under "hhh". Each test then waits on the main looper until the service sends
 * that int back as a message's what. The tests cover a bound request, a started request after
 * which the service stops itself, overlapping starts that must each reach their own Messenger, and
 * a bind with no extras, which yields no binder.
 */
package com.privofen.appsealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppSealingIPServiceTest {

	/**
	 * Collects replies for request(int). The overlap test clears it each round and gives the first
	 * request of a round its own list.
	 */
	private final List<Integer> replies = new ArrayList<>();

	private Intent request(int value) {
		return request(value, replies);
	}

	private Intent request(int value, final List<Integer> replies) {
		// The Handler runs on the main looper, so replies are recorded only when await idles that
		// looper.
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(msg.what);
			}
		});
		return new Intent(RuntimeEnvironment.getApplication(), AppSealingIPService.class)
				.putExtra("ppp", value)
				.putExtra("hhh", messenger);
	}

	// runs the main looper until the condition holds or five seconds pass
	private static boolean await(Callable<Boolean> condition) throws Exception {
		for( int i = 0; i < 100; i++ ) {
			shadowOf(Looper.getMainLooper()).idle();
			if( condition.call() ) return true;
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void boundRequestIsAnsweredByEngine() throws Exception {
		Intent intent = request(7);
		AppSealingIPService service = Robolectric.buildService(AppSealingIPService.class, intent).create().get();
		assertNotNull(service.onBind(intent));
		assertTrue(await(() -> replies.contains(7)));
	}

	@Test
	public void startedRequestIsAnsweredThenServiceStopsItself() throws Exception {
		Intent intent = request(9);
		AppSealingIPService service = Robolectric.buildService(AppSealingIPService.class, intent).create().get();
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
		assertTrue(await(() -> replies.contains(9)));
		// Checked right after the reply arrives, to show that the stop comes later than the
		// answer.
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertTrue(await(() -> shadowOf(service).isStoppedBySelf()));
	}

	@Test
	public void overlappingStartsAreEachAnsweredToTheirOwnMessenger() throws Exception {
		AppSealingIPService service = Robolectric.buildService(AppSealingIPService.class).create().get();
		// a start's worker thread often runs only after the next start has arrived
		for( int i = 0; i < 5; i++ ) {
			List<Integer> firstReplies = new ArrayList<>();
			replies.clear();
			Intent first = request(1, firstReplies);
			Intent second = request(2);
			// Start ids 2i+1 and 2i+2 keep rising across rounds: round 0 uses 1 and 2, and round 4
			// uses 9 and 10.
			service.onStartCommand(first, 0, 2 * i + 1);
			service.onStartCommand(second, 0, 2 * i + 2);
			assertTrue(await(() -> firstReplies.contains(1) && replies.contains(2)));
			assertEquals(List.of(1), firstReplies);
			assertEquals(List.of(2), replies);
		}
	}

	@Test
	public void bindWithoutExtrasGivesNoBinder() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppSealingIPService.class);
		AppSealingIPService service = Robolectric.buildService(AppSealingIPService.class, intent).create().get();
		assertNull(service.onBind(intent));
	}
}
