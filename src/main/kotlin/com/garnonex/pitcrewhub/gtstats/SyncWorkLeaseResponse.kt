/*
 * Holds a serializable sync lease reply: whether work exists, which task, event, board and page,
 * and lease or retry timing.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * Fields absent when decoding take these defaults, so an empty object means no work, one page,
 * batch size 100.
 */
@Serializable
data class SyncWorkLeaseResponse(
    val hasWork: Boolean = false,
    val taskId: String? = null,
    val eventId: String? = null,
    val boardId: String? = null,
    val page: Int? = null,
    val pageCount: Int? = 1,
    val batchSize: Int? = 100,
    val leaseExpiresInSeconds: Int? = null,
    val retryAfterSeconds: Int? = null,
)
