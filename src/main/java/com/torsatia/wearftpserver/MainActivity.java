package com.torsatia.wearftpserver;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.torsatia.utilities.Net;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfig;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.impl.listing.DirectoryLister;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultConnectionConfig;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.PropertiesUserManager;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Connection changes and incoming messages only produce a toast through these callbacks.
 */
public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, MessageApi.MessageListener {
	private static final String START_SERVER = "/start_server";
	private static final String STOP_SERVER = "/stop_server";
	private static final long CONNECTION_TIME_OUT_MS = 100;
	/**
	 * Holds the text for the background sender thread; sendToast overwrites it before each thread
	 * starts.
	 */
	private String messageToSend;

	/**
	 * Set by retrieveDeviceNode to the first connected node's id; sendToast does nothing while it
	 * is null.
	 */
	String nodeId = null;
	GoogleApiClient client = null;
	/**
	 * Null while stopped. readIps sets it only after StartServerOnly returns, and stopServer sets
	 * it back to null.
	 */
	FtpServer server = null;
	/**
	 * Non-null only between adquireLock and releaseLock, which is while a server is running.
	 */
	PowerManager.WakeLock wakeLock = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The client is only built here; connecting happens in onStart.
		client = getGoogleApiClient(this);
		final WatchViewStub stub = findViewById(R.id.watch_view_stub);
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
			}
		});

	}

	public void onClickStartServer(View v) {

		// Taps are ignored while a server exists, so a second instance is never started on the
		// same port.
		if (null == server)
			readIps();

	}

	public void onClickStopServer(View v) {
		stopServer();
	}

	/**
	 * A single button toggles the server: a null server field starts it and anything else stops
	 * it.
	 */
	public void startStopClickHandler(View v) {
		if (this.server == null) {
			onClickStartServer(v);
		} else {
			onClickStopServer(v);
		}

	}

	private void stopServer() {
		if (server != null) {
			server.stop();
			// Clearing the field lets the next start tap build a fresh server.
			server = null;
			((TextView) findViewById(R.id.text))
					.setText(R.string.press_start);
			releaseLock();
			setButtonStopped();
		}
	}

	private GoogleApiClient getGoogleApiClient(Context context) {
		return new GoogleApiClient.Builder(context).addApi(Wearable.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
	}

	private void retrieveDeviceNode() {
		// await() blocks until the node list arrives, so the lookup runs on its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if ((client == null) || client.isConnected()
						|| client.isConnecting()) {
				}
				try {
					NodeApi.GetConnectedNodesResult res = Wearable.NodeApi
							.getConnectedNodes(client).await();
					if (res == null) {
						changeText("getConnectedNodes returns null!!!");
					} else {
						List<Node> nodes = res.getNodes();

						// With several nodes only the first id is kept. With none, nodeId keeps
						// whatever value it had before.
						if (nodes.size() > 0) {
							nodeId = nodes.get(0).getId();
							changeText("Node is:'" + nodeId + "'");
						}

						else
							changeText("Nodes size is 0!!!");
					}
				} catch (Exception ex) {
					changeText(ex.getMessage());
				}
			}
		}).start();
	}

	private void sendToast(String message) {
		if (nodeId != null) {
			messageToSend = message;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Wearable.MessageApi
								.sendMessage(client, nodeId, messageToSend,
										null)
								.setResultCallback(
										new ResultCallback<MessageApi.SendMessageResult>() {
											@Override
											public void onResult(
													MessageApi.SendMessageResult sendMessageResult) {

												sendMessageResult.getStatus()
														.isSuccess();
											}
										});
						// This text is set as soon as the send is queued, before the result
						// callback runs.
						changeText("Message sent.Node is:'" + nodeId + "'");
					} catch (Exception ex) {
						changeText(ex.getMessage());

					}
				}
			}).start();
		}
	}

	private void changeText(String newText) {
		TextView text_frase = findViewById(R.id.text);
		// Before the layout contains the text view, findViewById returns null and the update is
		// skipped.
		if (text_frase != null)
			text_frase.setText(newText);
	}

	private void readIps() {
		TextView text_frase = findViewById(R.id.text);

		try {
			ArrayList<String> ip = Net.getIpAddress(this, 32);
			// A null or empty address list shows the no-Wi-Fi message and starts nothing.
			if ((ip == null) || (ip.size() == 0)) {
				text_frase.setText(R.string.no_wifi);
			} else {
				int port = 2221;
				this.server = MainActivity.StartServerOnly(this, ip, port);

				String ips = "";
				for (String r : ip) {
					if (ips.length() > 0) {
						ips = ips + "\n";
					}
					ips = ips + "ftp://" + r + ":" + port;
				}
				text_frase.setText(ips);
				// The lock and the "on" image follow only a successful start, because a throw from
				// StartServerOnly jumps to the catch.
				adquireLock();
				setButtonStarted();
			}
		} catch (Exception ex) {
			text_frase.setText(R.string.error_start);
			// The server field stays null after a failure, so the next tap tries again.
			server = null;
		}

	}

	private void adquireLock() {

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

		// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and the bright lock
		// keeps it on while files are served.
		wakeLock = pm
				.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"WearFileTransferTag");
		wakeLock.acquire();

	}

	private void releaseLock() {
		if (wakeLock != null) {
			wakeLock.release();
			// Clearing the field makes later releaseLock calls with no lock held do nothing.
			wakeLock = null;
		}
	}

	private void setButtonStarted() {
		ImageView im = findViewById(R.id.imageView1);
		im.setImageResource(R.drawable.on);
	}

	private void setButtonStopped() {
		ImageView im = findViewById(R.id.imageView1);
		im.setImageResource(R.drawable.off);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (null != client) {
			try {
				client.connect();
			} catch (Exception ex) {
				changeText(ex.getMessage());
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// stopServer runs in both onPause and onStop. Its null check makes the second call a
		// no-op.
		stopServer();
		if (null != client) {
			// The listener is removed before disconnecting, matching the addListener call in
			// onConnected.
			Wearable.MessageApi.removeListener(client, this);
			client.disconnect();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopServer();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Toast.makeText(this, "onConnected", Toast.LENGTH_LONG).show();
		Wearable.MessageApi.addListener(client, this);

	}

	@Override
	public void onConnectionSuspended(int cause) {
		Toast.makeText(this, "onConnectionSuspended", Toast.LENGTH_LONG).show();

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Toast.makeText(this, "onConnectionFailed", Toast.LENGTH_LONG).show();

	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		Toast.makeText(this, "onMessageReceived", Toast.LENGTH_LONG).show();

	}

	public static FtpServer StartServerOnly(Context context,
			ArrayList<String> ip, int port) throws Exception {

		// Passive data connections use ports 2300 to 2399. Each listener advertises its own
		// address for them.
		String pasivePort = "2300-2399";
		String homeDir = Environment.getExternalStorageDirectory() + "";
		String userName = "ftpuser";
		String userPass = "ftpuser";
		boolean anonymous = true;
		boolean readOnly = false;
		boolean showHidden = true;

		FtpServerFactory serverFactory = new FtpServerFactory();
		// one listener per local address
		for (int i = 0; i < ip.size(); i++) {

			ListenerFactory factory = new ListenerFactory();
			{

				// set the port of the listener
				factory.setPort(port);
				// Binding each listener to one address makes the server reachable on every address
				// that readIps found.
				factory.setServerAddress(ip.get(i));
			}

			DataConnectionConfigurationFactory dccf = new DataConnectionConfigurationFactory();
			dccf.setPassivePorts(pasivePort);
			dccf.setActiveEnabled(true);// Enable hybrid mode:)
			// The passive address matches the listener's address, so clients are told to open data
			// connections to the address they connected to.
			dccf.setPassiveAddress(ip.get(i));
			DataConnectionConfiguration dcc = dccf
					.createDataConnectionConfiguration();
			factory.setDataConnectionConfiguration(dcc);
			String name = "default";
			// Listener names must differ. Indices 0, 1 and 2 give "default", "default1" and
			// "default2".
			if (i > 0) {
				name = name + i;
			}
			serverFactory.addListener(name, factory.createListener());
		}

		FtpServer server = serverFactory.createServer();
		// The named user and an anonymous user with an empty password share the same home
		// directory and write access.
		if (!userName.equals("")) {
			addUser(server, userName, userPass, homeDir, readOnly);
		}
		if (anonymous) {
			addUser(server, "anonymous", "", homeDir, readOnly);
		}

		// A static setting, so it affects listings for every user and listener.
		DirectoryLister.setShowHidden(showHidden);

		// start the server
		server.start();
		return server;

	}

	private static void addUser(FtpServer server, String userPar,
			String password, String home, boolean readOnly) {
		try {

			// The cast expects the factory's server to be a DefaultFtpServer. Any exception in
			// this block is caught and printed.
			UserManager um = ((DefaultFtpServer) server).getUserManager();
			BaseUser user = new BaseUser();
			user.setName(userPar);
			user.setPassword(password);
			user.setHomeDirectory(home);
			user.setEnabled(true);
			user.setMaxIdleTime(0); // no timeeout
			List<Authority> authorities = new ArrayList<Authority>();
			// Without WritePermission the user can only read.
			if (!readOnly) {
				authorities.add(new WritePermission());
			}
			// In Apache FtpServer, zero login limits and zero transfer rates mean no limit.
			int maxLogins = 0;
			int maxLoginsPerIp = 0;
			authorities.add(new ConcurrentLoginPermission(maxLogins,
					maxLoginsPerIp));

			int downloadRate = 0;
			int uploadRate = 0;
			authorities
					.add(new TransferRatePermission(downloadRate, uploadRate));

			user.setAuthorities(authorities);
			// Saving to the server's user manager is what lets this account log in.
			um.save(user);
			if (um instanceof PropertiesUserManager) {
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		{
			try {
				ConnectionConfig cc = ((DefaultFtpServer) server)
						.getConnectionConfig();
				if ((cc instanceof DefaultConnectionConfig)
						&& !((DefaultConnectionConfig) cc)
								.isAnonymousLoginEnabled()) {
					new ConnectionConfigFactory().setAnonymousLoginEnabled(true);
				}
			} catch (Exception ex) {
			}
		}
	}

}
