/*
 * Lets the holder of a purpose gift pay a shop. The shop comes from a scanned QR value or a typed
 * code passed to store.api.shopLookup. An amount is then collected, and after an authorize dialog,
 * store.api.payPurpose is called and the sheet switches to a receipt. All state is remembered
 * Compose state inside PurposePaySheet. The lookup and payment coroutines run on the composition's
 * scope and toggle looking or busy around each network call. Paying needs a positive amount and a
 * resolved shop, no payment in flight, and an amount no larger than gift.left.
 */
package com.velsarel.wallet

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import java.util.UUID

 /**
 * The beneficiary's pay screen: find the shop by its QR code or shop number,
 * enter an amount and authorize the payment.
 */
@Composable
internal fun PurposePaySheet(store: Store, gift: PurposeGift, close: () -> Unit) {
    val context = LocalContext.current
    // kind supplies the sheet title and the whereSpent text shown under the balance.
    val kind = PurposeKind.of(gift.purpose)
    // code is the shop code later sent to payPurpose; a successful lookup overwrites it with the
    // looked-up value, and the text field edits it directly.
    var code by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Only one message is kept; each lookup and payment clears it before starting.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // A non-null value switches the sheet to the receipt view, and nothing here sets it back to
    // null.
    var paid by remember { mutableStateOf<PurposePaid?>(null) }
    // Null shows the scanner and code entry; non-null shows the shop card and the "Choose a
    // different shop" action.
    var shop by remember { mutableStateOf<ShopPreview?>(null) }
    var looking by remember { mutableStateOf(false) }
    // Renewed whenever a different shop is chosen.
    var key by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var authorizing by remember { mutableStateOf(false) }
    // Starts from the current permission state, so a user who already granted the camera sees the
    // scanner without being prompted.
    var camera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Stores the grant result; a denial leaves camera false and shows the typed-code message
    // instead of the scanner.
    val askCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { camera = it }
    // Asks for the camera once when the sheet opens.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs only on the sheet's first composition, so a denial is not asked
        // again until the sheet is composed anew.
        if (!camera) askCamera.launch(Manifest.permission.CAMERA)
    }
    // Coroutines launched here are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()

    // Resolves a scanned or typed shop code into the shop the gift would pay.
    fun look(raw: String) {
        scope.launch {
            looking = true
            error = null
            // Any exception from shopLookup becomes the error text; on failure shop and code keep
            // their previous values.
            runCatching {
                store.api.shopLookup(raw)
            }.onSuccess { preview ->
                shop = preview
                // Saving raw makes a scanned value the code used for payment, even though it was
                // never typed into the field.
                code = raw
            }.onFailure { err ->
                error = err.message
            }
            // Reset after either outcome so the button label returns to "Find shop".
            looking = false
        }
    }

    // Recomputed on every recomposition from the amount text; null keeps the dialog closed, shows
    // the plain "Pay" label and disables the pay button.
    val value = positiveAmount(amount)
    if (authorizing && value != null) {
        AuthorizeDialog(
            Sw.t("Pay %s", money(value, gift.currency)),
            { authorizing = false },
        ) {
            // The dialog is closed before the request, and busy disables both paying and changing
            // the shop until the call ends.
            scope.launch {
                authorizing = false
                busy = true
                error = null
                runCatching {
                    store.api.payPurpose(gift.id, code, value, key)
                }.onSuccess { outcome ->
                    paid = outcome
                }.onFailure { err ->
                    error = err.message
                }
                // Reset after either outcome; after a failure the shop, amount and key remain, so
                // paying again repeats with the same key.
                busy = false
            }
        }
    }
    SheetFrame(
        title = kind.title,
        action = "Close" to close,
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // A local copy lets the delegated state be smart-cast to non-null.
            val success = paid
            if (success != null) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The receipt uses the outcome's amount, shop name and remaining balance
                    // rather than the gift's values.
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(56.dp), k.text)
                    Headline(money(success.amount, gift.currency), 40)
                    T(
                        Sw.t("Paid to %s", success.shopName),
                        16,
                        FontWeight.SemiBold,
                    )
                    T(
                        Sw.t("%s left", money(success.left, gift.currency)),
                        14,
                        color = k.secondary,
                    )
                    T(
                        "Show this screen to the cashier.",
                        14,
                        color = k.secondary,
                    )
                    PrimaryPill("Done", onClick = close)
                }
            } else {
                // Before paying, the balance shown comes from gift.left.
                T(
                    Sw.t(
                        "%s left. %s.",
                        money(gift.left, gift.currency), Sw.t(kind.whereSpent),
                    ),
                    15,
                    color = k.secondary,
                )
                // Local copy for smart casting, as with paid.
                val approvedShop = shop
                if (approvedShop != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(k.ink),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.Storefront,
                                null,
                                tint = k.onInk,
                            )
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            T(
                                "You're paying",
                                13,
                                color = k.secondary,
                            )
                            T(
                                approvedShop.name,
                                20,
                                FontWeight.Bold,
                                maxLines = 2,
                            )
                            // verified only changes this line's wording and color; the pay button
                            // does not check it.
                            T(
                                if (approvedShop.verified)
                                    "Verified business"
                                else
                                    "Not verified: this money can't be spent here",
                                12,
                                FontWeight.SemiBold,
                                if (approvedShop.verified) k.text else k.secondary,
                            )
                        }
                    }
                    // Disabled while busy; clearing shop, code, error and key together makes the
                    // next payment use the new shop's code with a fresh key.
                    Box(
                        Modifier
                            .heightIn(min = 44.dp)
                            .press(
                                Sw.t("Choose a different shop"),
                                enabled = !busy,
                            ) {
                                shop = null
                                code = ""
                                error = null
                                key = UUID.randomUUID().toString()
                            },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        T(
                            "Choose a different shop",
                            14,
                            FontWeight.SemiBold,
                        )
                    }
                } else {
                    if (camera) {
                        // Every decoded QR value goes straight to look.
                        QrScanner(
                            Modifier
                                .fillMaxWidth()
                                .height(240.dp)
                                .clip(RoundedCornerShape(20.dp)),
                        ) { raw ->
                            look(raw)
                        }
                    } else {
                        T(
                            "The camera isn't available. Type the shop number printed under its QR code.",
                            13,
                            color = k.secondary,
                        )
                    }
                    // take(80) caps the length; KeyboardType.Number only requests a numeric
                    // keyboard and does not filter characters.
                    InputBox(
                        code,
                        { code = it.take(80) },
                        Sw.t("Or type the 7-digit shop number"),
                        KeyboardType.Number,
                        16,
                        12.dp,
                    )
                    // Blank codes are ignored; the label changes during a lookup, but the button
                    // stays clickable.
                    OutlinePill(
                        if (looking) "Checking…" else "Find shop",
                        onClick = {
                            if (code.isNotBlank()) look(code)
                        },
                    )
                }
                // The amount is held as text and only parsed through positiveAmount.
                AmountField(
                    "Amount",
                    amount,
                    { amount = it },
                    gift.currency,
                )
                // Tapping a chip replaces the amount with that chip's value.
                AmountChips(
                    amount,
                    listOf(50_00L, 100_00L, 200_00L, 500_00L)
                ) {
                    amount = it
                }
                // Local copy for smart casting.
                val message = error
                if (message != null) {
                    T(
                        message,
                        14,
                        FontWeight.SemiBold,
                        k.negative,
                    )
                }
                // busy is checked first, so "Paying…" shows even while a valid amount is entered.
                val label = when {
                    busy -> Sw.t("Paying…")
                    value != null -> Sw.t("Pay %s", money(value, gift.currency))
                    else -> Sw.t("Pay")
                }
                // value!! cannot throw here because the button is enabled only when value is
                // non-null.
                PrimaryPill(label, enabled = value != null && shop != null && !busy) {
                    // With gift.left at 3000 and value at 5000, the error is shown and the dialog
                    // stays closed; a value equal to gift.left opens the dialog.
                    if (value!! > gift.left) {
                        error = Sw.t("Only %s is left.", money(gift.left, gift.currency))
                    } else {
                        authorizing = true
                    }
                }
            }
        }
    }
}
