package com.velsarel.wallet

/** A numbered step; [action] may be null when the step has nothing to trigger. */
private data class Step(
    val id: Int,
    val title: String,
    val detail: String,
    val done: Boolean,
    val action: (() -> Unit)?,
)
