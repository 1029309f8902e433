/*
 * Builds the driver-side and rating pages of Ride: offering a trip, the driver hub with its
 * verification documents, the driver profile and car form, one document upload, a user's ratings
 * and the rate-a-trip page. Each page keeps its form in remembered state and loads server data in
 * a LaunchedEffect. That effect reruns only when its key changes. Content goes inside RidePage
 * with the host's back callback. Writes run in coroutines from rememberCoroutineScope, and a
 * working or posting flag disables the main button while one runs. Exception messages land in an
 * error state shown by FormError. The profile and upload pages draw nothing while model.server is
 * null.
 */
package com.velsarel.wallet

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.launch

/** Offer a ride: the form's state, the server's price cap, and the form itself. */
@Composable
internal fun RideOfferPage(model: RideModel, push: (RideRoute) -> Unit, back: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The mode is copied from RideShared once. Switching modes elsewhere later does not reset this
    // form.
    val city = remember { mutableStateOf(RideShared.city) }
    // In city mode this requires darAreas to contain an area with exactly this name, because first
    // throws otherwise.
    val from = remember { mutableStateOf(if (city.value) RideCity.darAreas.first { it.name == "Mbezi Beach" } else RideCity.all[0]) }
    val to = remember { mutableStateOf(if (city.value) RideCity.darAreas.first { it.name == "Posta" } else RideCity.all[1]) }
    val repeat = remember { mutableStateOf(false) }
    // The default departure is tomorrow at 07:00:00 in RideDates.tz. For example, an evening on
    // Monday gives Tuesday 07:00.
    val date = remember { mutableStateOf(ZonedDateTime.now(RideDates.tz).plusDays(1).withHour(7).withMinute(0).withSecond(0).withNano(0)) }
    val seats = remember { mutableIntStateOf(3) }
    val price = remember { mutableStateOf("") }
    // Null means no per-seat cap is known, so overLimit stays false.
    val maxSeat = remember { mutableStateOf<Int?>(null) }
    val notes = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val needsProfile = remember { mutableStateOf(false) }
    val posting = remember { mutableStateOf(false) }
    var posted by remember { mutableStateOf(false) }
    // This reruns whenever either end changes. When both ends are the same place, the cap is
    // cleared without asking the server.
    LaunchedEffect(from.value, to.value) {
        maxSeat.value = if (from.value != to.value) model.maxSeatPrice(from.value, to.value) else null
    }
    // posted is set by the form's success callback. The effect then refreshes the user's trips, a
    // suspend call, before leaving the page.
    LaunchedEffect(posted) { if (posted) { model.refreshMine(); back() } }
    // A price of 0 is only a placeholder, so suggestedPriceTZS can be taken from route, date and
    // seats alone.
    val draft = RideOffer(from.value, to.value, date.value, seats.intValue, 0, notes.value.trim(), city.value)
    // Empty or non-numeric input falls back to the suggestion. For example, "" or "12k" gives the
    // suggested price, and "12000" gives 12000.
    val offer = draft.copy(priceTZS = price.value.toIntOrNull() ?: draft.suggestedPriceTZS)
    // This is true only when a cap is known and the price is strictly above it. A price equal to
    // the cap is allowed.
    val overLimit = maxSeat.value?.let { offer.priceTZS > it } == true
    // Posting is enabled only for two different places, a price within the cap and no post already
    // running.
    val form = RideOfferFormColumn(
        scope, ctx, model, push, from.value != to.value && !overLimit && !posting.value, offer, { posted = true },
        city, from, to, repeat, if (city.value) RideCity.darAreas else RideCity.all, date, seats, draft.suggestedPriceTZS,
        price, maxSeat, overLimit, notes, error, needsProfile, posting,
    )
    RidePage(Sw.t("Offer a ride"), back) { with(form) { invoke() } }
}

