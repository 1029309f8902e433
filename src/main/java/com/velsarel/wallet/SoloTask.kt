package com.velsarel.wallet

/** A task with its status, optional summary and timestamps. */
data class SoloTask(
    val id: String,
    val title: String,
    val status: SoloStatus,
    val summary: String?,
    val createdAt: String,
    val updatedAt: String,
)
