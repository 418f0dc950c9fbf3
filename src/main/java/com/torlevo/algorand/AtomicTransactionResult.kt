package com.torlevo.algorand

/**
 * Result container for atomic transactions
 */
data class AtomicTransactionResult(
    val txId: String,
    val confirmed: Boolean,
    val timestamp: Long
)
