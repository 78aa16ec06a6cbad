package com.garnonex.pitcrewhub.telemetry.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A thread-safe reusable pool of byte arrays.
 */
class ByteArrayPool(
    val bufferSize: Int = 296,
    val maxPoolSize: Int = 512
) {
    private val pool = ArrayDeque<ByteArray>(maxPoolSize)
    private val mutex = Mutex()

    /**
     * Acquires a byte array from the pool. If none are available, a new one is allocated.
     */
    suspend fun acquire(): ByteArray = mutex.withLock {
        if (pool.isNotEmpty()) {
            // Last in, first out. Pooled arrays were zeroed on release and new ones start zeroed,
            // so callers always get a zeroed array.
            pool.removeLast()
        } else {
            ByteArray(bufferSize)
        }
    }

    /**
     * Returns a byte array to the pool if it's the correct size and the pool isn't full.
     * The array is zeroed out before returning to the pool.
     */
    suspend fun release(buffer: ByteArray) {
        // Arrays of any other size are dropped so that acquire only ever hands out bufferSize
        // arrays.
        if (buffer.size != bufferSize) return
        // Zeroing happens before taking the lock so other coroutines are not held up.
        buffer.fill(0)
        mutex.withLock {
            if (pool.size < maxPoolSize) {
                pool.addLast(buffer)
            }
        }
    }

    /**
     * Releases a collection of byte arrays back to the pool.
     */
    suspend fun releaseAll(buffers: List<ByteArray>) {
        if (buffers.isEmpty()) return
        
        // Zero the buffers outside the lock
        for (buf in buffers) {
            if (buf.size == bufferSize) buf.fill(0)
        }
        
        mutex.withLock {
            for (buf in buffers) {
                // Once maxPoolSize is reached, the remaining arrays are not pooled and are left to
                // the garbage collector.
                if (buf.size == bufferSize && pool.size < maxPoolSize) {
                    pool.addLast(buf)
                }
            }
        }
    }
    
    /**
     * Clears the entire pool.
     */
    suspend fun clear() = mutex.withLock {
        pool.clear()
    }
}