/** Driver profile & documents: the way to the profile form and each verification document. */
@Composable
internal fun RideDriverHub(model: RideModel, push: (RideRoute) -> Unit, back: () -> Unit) {
    var docs by remember { mutableStateOf<RideDriverDocuments?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The Unit key loads the documents once each time the hub enters composition.
    LaunchedEffect(Unit) {
        // Any exception lands in onFailure and sets error to its message. This includes a null
        // server hit by !!.
        runCatching { model.server!!.driverDocuments() }.onSuccess { docs = it }.onFailure { error = it.message }
    }
    RidePage(Sw.t("Driver profile & documents"), back) {
        OutlinePill(Sw.t("Driver profile")) { push(RideRoute.DriverProfile()) }
        // Nothing about documents is drawn until the list has loaded.
        docs?.let { d ->
            T(if (d.verified) "Verified driver" else "Ride checks these documents before you drive.", 14, FontWeight.SemiBold)
            d.documents.forEach { doc ->
                Column(
                    Modifier.fillMaxWidth().rideCard().press(onClick = { push(RideRoute.DocUpload(doc)) }).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    T(doc.label, 15, FontWeight.SemiBold)
                    // Missing parts are dropped before joining. For example, an approved required
                    // document with no expiry reads "Approved · Required".
                    T(listOfNotNull(rideDocStatus(doc.status), doc.expiresOn?.let { Sw.t("Expires %s", it) }, Sw.t("Required").takeIf { doc.required })
                        .joinToString(" · "), 13, color = K.secondary)
                    doc.rejectReason?.let { T(it, 13, color = K.negative) }
                }
            }
        }
        error?.let { FormError(it) }
    }
}

/**
 * Any status other than the four known strings shows as not added yet.
 */
private fun rideDocStatus(status: String): String = when (status) {
    "approved" -> Sw.t("Approved")
    "pending" -> Sw.t("In review")
    "rejected" -> Sw.t("Declined")
    "expired" -> Sw.t("Expired")
    else -> Sw.t("Not added yet")
}

/** The driver's photo, bio, ID number and car. */
@Composable
internal fun RideDriverProfilePage(model: RideModel, onSaved: () -> Unit, back: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This returns before any state is created, so nothing is drawn without a server.
    val server = model.server ?: return
    val photo = remember { mutableStateOf<String?>(null) }
    val bio = remember { mutableStateOf("") }
    val idNumber = remember { mutableStateOf("") }
    val plate = remember { mutableStateOf("") }
    val brand = remember { mutableStateOf<RideCatalogItem?>(null) }
    val brands = remember { mutableStateOf(emptyList<RideCatalogItem>()) }
    val carModel = remember { mutableStateOf<RideCatalogItem?>(null) }
    val models = remember { mutableStateOf(emptyList<RideCatalogItem>()) }
    val modelOther = remember { mutableStateOf("") }
    val color = remember { mutableStateOf<RideCatalogItem?>(null) }
    val colors = remember { mutableStateOf(emptyList<RideCatalogItem>()) }
    // This is computed on every composition. The year state takes it only as its first value.
    val thisYear = LocalDate.now(RideDates.tz).year
    val year = remember { mutableIntStateOf(thisYear) }
    val carId = remember { mutableStateOf<Int?>(null) }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Brands and colours are loaded before the profile so the saved car's ids can be matched to
    // catalog items.
    LaunchedEffect(Unit) {
        try {
            brands.value = server.carBrands()
            colors.value = server.carColors()
            val p = server.driverProfile()
            bio.value = p.description.orEmpty()
            photo.value = p.image
            p.car?.let { c ->
                carId.value = c.id
                plate.value = c.patente.orEmpty()
                modelOther.value = c.modelOther.orEmpty()
                // The year is replaced only when the saved car has one. Otherwise it stays at the
                // current year.
                c.year?.let { year.intValue = it }
                // An id with no matching item leaves the choice null, and that keeps Save disabled
                // until the user picks one.
                color.value = colors.value.find { it.id == c.colorId }
                brand.value = brands.value.find { it.id == c.brandId }?.also { b ->
                    models.value = runCatching { server.carModels(b.id) }.getOrDefault(emptyList())
                    carModel.value = models.value.find { it.id == c.modelId }
                }
            }
        } catch (e: Exception) { error = e.message }
    }
    // This is the shared runner for writes. It marks the page working, clears the old error, and
    // runs work in scope. A thrown message, or a generic text when the message is null, goes to
    // error. working is cleared after success and failure alike.
    fun act(work: suspend () -> Unit) {
        working = true
        error = null
        scope.launch {
            try { work() } catch (e: Exception) { error = e.message ?: Sw.t("Something went wrong. Try again.") }
            working = false
        }
    }
    // GetContent gives null when the user backs out of the picker, and then nothing runs.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) act {
            // An unreadable image throws RideFailure, which act turns into the error text.
            server.uploadProfilePhoto(rideJpeg(ctx, uri) ?: throw RideFailure(Sw.t("Couldn't read that photo. Try another one.")))
            // The profile is fetched again to show the image the server stored.
            photo.value = server.driverProfile().image
        }
    }
    RidePage(Sw.t("Driver profile"), back) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            RemoteImage(RideServer.photoURL(photo.value), Modifier.size(72.dp).clip(CircleShape))
            // The label follows photoURL, so a photo value that yields no URL still reads as "Add
            // photo".
            OutlinePill(Sw.t(if (RideServer.photoURL(photo.value) == null) "Add photo" else "Change photo")) { pickPhoto.launch("image/*") }
        }
        Field("About you") { with(BioField(bio)) { Content() } }
        Field("ID number") { InputBox(idNumber.value, { idNumber.value = it }, Sw.t("ID number"), radius = 16.dp, height = 44.dp, background = K.surface) }
        Field("Plate") { with(PlateField(plate)) { Content() } }
        Field("Make") { with(BrandField(scope, server, brand, brands, carModel, models)) { Content() } }
        Field("Model") { with(ModelField(models, modelOther, carModel)) { Content() } }
        Field("Colour") { RideDriverProfileFormColorField(color, colors)(this) }
        Field("Year") { RideDriverProfileFormYearField(thisYear, year)(this) }
        // Save needs every text field filled, a make and a colour, and a model chosen from the
        // list or typed in.
        val ready = bio.value.isNotBlank() && idNumber.value.isNotBlank() && plate.value.isNotBlank() && brand.value != null &&
            color.value != null && (carModel.value != null || modelOther.value.isNotBlank())
        PrimaryPill(if (working) Sw.t("Saving…") else Sw.t("Save"), ready && !working) {
            act {
                // Details are saved before the car. If saveCar fails, the details stay saved, and
                // onSaved and back run only when both calls succeed.
                server.updateDriverDetails(bio.value.trim(), idNumber.value.trim())
                server.saveCar(
                    carId.value, plate.value.trim(), brand.value!!.id, carModel.value?.id,
                    modelOther.value.trim().takeIf { carModel.value == null && it.isNotEmpty() }, color.value!!.id, year.intValue,
                )
                onSaved()
                back()
            }
        }
        error?.let { FormError(it) }
    }
}

