/*
 * Load state of a notice list: loading, ready with items and nullable next, or failed.
 */
package com.velsarel.wallet

sealed interface NLoad {
    data object Loading : NLoad
    data class Ready(val items: List<Notice>, val next: String?) : NLoad
    data class Failed(val error: String) : NLoad
}
