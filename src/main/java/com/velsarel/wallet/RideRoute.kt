/*
 * Closed set of route cases in which the objects carry nothing and each data class carries exactly
 * one value, such as a trip, query, user or review.
 */
package com.velsarel.wallet

internal sealed interface RideRoute {
    data object DriverHub : RideRoute
    /**
     * The callback defaults to an empty lambda, so this case can be built without one.
     */
    data class DriverProfile(val onSaved: () -> Unit = {}) : RideRoute
    data object Offer : RideRoute
    data class DocUpload(val doc: RideDriverDocuments.Doc) : RideRoute
    data class Trip(val trip: RideTrip) : RideRoute
    data class Results(val q: RideQuery) : RideRoute
    data class Profile(val user: RideUser) : RideRoute
    data class Rate(val review: RideReview) : RideRoute
}
