package com.velsarel.wallet

/** Loading state of the business account. */
internal sealed interface Load {
    data object None : Load
    data object Loading : Load
    data class Ready(val b: BusinessAccount) : Load
    /**
     * Holds only the message text, not the exception.
     */
    data class Failed(val error: String) : Load
}
