package com.torlevo.peldedex

/**
 * Result container for atomic transactions
 */
data class AtomicTransactionResult(
    val txId: String,
    val confirmed: Boolean,
    val timestamp: Long
)
