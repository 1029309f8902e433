package com.velsarel.wallet

enum class Tab(val title: String) {
    HOME("Home"),
    RIDE("Ride"),
    SAVE("Save"),
    EXPLORE("Explore"),
    ACTIVITY("Activity"),
    /** Not in the bottom bar. */
    PAY("Scan & pay"),
    /** A merchant's storefront. Not in the bottom bar. */
    BUSINESS("Business");

    /**
     * bar is an explicit list, so a new tab stays off it until added here.
     */
    companion object {
        // The tabs shown in the bottom bar.
        val bar = listOf(HOME, RIDE, SAVE, EXPLORE, ACTIVITY)
    }
}