/** One verification document: a photo of it and, when it has one, its expiry date. */
@Composable
internal fun RideDocUploadPage(model: RideModel, doc: RideDriverDocuments.Doc, back: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val server = model.server ?: return
    var jpeg by remember { mutableStateOf<ByteArray?>(null) }
    // This starts from the expiry already on file, or empty.
    var expires by remember { mutableStateOf(doc.expiresOn.orEmpty()) }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) rideJpeg(ctx, uri).let { jpeg = it; error = if (it == null) Sw.t("Couldn't read that photo. Try another one.") else null }
    }
    RidePage(doc.label, back) {
        T(rideDocStatus(doc.status), 14, color = K.secondary)
        doc.rejectReason?.let { T(it, 13, color = K.negative) }
        OutlinePill(Sw.t(if (jpeg == null) "Take a photo" else "Photo added · change")) { pick.launch("image/*") }
        if (doc.needsExpiry) Field("Expires on (YYYY-MM-DD)") {
            InputBox(expires, { expires = it }, "2027-12-31", radius = 16.dp, height = 44.dp, background = K.surface, contentDesc = "Expires on")
        }
        // Documents without an expiry send null, whatever text is in the box.
        val expiry = expires.trim().takeIf { doc.needsExpiry }
        // LocalDate.parse takes ISO dates only. For example, "2027-12-31" passes, while
        // "31/12/2027" or a blank box keeps Upload disabled.
        val expiryOk = expiry == null || runCatching { LocalDate.parse(expiry) }.isSuccess
        PrimaryPill(if (working) Sw.t("Uploading…") else Sw.t("Upload"), jpeg != null && expiryOk && !working) {
            working = true
            error = null
            scope.launch {
                // The page closes only after a successful upload. jpeg is non-null here because
                // the button requires it.
                try { server.uploadDriverDocument(doc.type, jpeg!!, expiry); back() } catch (e: Exception) { error = e.message }
                working = false
            }
        }
        error?.let { FormError(it) }
    }
}

