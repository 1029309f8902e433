package com.velsarel.wallet

/** The signed-in driver's profile + vehicle. Every field is optional. */
data class RideDriverProfile(
    val description: String?,
    val nroDoc: String?,
    /** Profile photo; may be null. */
    val image: String?,
    val car: Car?
) {
    /** The vehicle. [patente] is the plate; [brandId]/[modelId]/[colorId] are
     *  the ids of its make, model and colour. */
    data class Car(
        val id: Int,
        val patente: String?,
        val brandId: Int?,
        val modelId: Int?,
        val modelOther: String?,
        val colorId: Int?,
        val year: Int?
    )

}
