/*
 * Renders the form for creating or editing a business's market listing, reading and writing every
 * field through MutableState holders owned by the caller. Which fields appear depends on the
 * picked section and on the draft's health, pharmacy, onlineDoctor and timed flags. Typed text is
 * cut to a fixed length as it arrives, and the price keeps only digits. Saving is handed to
 * ListingSaveAction, and the button that runs it is enabled only while nothing is saving and
 * ListingRules.ready accepts the draft.
 */
package com.velsarel.wallet

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The inside of a business's listing sheet: pick where it belongs, describe it, set a
 * price, and (for a new one) include photos. Publishing is enabled only once the draft
 * is ready.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod", "LongParameterList")
fun ListingEditSheetBody(
    editing: MarketListing?,
    sections: List<Market.Section>,
    picked: Market.Section,
    draft: ListingRules.Draft,
    pick: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    scope: CoroutineScope,
    store: Store,
    account: BusinessAccount,
    close: () -> Unit,
    sectionState: MutableState<String>,
    serviceKindState: MutableState<String>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    townState: MutableState<String>,
    licenseNumberState: MutableState<String>,
    licenseBodyState: MutableState<String>,
    phoneState: MutableState<String>,
    addressState: MutableState<String>,
    allDayState: MutableState<Boolean>,
    priceState: MutableState<String>,
    hoursState: MutableState<ListingHours>,
    photosState: MutableState<List<ByteArray>>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
        // Reading these states through delegation makes this body recompose whenever the caller's
        // values change.
        val sectionValue by sectionState
        val title by titleState
        val description by descriptionState
        val town by townState
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            T(
                if (editing == null) "List what you offer" else "Edit listing",
                size = 20, weight = FontWeight.Bold,
            )

            // The menu offers section ids with translated labels and stores the chosen id in
            // sectionState, while the conditions below test the separate picked parameter, so the
            // caller has to keep picked in step with that id.
            MenuPick(
                "Category", sectionValue,
                sections.map { it.id to Sw.t(it.label) },
            ) { sectionState.value = it }

            // Service listings, apart from telehealth, also pick the type of service.
            if (picked.category == "service" && picked.kind != "telehealth") {
                val serviceKind by serviceKindState
                // Each service kind is an id and label pair, and only the id is written back to
                // serviceKindState.
                MenuPick(
                    "Type of service", serviceKind,
                    Market.serviceKinds.map { (id, label) -> id to Sw.t(label) },
                ) { serviceKindState.value = it }
            }

            // take cuts longer input instead of rejecting it, so a 95-character paste keeps its
            // first 80 characters.
            InputBox(
                title, { titleState.value = it.take(80) },
                Sw.t("Title, e.g. Home cleaning, Sea view room, Toyota Rav4"),
                size = 16, radius = 12.dp,
                background = K.background,
            )
            // The description is capped at 1,000 characters.
            InputBox(
                description, { descriptionState.value = it.take(1_000) },
                Sw.t("Description (optional)"), size = 16, radius = 12.dp, background = K.background,
                lines = 3..6,
            )
            InputBox(
                town, { townState.value = it.take(60) },
                Sw.t("Town or area"), size = 16, radius = 12.dp, background = K.background,
            )

            // Health listings ask for the licence number and who issued it.
            if (draft.health) {
                val licenseNumber by licenseNumberState
                // The licence number is capped at 60 characters and the issuer below at 80.
                InputBox(
                    licenseNumber, { licenseNumberState.value = it.take(60) },
                    Sw.t("Licence number"), size = 16, radius = 12.dp, background = K.background,
                )
                val licenseBody by licenseBodyState
                InputBox(
                    licenseBody, { licenseBodyState.value = it.take(80) },
                    Sw.t("Issued by"), size = 16, radius = 12.dp, background = K.background,
                )
            }
            // A pharmacy gives a phone number, a street or landmark and whether it is
            // open all day, instead of a price.
            if (draft.pharmacy) {
                val pharmacyPhone by phoneState
                // The phone text is capped at 20 characters but not filtered, so the phone
                // keyboard only suggests digits and pasted letters stay.
                InputBox(
                    pharmacyPhone, { phoneState.value = it.take(20) },
                    Sw.t("Pharmacy phone number"), keyboard = KeyboardType.Phone,
                    size = 16, radius = 12.dp,
                    background = K.background,
                )
                val pharmacyAddress by addressState
                InputBox(
                    pharmacyAddress, { addressState.value = it.take(120) },
                    Sw.t("Street or landmark"), size = 16, radius = 12.dp, background = K.background,
                )
                // Turning this on also hides the hours editor further down.
                Toggle(Sw.t("Open 24 hours, every day"), allDayState.value) { allDayState.value = it }
            } else {
                // An online doctor prices per consultation, and any other listing puts the
                // translated unit of its category into the "Price per %s" label.
                T(
                    if (draft.onlineDoctor) {
                        Sw.t("Price per consultation")
                    } else {
                        Sw.t("Price per %s", Sw.t(Market.unit(picked.category)))
                    },
                    size = 14, weight = FontWeight.SemiBold,
                )
                val priceText by priceState
                // Non-digits are dropped before the cut, so "12,500 TZS" becomes "12500", and nine
                // digits cap the price at 999,999,999.
                InputBox(
                    priceText,
                    { value -> priceState.value = value.filter(Char::isDigit).take(9) },
                    "TZS", keyboard = KeyboardType.Number, size = 16, radius = 12.dp,
                    background = K.background,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip writes its amount as plain digits, such as "20000", and shows as
                    // selected only when the typed text matches exactly, so "020000" highlights no
                    // chip.
                    listOf(5_000, 20_000, 50_000, 100_000).forEach { tz ->
                        ShopChip(
                            label = Pesa.money(tz.toDouble(), "TZS"),
                            selected = priceState.value == tz.toString(),
                        ) { priceState.value = tz.toString() }
                    }
                }
            }

            // Hours are edited only for timed drafts, except a pharmacy marked open all day;
            // hiding the editor leaves hoursState's previous value in place.
            if (draft.timed && !(draft.pharmacy && allDayState.value)) {
                val hours by hoursState
                HoursEditor(hours, picked.category) { hoursState.value = it }
            }

            // Only a new listing collects photos.
            if (editing == null) {
                val photos by photosState
                // This pill only launches the image picker, and the label counts whatever
                // photosState holds, which the code that owns pick fills in.
                OutlinePill(
                    if (photos.isEmpty()) {
                        Sw.t("Add photos (up to 4)")
                    } else {
                        Sw.t("%s photos chosen", photos.size.toString())
                    },
                    onClick = {
                        pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                )
            }

            // Any non-null error is shown above the button in the negative colour.
            errorState.value?.let { T(it, 13, color = K.negative) }
            // Busy is set and the old error cleared before the save starts (onListingSave); busy goes
            // off again whether the save worked or failed. Photos go out only with a new listing,
            // and the sheet closes only after a successful save.
            val publish: () -> Unit = ListingSaveAction(scope, photosState, errorState, draft, editing, store, account, busyState, close)
            // The busy check comes first, so a new listing shows "Saving…" rather than "Publish"
            // while its save runs, and disabling the button while busy stops a second tap from
            // starting another save.
            PrimaryPill(
                if (busyState.value) {
                    "Saving…"
                } else if (editing == null) {
                    "Publish"
                } else {
                    "Save changes"
                },
                enabled = !busyState.value && ListingRules.ready(draft),
                onClick = publish,
            )
            // Health drafts get the licence-check note; every other draft, pharmacies included,
            // gets the wallet payment and fee note.
            T(
                if (draft.health) {
                    "Customers will see this only after Example Wallet checks your licence."
                } else {
                    "Customers pay from their wallet when they book. You get the money when the job " +
                        "or stay is done, minus the 2% fee."
                },
                size = 12, color = K.inkFaint,
            )
        }
}
