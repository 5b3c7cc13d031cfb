/*
 * Checks how ListenerService maps a phone message path to a broadcast. A start path in any letter
 * case and a stop path each send exactly one broadcast with the matching action, and any other
 * path sends none. Every case also expects a toast showing the path.
 */
package com.torsatia.wearftpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {

	private List<Intent> receive(String path) {
		Robolectric.setupService(ListenerService.class).onMessageReceived(Launcher.event(path));
		// The toast must carry the path unchanged, so "/START_SERVER" keeps its capitals.
		assertEquals(path, ShadowToast.getTextOfLatestToast());
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	@Test
	public void startPathInAnyCaseBroadcastsStart() {
		List<Intent> sent = receive("/START_SERVER");

		assertEquals(1, sent.size());
		assertEquals("com.torsatia.ftpserver.StartFtpServerPro", sent.get(0).getAction());
		// This flag lets the broadcast reach the receiving app even while it is stopped.
		assertTrue((sent.get(0).getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
	}

	@Test
	public void stopPathBroadcastsStop() {
		List<Intent> sent = receive("/stop_server");

		assertEquals(1, sent.size());
		assertEquals("com.torsatia.ftpserver.StopFtpServerPro", sent.get(0).getAction());
	}

	@Test
	public void otherPathOnlyShowsToast() {
		assertEquals(0, receive("/other").size());
	}
}
