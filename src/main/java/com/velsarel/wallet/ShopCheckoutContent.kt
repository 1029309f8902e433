/*
 * Renders a checkout for a bag whose items can come from several shops: a recap grouped by shop,
 * one parcel per shop for pickup or delivery details, note and coupon, a wallet balance card and a
 * totals card. Each shop's choices live in shop.choices under its storeId and are only rewritten
 * through update, which stores a changed copy. Entries in newTotals override that shop's local
 * figures and change the button label and warning. The class itself pays nothing: its button only
 * raises authorizing, while busy, short, unclear and error are read to shape the button and
 * messages.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The bag-level checkout that pays every shop in the bag with one authorization.
internal class ShopCheckoutContent(
  private val stores: List<ShopModel.CartStore>,
  private val shop: ShopState,
  private val grand: Double,
  private val newTotals: MutableState<Map<Int, ShopModel.NewTotal>>,
  private val back: () -> Unit,
  private val store: Store,
  private val error: MutableState<String?>,
  private val short: MutableState<Boolean>,
  private val addMoney: () -> Unit,
  private val busy: MutableState<Boolean>,
  private val unclear: MutableState<Boolean>,
  private val authorizing: MutableState<Boolean>,
) {
  // Replaces the shop's choice with the changed copy.
  private fun update(s: ShopModel.CartStore, change: (ShopModel.Choice) -> ShopModel.Choice) {
    // The current choice is read through shop.choice and written back under this shop's storeId,
    // so editing one parcel leaves the other shops' entries as they were.
    shop.choices[s.storeId] = change(shop.choice(s))
  }

  @Composable
  operator fun invoke() {
    // With no shops the screen shows only the empty-bag message, whose action clears shop.path;
    // the early return keeps the rest from composing.
    if (stores.isEmpty()) {
      EmptyBag("Add an item to continue.") { shop.path.clear() }
      return
    }
    // count is the item count from the cart, not the number of shops, and feeds both the header
    // and the recap title.
    val count = shop.cart.count
    Column {
      Text(Sw.t("Checkout"), style = V29.text(30, FontWeight.SemiBold, letterSpacing = -1.4f))
      // A count of 1 reads "1 item" and 3 reads "3 items"; the amount is grand as passed in, not
      // recomputed here.
      Text(
        "${if (count == 1) Sw.t("1 item") else Sw.t("%d items", count)} · ${ShopModel.money(grand)}",
        style = V29.text(16, color = V29.muted),
      )
    }

    // The warning shows whenever at least one shop has a new total, whichever shop it is.
    if (newTotals.value.isNotEmpty()) {
      Notice(Icons.Filled.Warning, "Prices changed since you opened your bag. Check the new total below and confirm again.", K.warning)
    }

    // One bag recap, split by the seller it came from.
    Column(
      Modifier.fillMaxWidth().clip(RoundedCornerShape(30.dp)).background(V29.card).padding(20.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(Sw.t("Your items (%d)", count), Modifier.weight(1f), style = V29.text(18, FontWeight.SemiBold))
        // Edit bag calls back; the 44dp minimum height gives the text a usable tap area.
        Text(
          Sw.t("Edit bag"),
          Modifier.heightIn(min = 44.dp).press(Sw.t("Edit bag"), onClick = back).padding(vertical = 12.dp),
          style = V29.text(15, color = V29.muted),
        )
      }
      for (s in stores) {
        Row(Modifier.padding(top = 8.dp, bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
          Icon(Ic.store, null, Modifier.size(18.dp), V29.ink)
          Text(s.name, style = V29.text(16, FontWeight.Medium))
        }
        Hairline(Modifier.padding(bottom = 12.dp))
        for (line in s.lines) {
          BagLine(line)
          // The quantity and line total sit indented under each BagLine rather than inside it.
          Text(Sw.t("Quantity %d", line.qty) + "   " + ShopModel.money(line.lineTotal), style = V29.text(15, FontWeight.SemiBold), modifier = Modifier.padding(start = 78.dp, top = 4.dp, bottom = 10.dp))
        }
      }
    }

    // Delivery is chosen per shop (items can come from different shops), and the
    // coupon code belongs to one shop too, so each shop gets its own parcel.
    for (s in stores) {
      // c is this shop's choice for this composition and nt its new total, null when prices have
      // not changed.
      val c = shop.choice(s)
      val nt = newTotals.value[s.storeId]
      Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(30.dp)).background(V29.card).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
          Icon(Ic.location, null, Modifier.size(20.dp), V29.ink)
          // The shop's name appears in the title only when the bag spans more than one shop.
          Text(
            if (stores.size > 1) Sw.t("Delivery from %s", s.name) else Sw.t("Delivery address"),
            style = V29.text(20, FontWeight.SemiBold, letterSpacing = -0.6f),
          )
        }
        // The toggle appears only when a shop offers pickup and lists a delivery fee; index 1
        // means delivery. Pickup-only shops get static text instead.
        if (s.pickup && s.deliveryFee != null) {
          Segmented(
            listOf(Sw.t("Pickup"), Sw.t("Delivery")),
            if (c.delivery) 1 else 0,
          ) { i -> update(s) { it.copy(delivery = i == 1) } }
        } else if (s.pickup) {
          Text(Sw.t("Pickup at the shop"), style = V29.text(15, color = V29.muted))
        }
        if (c.delivery) {
          Text(Sw.t("Street and area"), style = V29.text(15, FontWeight.Medium))
          // The address is capped at 200 characters on every edit.
          InputBox(
            c.address,
            { v -> update(s) { it.copy(address = v.take(200)) } },
            "",
            size = 16,
            radius = 14.dp,
            height = 96.dp,
            contentDesc = Sw.t("Street and area"),
            background = V29.card,
            lines = 3..5,
            modifier = Modifier.border(1.dp, V29.disabled, RoundedCornerShape(14.dp)),
          )
          Text(Sw.t("Phone for the rider"), style = V29.text(15, FontWeight.Medium))
          // Input keeps digits only, up to 15, so "0712-345 678" is stored as "0712345678".
          InputBox(
            c.phone,
            { v -> update(s) { val t = v.filter(Char::isDigit).take(15); it.copy(phone = t) } },
            "0712 345 678",
            keyboard = KeyboardType.Phone,
            size = 16,
            radius = 14.dp,
            background = V29.card,
            modifier = Modifier.border(1.dp, V29.disabled, RoundedCornerShape(14.dp)),
          )
          // A fee of 0.0 reads as free delivery; a null fee shows no line at all.
          s.deliveryFee?.let { fee ->
            Text(if (fee == 0.0) Sw.t("Free delivery, as listed by the seller.") else Sw.t("Delivery %s, as listed by the seller.", ShopModel.money(fee)), style = V29.text(15, color = V29.muted))
          }
        }
        // The note is capped at 300 characters.
        InputBox(c.note, { v -> update(s) { it.copy(note = v.take(300)) } }, Sw.t("Note for the shop (optional)"), size = 15, radius = 14.dp, background = V29.field)
        CodeField(shop, s)
        // A shop with a new total shows it in its own parcel, beside the summed figures below.
        if (nt != null) {
          Text(Sw.t("New total: %s", ShopModel.money(nt.total)), style = V29.text(15, FontWeight.SemiBold))
        }
      }
    }

    // One escrow from the shared Balance, however many shops.
    Column(
      Modifier.fillMaxWidth().clip(RoundedCornerShape(30.dp)).background(V29.card).padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Ic.wallet, null, Modifier.size(20.dp), V29.ink)
        Text(Sw.t("Pay from your wallet"), style = V29.text(20, FontWeight.SemiBold, letterSpacing = -0.6f))
      }
      BagRow(Sw.t("Available balance"), Pesa.money(store.available))
      Text(Sw.t("Your payment stays held until delivery is confirmed."), style = V29.text(15, color = V29.muted))
    }

    // The totals across all shops: subtotal, each delivery, any coupon discount,
    // then the grand total. A new total overrides the local figures for that shop.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(30.dp)).background(V29.card).padding(20.dp)) {
      // Each shop contributes its new itemsTotal when one exists, otherwise its local one: local
      // 500 and 300 with a new 550 for the first shop gives 850.
      val items = stores.sumOf { newTotals.value[it.storeId]?.itemsTotal ?: it.itemsTotal }
      BagRow(Sw.t("Items (%d)", count), ShopModel.money(items))
      for (s in stores) {
        val delivering = shop.choice(s).delivery
        if (delivering) {
          val nt = newTotals.value[s.storeId]
          // With a new total its deliveryFee replaces the listed fee; a null fee adds no row. Only
          // shops set to delivery are listed.
          val fee = if (nt != null) nt.deliveryFee else s.deliveryFee
          if (fee != null) BagRow(Sw.t("Delivery · %s", s.name), if (fee == 0.0) Sw.t("Free") else ShopModel.money(fee))
        }
      }
      for (s in stores) {
        val nt = newTotals.value[s.storeId]
        // The discount likewise comes from the new total when present, but the label always uses
        // the locally entered code; only positive amounts are shown, with a minus sign.
        val discount = if (nt != null) nt.discount else shop.choice(s).discount
        if (discount != null && discount > 0) BagRow(Sw.t("Discount (%s)", shop.choice(s).code), "−${ShopModel.money(discount)}")
      }
      Hairline(Modifier.padding(vertical = 10.dp))
      Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(Sw.t("Total held"), Modifier.weight(1f), style = V29.text(18))
        // Total held shows grand as passed in, not a sum of the rows above.
        Text(ShopModel.money(grand), style = V29.text(28, FontWeight.Bold, letterSpacing = -1.2f))
      }

      // Problems from every shop are gathered here; any one of them disables the pay button, and
      // they are listed with the error message under the totals.
      val problems = stores.flatMap { ShopModel.problems(it, shop.choice(it)) }
      for (p in problems + listOfNotNull(error.value)) Text(p, style = V29.text(15, color = K.negative), modifier = Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(K.negative.copy(alpha = 0.08f)).padding(14.dp))
      Text(
        Sw.t("The shop has 48 hours to accept. A declined or unanswered order is fully refunded. After delivery, payment is released when you confirm, or automatically after 3 days unless you report a problem."),
        style = V29.text(15, color = V29.muted).copy(lineHeight = 22.sp),
        modifier = Modifier.padding(top = 10.dp),
      )

      // Add money appears only while short is set.
      if (short.value) Box(Modifier.padding(top = 12.dp)) { OutlinePill("Add money", onClick = addMoney) }
      Box(Modifier.padding(top = 14.dp)) {
        // Label priority is busy, then new totals, then unclear, then the plain confirm, so busy
        // with new totals still reads "Paying…". The click only sets authorizing.
        PrimaryPill(
          if (busy.value) Sw.t("Paying…") else if (newTotals.value.isNotEmpty()) Sw.t("Confirm new total · %s", ShopModel.money(grand)) else if (unclear.value) Sw.t("Try again") else Sw.t("Confirm order · %s", ShopModel.money(grand)),
          enabled = !busy.value && problems.isEmpty(),
          onClick = { authorizing.value = true },
        )
      }
      Text(
        Sw.t("You'll confirm with your PIN or screen lock."),
        Modifier.fillMaxWidth().padding(top = 10.dp),
        style = V29.text(13, color = V29.muted),
        textAlign = TextAlign.Center,
      )
    }
  }
}
