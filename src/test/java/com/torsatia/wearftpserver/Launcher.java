/*
 * Drives the app under Robolectric for runs by hand, with no assertions, so each test passes
 * unless the code throws. `watch` launches MainActivity as the launcher would, taps the icon twice
 * around a pause and prints the toast and screen text. `message` passes ListenerService a phone
 * message whose path comes from the `path` property, then prints the toast and every broadcast
 * sent.
 */
package com.torsatia.wearftpserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part under Robolectric, run by hand (see README):
 * "watch" opens the screen and starts the FTP server, "message" hands
 * ListenerService a message from the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void watch() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class, launch).setup();
		// Runs work queued on the main thread during setup, so the latest toast exists before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		MainActivity activity = controller.get();
		TextView text = activity.findViewById(R.id.text);
		activity.findViewById(R.id.imageView1).performClick();
		System.out.println(text.getText());
		// Long.getLong gives 0 when `seconds` is unset, so both taps run back to back; with
		// -Dseconds=30 the server stays up 30 s for a client to connect.
		Thread.sleep(Long.getLong("seconds", 0) * 1000);
		activity.findViewById(R.id.imageView1).performClick();
		System.out.println(text.getText());
		// Finishes the activity's lifecycle after the second tap.
		controller.pause().stop().destroy();
	}

	@Test
	public void message() {
		// Without -Dpath the message uses "/start_server".
		Robolectric.setupService(ListenerService.class).onMessageReceived(
				event(System.getProperty("path", "/start_server")));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// Lists each intent broadcast through the application during the test.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication())
				.getBroadcastIntents()) {
			System.out.println("broadcast: " + sent.getAction());
		}
	}

	/** A message from the phone, as Play services hands it to the service. */
	static MessageEvent event(final String path) {
		// Only the path varies: request id 0, no data and source node "phone" are fixed for every
		// message.
		return new MessageEvent() {
			public int getRequestId() {
				return 0;
			}

			public String getPath() {
				return path;
			}

			public byte[] getData() {
				return null;
			}

			public String getSourceNodeId() {
				return "phone";
			}
		};
	}
}
