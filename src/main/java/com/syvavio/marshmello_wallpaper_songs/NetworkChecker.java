/*
 * Answers whether the device has a usable network by looking for any interface that is up and not
 * loopback.
 */
package com.syvavio.marshmello_wallpaper_songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * No Context reaches this check, so it asks java.net whether a network interface other than
 * loopback is up.
 */
final class NetworkChecker {

	static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// A null enumeration is treated as no interfaces.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();

				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException exception) {
			// A failure while listing or querying interfaces counts as not connected.
			return false;
		}

		return false;
	}
}
