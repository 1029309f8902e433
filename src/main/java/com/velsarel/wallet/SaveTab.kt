package com.velsarel.wallet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* SaveFigure - the savings TZS amount on one line, with tabular figures so its width never
   jumps as the amount grows. Letter spacing tightens in step with the size. */
@Composable
fun SaveFigure(amount: Double, scale: Int) {
    val figure = androidx.compose.ui.text.SpanStyle(
        color = V29.muted, fontSize = 15.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.sp
    )
    val label = buildAnnotatedString {
        // The prefix stays at 15.sp whatever the scale; only the number grows.
        withStyle(figure) { append("TZS  ") }
        // toLong drops any fraction, so 1999.75 shows as 1999.
        append(Pesa.grouped(amount.toLong()))
    }
    Text(label, maxLines = 1,
        style = V29.text(scale, FontWeight.Bold,
            letterSpacing = scale * -0.05f).copy(fontFeatureSettings = "tnum"))
}

/* CardBrandIcon - provider-filled SVG when the network brand is known; clean monochrome
   text wordmarks otherwise (never a stray symbol sitting beside a brand icon). */
@Composable
private fun CardBrandIcon(card: Card) {
    // The brand string decides first; only a brand outside these five names falls through to the
    // network wordmark. The inner when's else maps "VISA" to visa.svg.
    when (card.brand) {
        "VISA", "Mastercard", "AMEX", "UnionPay" -> BrandIcon(
            when (card.brand) { "Mastercard" -> "mastercard.svg"; "AMEX" -> "amex.svg"; "UnionPay" -> "unionpay.svg"; else -> "visa.svg" },
            width = 34.dp, height = 22.dp
        )
        "Debit" -> Text("DEBIT", color = Color(0xFF141414), fontSize = 10.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 0.sp)
        else -> Text(when (card.network) {
            // This when has no else branch, so it compiles only while these four cases cover every
            // CardNet value.
            CardNet.VISA -> "VISA"; CardNet.MASTERCARD -> "mastercard"
            CardNet.AMEX -> "amex"; CardNet.UNIONPAY -> "UnionPay"
        }, color = Color(0xFF141414), fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = 0.sp)
    }
}