/** A user's ratings: the summary, the spread of stars and the reviews. */
@Composable
internal fun RideProfilePage(model: RideModel, user: RideUser, back: () -> Unit) {
    var data by remember { mutableStateOf<Pair<RideRatingSummary, List<RideReview>>?>(null) }
    // Reviews reload only when a different user is shown.
    LaunchedEffect(user.id) { data = model.reviews(user) }
    RidePage(user.name, back) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            RemoteImage(model.photoURL(user), Modifier.size(64.dp).clip(CircleShape))
            Column {
                Headline(user.name, 22)
                if (user.verified) T("Verified driver", 13, color = K.secondary)
            }
        }
        val d = data
        if (d == null) T("Loading…", color = K.secondary) else {
            val (summary, reviews) = d
            T(
                if (summary.count > 0 && summary.average != null) Sw.t("Rated %s out of 5 from %d reviews", "%.1f".format(Locale.US, summary.average), summary.count)
                else Sw.t("No reviews yet"),
                15, FontWeight.SemiBold,
            )
            (5 downTo 1).forEach { s -> summary.distribution["$s"]?.let { SummaryRow("★".repeat(s), it.toString()) } }
            reviews.forEach { r ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // A review without stars shows no star characters.
                    T(listOfNotNull("★".repeat(r.stars ?: 0), r.from?.name).joinToString(" · "), 14, FontWeight.SemiBold)
                    r.comment?.let { T(it, 14) }
                    // The route appears only when tripFrom is present, with an empty destination
                    // if tripTo is missing.
                    T(listOfNotNull(r.tripFrom?.let { "$it → ${r.tripTo.orEmpty()}" }, r.rateAt?.let(RideDates::reviewDate)).joinToString(" · "), 12, color = K.secondary)
                    r.replyComment?.let { T(it, 13, color = K.secondary) }
                }
            }
        }
        model.error?.let { FormError(it) }
    }
}

/** Rate the driver or a rider of a finished trip. */
@Composable
internal fun RideRatePage(model: RideModel, review: RideReview, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The carpool server marks a review of a driver with user_to_type 1.
    val ratingDriver = review.userToType == 1
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Zero means no star is chosen yet, and submitting needs at least one.
    val stars = remember { mutableStateOf(0) }
    val comment = remember { mutableStateOf("") }
    val paidMore = remember { mutableStateOf(false) }
    RidePage(Sw.t("Rate %s", review.to?.name.orEmpty()), back) {
        T("${review.tripFrom.orEmpty()} → ${review.tripTo.orEmpty()}", 14, color = K.secondary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (1..5).forEach { s ->
                T(if (s <= stars.value) "★" else "☆", 34, modifier = Modifier.press(Sw.t("%d stars", s)) { stars.value = s })
            }
        }
        // Input longer than 500 characters is cut to the first 500 as it is typed.
        InputBox(comment.value, { comment.value = it.take(500) }, Sw.t("Add a comment (optional)"), lines = 3..6, background = K.surface)
        // The extra-money question is asked only when the review is of a driver.
        if (ratingDriver) Toggle(Sw.t("The driver asked me for more money"), paidMore.value) { paidMore.value = it }
        // The sheet content gets the enabled flag and every state holder, and does the submit
        // itself.
        RideRateSheetContent(
            stars.value > 0 && !working.value, scope, model, review, ratingDriver, back, working, error, stars, comment, paidMore,
        ).content(this)
        error.value?.let { FormError(it) }
    }
}
