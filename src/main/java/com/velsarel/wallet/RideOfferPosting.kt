/*
 * Posts one copy of the offer per target date through the model and reports success or failure
 * through the given state holders.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import java.time.ZonedDateTime

internal suspend fun postRideOffers(
    offer: RideOffer, onPosted: () -> Unit,
    city: MutableState<Boolean>, repeatWeekdays: MutableState<Boolean>, date: MutableState<ZonedDateTime>,
    model: RideModel, error: MutableState<String?>, needsProfile: MutableState<Boolean>, posting: MutableState<Boolean>,
) {
    // Weekday repetition only applies to city rides; otherwise just the chosen date is posted.
    val dates = if (city.value && repeatWeekdays.value) offer.weekdayDates else listOf(date.value)
    var posted = 0
    try {
        dates.forEach {
            model.offer(offer.copy(date = it))
            posted++
        }
        onPosted()
    } catch (e: Exception) {
        // Posts already made are kept and onPosted is skipped: a failure on the third of five
        // dates reports two of five posted.
        error.value = if (posted > 0) Sw.t("%s of %s trips posted. The rest failed: %s", posted, dates.size, e.message ?: "") else e.message
        needsProfile.value = (e as? RideFailure)?.needsDriverProfile == true
    }
    posting.value = false
}
