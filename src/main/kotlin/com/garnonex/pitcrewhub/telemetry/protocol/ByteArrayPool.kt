package com.garnonex.pitcrewhub.telemetry.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thread-safe pool for recycling ByteArrays of a fixed size.
 */
class ByteArrayPool(
    val bufferSize: Int = Gt7PacketType.PACKET_TILDE.packetSize,
    val maxPoolSize: Int = 512
) {
    /**
     * removeLast and addLast make the pool LIFO, so the most recently released buffer is reused
     * first.
     */
    private val pool = ArrayDeque<ByteArray>(maxPoolSize)
    private val mutex = Mutex()

    /**
     * Acquires a buffer instance. Creates a new array if the cache is depleted.
     */
    suspend fun acquire(): ByteArray {
        mutex.withLock {
            // Pooled buffers were zeroed on release, and new arrays start zeroed.
            return if (pool.isNotEmpty()) {
                pool.removeLast()
            } else {
                ByteArray(bufferSize)
            }
        }
    }

    /**
     * Returns a ByteArray to the pool. Buffers of the wrong size are ignored.
     */
    suspend fun release(buffer: ByteArray) {
        // Buffers of any other size are dropped and never pooled.
        if (buffer.size != bufferSize) return
        
        // Zero the buffer before storing it
        buffer.fill(0)
        
        mutex.withLock {
            // Once maxPoolSize is reached, extra buffers are discarded.
            if (pool.size < maxPoolSize) {
                pool.addLast(buffer)
            }
        }
    }

    /**
     * Returns a list of buffers to the pool under a single lock.
     */
    suspend fun releaseAll(buffers: List<ByteArray>) {
        if (buffers.isEmpty()) return
        // Wrong-size buffers are skipped both here and inside the lock.
        buffers.forEach { buf ->
            if (buf.size == bufferSize) {
                buf.fill(0)
            }
        }
        mutex.withLock {
            buffers.forEach { buf ->
                if (buf.size == bufferSize && pool.size < maxPoolSize) {
                    pool.addLast(buf)
                }
            }
        }
    }

    /**
     * Empties the pool.
     */
    suspend fun clear() {
        // Cached buffers are dropped, so later acquire calls allocate new arrays.
        mutex.withLock {
            pool.clear()
        }
    }
}
