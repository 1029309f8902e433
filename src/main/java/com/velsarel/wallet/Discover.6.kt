/*
 * Builds the booking sheet for one marketplace listing and takes payment for it from the wallet.
 * Local state holds the dates, slot, kilograms and note the user chooses, and qty and total are
 * worked out from that state on every recomposition. The pay button only sets authorizing. The
 * AuthorizeDialog's confirm callback then launches store.api.book and puts the result in done or
 * the exception message in error. When done is set, the form card turns into a confirmation. For
 * telehealth listings the form stays hidden until EmergencyCheck sets cleared.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

@Composable
fun BookListingSheet(store: Store, l: MarketListing, open: (Sheet) -> Unit, close: () -> Unit) {
  // A listing with no hours of its own uses ListingHours.standard. Its ahead value limits how far
  // ahead the day pickers go, and its slot value sets the minutes shown for a service slot.
  val hours = l.hours ?: ListingHours.standard
  val doctor = l.kind == "telehealth"
  val dated = l.category == "stay"
  var start by remember { mutableStateOf(BookingTime.today()) }
  // Start defaults to today and end to tomorrow, so a stay begins at one night.
  var end by remember { mutableStateOf(BookingTime.today().plusDays(1)) }
  var kg by remember { mutableStateOf("") }
  var day by remember { mutableStateOf(BookingTime.today()) }
  // Slot stays null until a time is picked, and while it is null qty is 0 for every category
  // except stays.
  var slot by remember { mutableStateOf<String?>(null) }
  var returnDay by remember { mutableStateOf(BookingTime.today().plusDays(1)) }
  var returnAt by remember { mutableStateOf<String?>(null) }
  var note by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  var done by remember { mutableStateOf<MarketBooking?>(null) }
  // This only matters for doctor listings, where the form stays hidden until EmergencyCheck calls
  // back.
  var cleared by remember { mutableStateOf(false) }
  var authorizing by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()

  // What the booking is priced by: stay nights, farm kg, rental days, or a single slot.
  val qty = when {
    // A check-out before check-in gives 0 instead of a negative count. For example, check-in on
    // day 10 and check-out on day 13 gives 3 nights.
    dated -> maxOf(0, ChronoUnit.DAYS.between(start, end).toInt())
    // An empty or non-numeric kg value counts as 0, which keeps the pay button disabled.
    l.category == "farm" -> kg.toIntOrNull() ?: 0
    // A rental is priced only once both pick-up and return are chosen, and BookingTime.rentalDays
    // turns that pair into days.
    l.category == "rental" ->
      if (slot != null && returnAt != null) BookingTime.rentalDays(slot!!, returnAt!!) else 0
    slot != null -> 1
    else -> 0
  }
  // Service bookings also need a note of at least 3 characters after trimming.
  val ready = qty >= 1 && (l.category != "service" || note.trim().length >= 3)
  // The total is clamped to at least one unit, so the button label shows a price before anything
  // is chosen. With qty 0 and price 20, the label reads 20, while the Total line further down
  // stays hidden.
  val total = maxOf(qty, 1) * l.price

  if (authorizing) {
    // Dismissing the dialog only closes it. Confirming closes it, sets busy so the button
    // disables, and clears any old error before the request starts.
    AuthorizeDialog(Sw.t("Book and pay %s", l.money(total)), { authorizing = false }) {
      authorizing = false
      busy = true
      error = null
      scope.launch {
        // Stays send the check-in and check-out dates as strings. Other categories send the slot
        // and returnAt, and returnAt is only set for rentals.
        val from = if (dated) start.toString() else slot
        val until = if (dated) end.toString() else returnAt
        try {
          // The raw qty is sent, not the clamped one. The button only enables when qty is at least
          // 1, so this is the count the user sees.
          done = store.api.book(l, from, until, qty, note.trim())
        } catch (e: Exception) {
          // If the exception has no message, error becomes null and nothing is shown.
          error = e.message
        } finally {
          // Busy is reset on success and on failure, so the button can be pressed again.
          busy = false
        }
      }
    }
  }

  SheetFrame("Discover", "Back" to close) {
    Column(
      Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 32.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
      if (l.photos.isNotEmpty()) {
        // The pager's page count follows the photo list, and it is only created when there are
        // photos.
        val pager = rememberPagerState { l.photos.size }
        HorizontalPager(
          pager,
          Modifier.fillMaxWidth().height(250.dp).clip(RoundedCornerShape(30.dp))
        ) { page ->
          AsyncImage(
            model = l.photos[page],
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
          )
        }
      }

      Column(Modifier.v29Card().padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The kind name falls back to the category name. An empty town becomes null, so
        // listOfNotNull drops it along with its separator.
        Text(
          listOfNotNull(
            Market.kindName(l.category, l.kind) ?: Market.name(l.category),
            l.town.ifEmpty { null }
          ).joinToString(" \u00b7 "),
          style = V29.text(15, color = V29.muted)
        )
        Text(l.title, style = V29.text(30, FontWeight.SemiBold, letterSpacing = -1.4f))
        l.businessName?.let { Text(it, style = V29.text(16, color = V29.muted)) }
        Text(
          buildAnnotatedString {
            append(l.money(l.price))
            withStyle(SpanStyle(color = V29.muted, fontSize = 15.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.sp)) {
              // Doctor listings are priced per consultation instead of per the listing's unit.
              append(" / " + if (doctor) Sw.t("consultation") else Sw.t(l.unit))
            }
          },
          Modifier.padding(top = 10.dp),
          style = V29.text(32, FontWeight.Bold, letterSpacing = -1.4f)
        )
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
          Icon(Ic.shield, null, Modifier.size(18.dp), tint = V29.muted)
          Text(Sw.t("Your money stays held until the booking is done."), style = V29.text(15, color = V29.muted))
        }
      }

      Column(Modifier.v29Card().padding(22.dp)) {
        Text(Sw.t("Made a little easier."), style = V29.text(20, FontWeight.SemiBold, letterSpacing = -0.6f))
        if (l.description.isNotEmpty()) {
          Text(
            l.description,
            Modifier.padding(top = 12.dp, bottom = 6.dp),
            style = V29.text(16, color = V29.muted).copy(lineHeight = 25.sp)
          )
        }
        // Each policy row comes after a hairline. Only the first row's wording changes for doctor
        // listings.
        listOf(
          Ic.clock to if (doctor) "The doctor accepts before your time starts" else "Up to 48 hours to accept",
          Ic.wallet to "Full refund if declined or unanswered",
          Ic.shield to "Mark done to release payment",
        ).forEach { (icon, line) ->
          Hairline(Modifier.padding(top = 12.dp))
          Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            Icon(icon, null, Modifier.size(20.dp), tint = V29.muted)
            Text(Sw.t(line), style = V29.text(16))
          }
        }
      }

      Column(Modifier.v29Card().padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(Sw.t("You're in control."), style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.5f))
        Text(
          Sw.t("Arrange the details after acceptance. Payment releases when marked done, or automatically 3 days after completion. VelsaRel keeps the business's phone number private until they accept."),
          style = V29.text(15, color = V29.muted).copy(lineHeight = 22.sp)
        )
      }

      // Done is copied into a local value so the null check below can smart-cast it.
      val booking = done
      Column(Modifier.v29Card().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Exactly one of three states is shown: the booking confirmation, the emergency check for
        // uncleared doctor listings, or the form.
        if (booking != null) {
          Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            T(Sw.t("Booked. %s is held in your wallet.", booking.money(booking.amount)), 16, FontWeight.SemiBold)
            T(
              if (doctor) "The doctor must accept before your time starts. If they don't, the money comes back to you."
              else "The business has 48 hours to accept. If they decline or don't answer, the money comes back to you. Once it's done, tap Mark as done in My bookings.",
              13,
              color = k.inkFaint
            )
            PrimaryPill("My bookings", onClick = {
              close()
              open(Sheet.MyBookings)
            })
          }
        } else if (doctor && !cleared) {
          EmergencyCheck { cleared = true }
        } else {
          if (dated) {
            DayStepper(Sw.t("Check-in"), start, BookingTime.today(), null) {
              start = it
              // Moving check-in onto or past check-out pushes check-out to the next day, so the
              // stay never drops below one night.
              if (!end.isAfter(it)) end = it.plusDays(1)
            }
            // The earliest check-out is one day after check-in.
            DayStepper(Sw.t("Check-out"), end, start.plusDays(1), null) { end = it }
          } else if (l.category == "service") {
            TimePicker(
              store, l, Sw.t("Day"), day, { day = it }, slot, { slot = it }, null,
              BookingTime.today(), BookingTime.today().plusDays(hours.ahead.toLong())
            )
            val picked = slot
            if (picked != null) {
              val at = BookingTime.parse(picked)
              if (at != null) {
                // Shows the slot's span from its start to start plus hours.slot minutes. If the
                // slot can't be parsed, nothing is shown.
                BookingTime.span(picked, at.plusMinutes(hours.slot.toLong()).toString())?.let {
                  T(it, 14, FontWeight.SemiBold)
                }
              }
            }
          } else if (l.category == "rental") {
            TimePicker(
              store, l, Sw.t("Pick up"), day, { day = it }, slot,
              {
                slot = it
                // A new pick-up clears the return time, so a return chosen for an earlier pick-up
                // can't stay selected.
                returnAt = null
              },
              null, BookingTime.today(), BookingTime.today().plusDays(hours.ahead.toLong())
            )
            val pickUp = slot
            if (pickUp != null) {
              val at = BookingTime.parse(pickUp)
              if (at != null) {
                // The return day is compared in BookingTime.zone. If it falls before the pick-up
                // date, it moves to the day after pick-up.
                val from = at.atZoneSameInstant(BookingTime.zone).toLocalDate()
                // This write happens during composition and causes one more recomposition with the
                // corrected day.
                if (returnDay.isBefore(from)) returnDay = from.plusDays(1)
                // The return picker gets the pick-up slot and is limited to days from the pick-up
                // date through 30 days later.
                TimePicker(
                  store, l, Sw.t("Return"), returnDay, { returnDay = it }, returnAt, { returnAt = it },
                  pickUp, from, from.plusDays(30)
                )
              }
            }
            if (slot != null && returnAt != null) {
              BookingTime.span(slot!!, returnAt!!)?.let {
                T(
                  it + " \u00b7 " + (if (qty == 1) Sw.t("1 day") else Sw.t("%s days", qty.toString())),
                  14,
                  FontWeight.SemiBold
                )
              }
            }
          } else if (l.category == "farm") {
            InputBox(
              kg, { kg = it.filter(Char::isDigit).take(5) }, Sw.t("How many kg"), KeyboardType.Number, 16, 12.dp,
              background = k.background
            )
          }
          InputBox(
            note,
            { note = it.take(500) },
            Sw.t(
              if (doctor) "What are your symptoms? How long have you had them?"
              else if (l.category == "service") "What do you need done? Where?"
              else "Message to the business (optional)"
            ),
            size = 16,
            radius = 12.dp,
            background = k.background,
            lines = 2..5
          )
          // This line appears only once qty is at least 1, so price times qty here matches the
          // clamped total on the button.
          if (qty >= 1) {
            T(Sw.t("Total %s", l.money(l.price * qty)), 15, FontWeight.SemiBold)
          }
          error?.let { T(it, 13, color = k.negative) }
          // The button is enabled only when nothing is in flight and the inputs are ready.
          // Pressing it opens the authorization dialog and does not book by itself.
          PrimaryPill(
            if (busy) Sw.t("Booking\u2026") else Sw.t("Book and pay %s", l.money(total)),
            !busy && ready,
            onClick = { authorizing = true }
          )
          Text(
            Sw.t("Paid from your wallet and held until it's done. You'll confirm with your PIN or screen lock."),
            Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = V29.text(13, color = V29.muted)
          )
        }
      }
    }
  }
}
