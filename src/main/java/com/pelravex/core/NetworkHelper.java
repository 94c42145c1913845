/*
 * Collects this device's IPv4 addresses as ints by walking every network interface and skipping
 * the ones that are down or loopback.
 */
package com.pelravex.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class NetworkHelper {

    /**
     * IPv4 addresses of the interfaces that are up, loopback left out, each as an int in network
     * byte order (192.168.0.1 is 0xC0A80001).
     */
    static int[] getLocalAddresses() {
        ArrayList<Integer> addresses = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        addresses.add(ByteBuffer.wrap(address.getAddress()).getInt());
                    }
                }
            }
        } catch (SocketException e) {
            // On failure the addresses gathered so far are still returned, which may be none.
            Log.e("-- getLocalAddresses() failed", e);
        }
        // Copies the boxed list into a plain int array, which is empty when no interface
        // qualifies.
        int[] result = new int[addresses.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = addresses.get(i);
        }
        return result;
    }
}
