package com.velsarel.wallet

/** One place; [payable] when it accepts VelsaRel and has a merchant code. */
data class Place(
    val id: String,
    val name: String,
    val category: String,
    val address: String?,
    val phone: String?,
    val website: String?,
    val lat: Double?,
    val lon: Double?,
    val openingHours: String?,
    val acceptsVelsaRel: Boolean,
    val merchantCode: String?,
) {
    /**
     * A blank merchant code counts as absent, so the place isn't payable.
     */
    val payable: Boolean get() = acceptsVelsaRel && !merchantCode.isNullOrBlank()
}
