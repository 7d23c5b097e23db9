/*
 * Judges network presence only from the local interfaces, never by reaching a remote host.
 */
package com.brilaRia.hamidelkasri;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells from the device's own network interfaces whether it has a network.
 */
public class NetworkAvailability {
    /**
     * True when some interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces, and that
            // case counts as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface i = interfaces.nextElement();
                // isUp can throw a SocketException, which ends the scan with false even if a later
                // interface is up.
                if (i.isUp() && !i.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // The interfaces cannot be listed: no network
        }
        return false;
    }
}
