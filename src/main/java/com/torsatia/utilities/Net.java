package com.torsatia.utilities;

import android.content.Context;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

public class Net {

	// The device's own addresses, "bits" long (32: IPv4, 128: IPv6), as text.
	// Loopback is left out: no other computer reaches the watch there.
	public static ArrayList<String> getIpAddress(Context context, int bits)
			throws Exception {
		ArrayList<String> ips = new ArrayList<String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface
				.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (!address.isLoopbackAddress()
						&& address.getAddress().length * 8 == bits) {
					ips.add(address.getHostAddress());
				}
			}
		}
		return ips;
	}
}
