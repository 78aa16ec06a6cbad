/*
 * Lists each usable local IPv4 address with its broadcast address by walking the host's network
 * interfaces, and any exception ends the walk, returning whatever was gathered so far.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import java.net.Inet4Address
import java.net.NetworkInterface

fun getActiveLocalSubnets(): List<LocalSubnet> {
    val results = mutableListOf<LocalSubnet>()
    try {
        val networkInterfaces = NetworkInterface.getNetworkInterfaces() ?: return results
        for (iface in networkInterfaces) {
            if (!iface.isUp || iface.isLoopback || iface.isPointToPoint || iface.isVirtual) continue
            for (addr in iface.interfaceAddresses) {
                val ip = addr.address
                if (ip is Inet4Address && !ip.isLoopbackAddress && !ip.isLinkLocalAddress) {
                    val hostAddr = ip.hostAddress ?: continue
                    // Broadcast stays null where the interface reports none, which LocalSubnet
                    // allows.
                    val broadcast = addr.broadcast?.hostAddress
                    results.add(LocalSubnet(localIp = hostAddr, broadcastIp = broadcast))
                }
            }
        }
    } catch (_: Exception) {}
    return results
}
