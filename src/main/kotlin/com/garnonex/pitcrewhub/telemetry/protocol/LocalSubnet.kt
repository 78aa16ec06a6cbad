package com.garnonex.pitcrewhub.telemetry.protocol

/**
 * An active local IPv4 address and its broadcast address, if any.
 */
data class LocalSubnet(
    val localIp: String,
    val broadcastIp: String? = null
) {
    /**
     * Generates a list of IP addresses for fast subnet probing.
     * Targets .1 to .254 for the /24 range, skipping this host's own address.
     */
    fun getSubnetProbeIps(): List<String> {
        val lastDotIndex = localIp.lastIndexOf('.')
        if (lastDotIndex == -1) return emptyList()
        
        val prefix = localIp.substring(0, lastDotIndex + 1)
        // A non-numeric last part gives -1, so no address is skipped.
        val myLastOctet = localIp.substring(lastDotIndex + 1).toIntOrNull() ?: -1
        
        return (1..254).mapNotNull { i ->
            if (i != myLastOctet) "$prefix$i" else null
        }
    }
}
