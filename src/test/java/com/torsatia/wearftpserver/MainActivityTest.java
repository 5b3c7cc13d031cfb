/*
 * Exercises MainActivity's FTP server end to end under Robolectric. Each test opens a fresh
 * screen, taps the icon to toggle the server and reads the outcome from the text view, the icon
 * resource and the wake lock. It then probes port 2221 with real sockets and an Apache Commons FTP
 * client. Taps alternate start and stop, so the number of taps in a test decides the state it
 * checks.
 */
package com.torsatia.wearftpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets the toast queued during setup appear before screenOpensAndConnectionReportsFailure
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		activity = controller.get();
	}

	@After
	public void leave() {
		controller.pause().stop().destroy();
	}

	private String tap() {
		activity.findViewById(R.id.imageView1).performClick();
		// Once started, the text holds one URL per line; once stopped, it holds the press_start
		// string.
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	private int icon() {
		ImageView image = activity.findViewById(R.id.imageView1);
		// Gives the resource id the drawable was created from, for comparison with R.drawable.on
		// or off.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static String host(String text) {
		return text.split("\n")[0].replace("ftp://", "").replace(":2221", "");
	}

	private static void assertClosed(String host) throws Exception {
		// A completed connect means the port is still listening; a refused connect
		// (ConnectException) is the passing case.
		try (Socket socket = new Socket(host, 2221)) {
			fail("port 2221 still open");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void screenOpensAndConnectionReportsFailure() {
		assertEquals("onConnectionFailed", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.off, icon());
	}

	@Test
	public void tapStartsServerOnEachOwnAddress() throws Exception {
		String text = tap();

		for (String line : text.split("\n")) {
			// Each address must be IPv4, not loopback, belong to a local interface and accept
			// connections on 2221.
			assertTrue(line, line.matches("ftp://[0-9.]+:2221"));
			InetAddress address = InetAddress.getByName(host(line));
			assertTrue(address instanceof Inet4Address);
			assertFalse(address.isLoopbackAddress());
			assertTrue(NetworkInterface.getByInetAddress(address) != null);
			new Socket(address, 2221).close();
		}
		assertEquals(R.drawable.on, icon());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void usersLogInListUploadAndDownload() throws Exception {
		File home = Environment.getExternalStorageDirectory();
		home.mkdirs();
		// listNames sends NLST without -a, so this file shows up only if hidden files are listed
		// by default.
		new File(home, ".hidden").createNewFile();
		String host = host(tap());

		FTPClient ftp = new FTPClient();
		ftp.connect(host, 2221);
		assertTrue(ftp.login("ftpuser", "ftpuser"));
		// In passive mode the client opens the data connections, so the server never has to
		// connect back to the test.
		ftp.enterLocalPassiveMode();
		assertTrue(Arrays.asList(ftp.listNames()).contains(".hidden"));
		assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream("hello".getBytes())));
		assertEquals("hello", new String(Files.readAllBytes(new File(home, "up.txt").toPath())));
		ByteArrayOutputStream down = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("up.txt", down));
		assertEquals("hello", down.toString());
		ftp.disconnect();

		ftp.connect(host, 2221);
		// An anonymous login with an empty password must succeed, while a wrong password for
		// ftpuser must fail.
		assertTrue(ftp.login("anonymous", ""));
		ftp.disconnect();
		ftp.connect(host, 2221);
		assertFalse(ftp.login("ftpuser", "wrong"));
		ftp.disconnect();
	}

	@Test
	public void secondTapOrLeavingStopsServer() throws Exception {
		String host = host(tap());

		assertEquals(activity.getString(R.string.press_start), tap());
		assertEquals(R.drawable.off, icon());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertClosed(host);

		// Restarts the server so the test can check that pausing alone stops it.
		tap();
		controller.pause();
		assertEquals(R.drawable.off, icon());
		assertClosed(host);
	}

	@Test
	public void portTakenShowsErrorUntilFree() throws Exception {
		String host = host(tap());
		// Stops the server so the test's own socket can take the port.
		tap();

		try (ServerSocket taken = new ServerSocket()) {
			taken.bind(new InetSocketAddress(host, 2221));
			assertEquals(activity.getString(R.string.error_start), tap());
			assertEquals(R.drawable.off, icon());
		}
		// Once the socket closes at the end of try, the next tap must start the server on the same
		// host again.
		assertTrue(tap().startsWith("ftp://" + host));
	}
}
