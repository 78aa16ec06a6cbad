package com.garnonex.pitcrewhub.telemetry.protocol

import co.touchlab.kermit.Logger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

/**
 * Thin wrapper around java.net.DatagramSocket for GT7 UDP communication.
 *
 * Lifecycle:
 *  - [bind] opens the socket and receives on the given port
 *  - [send] transmits a payload to a given address and port
 *  - [receive] blocks for at most the given timeout per call
 *  - [close] releases the socket
 */
class Gt7Socket {

    private var socket: DatagramSocket? = null
    private val logger = Logger.withTag("Gt7Socket")

    var lastSenderIp: String? = null
        private set

    /** Open the socket and bind to [receivePort]. */
    fun bind(receivePort: Int) {
        logger.i { "Binding to 0.0.0.0:$receivePort" }
        // A null address creates an unbound socket, so reuseAddress can be set before bind, where
        // it takes effect.
        socket = DatagramSocket(null).apply {
            try {
                reuseAddress = true
                // Allow receiving broadcast packets (e.g. 255.255.255.255).
                broadcast = true
                bind(InetSocketAddress("0.0.0.0", receivePort))
            } catch (e: Exception) {
                close()
                throw e
            }
        }
        logger.i { "Bound successfully" }
    }

    /**
     * Send [payload] to [ipAddress]:[port]. Does nothing if the socket is not bound.
     *
     * @param payload The packet to send
     * @param ipAddress The IP address of the console
     * @param port The port to send to
     */
    fun send(payload: ByteArray, ipAddress: String, port: Int) {
        // A host name here triggers a DNS lookup; a literal IP is parsed without one.
        val address = InetAddress.getByName(ipAddress)
        val packet = DatagramPacket(payload, payload.size, address, port)
        // When unbound this silently does nothing, whereas receive throws.
        socket?.send(packet)
    }

    /**
     * Attempt to receive a UDP packet into [buffer] with a [timeoutMs] wait window.
     * @return The number of bytes received, or 0 if the timeout expired.
     */
    fun receive(buffer: ByteArray, timeoutMs: Int): Int {
        val s = socket ?: throw IllegalStateException("Socket is not bound")
        // A timeout of 0 makes receive wait with no limit.
        s.soTimeout = timeoutMs
        val packet = DatagramPacket(buffer, buffer.size)
        return try {
            s.receive(packet)
            lastSenderIp = packet.address?.hostAddress
            // A datagram longer than the buffer is cut to buffer.size.
            packet.length
        } catch (_: SocketTimeoutException) {
            // A zero-length datagram also returns 0, the same as a timeout.
            0
        }
    }

    /** Close the socket and release resources. */
    fun close() {
        socket?.close()
        socket = null
        lastSenderIp = null
    }
}
