/*
 * Renders a savings circle's member list and formats ISO timestamps for display. Members draws a
 * header, then one row per member in payout order, with the name line, a status line, a payment
 * badge while the circle is active, and a remove control for the organiser. Removal is reported
 * through the callback with the member's memberId, and busy turns those controls off. shortDay and
 * clock both parse with OffsetDateTime and return a fallback string instead of throwing.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
internal fun Members(circle: Circle, busy: Boolean, function: (String) -> Unit) {
    Column {
        Row(
            modifier = Modifier.padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = Sw.t("Your people"),
                modifier = Modifier.weight(1f),
                style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.72F)
            )
            // Only the exact status "active" shows the round counter; any other status string
            // hides it.
            if (circle.status == "active") {
                Text(
                    text = Sw.t("Round %d", circle.round),
                    style = V29.text(13, color = V29.muted)
                )
            }
        }
        // Members in payout order; those without a payout round go last.
        circle.members.sortedWith(compareBy { it.payoutRound ?: 99 }).forEachIndexed { index, member ->
            if (index > 0) { Hairline() }
            // Index 0 gets no Hairline, so separators fall only between rows.
            Row(
                modifier = Modifier.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Avatar(member.name, 40)
                Column(modifier = Modifier.weight(1f)) {
                    val length = member.flag.length
                    var suffix = ""
                    // While suffix is still empty it doubles as the empty prefix, so an empty flag
                    // adds nothing and a nonempty flag gets one trailing space.
                    val prefix = if (length == 0) suffix else member.flag + " "
                    val name = member.name
                    if (member.isYou) {
                        suffix = Sw.t(" (you)")
                    }
                    // Pieces join as prefix, name, you-suffix, organiser tag; an owner viewing
                    // themselves gets both tags after the name.
                    T(
                        prefix + name + suffix + (if (member.isOwner) Sw.t(" · organiser") else ""),
                        14, FontWeight.SemiBold
                    )
                    // The first matching case wins: invited, then received the pot, then a
                    // differing currency; a null currency or one equal to the circle's shows the
                    // bare phoneHint.
                    T(
                        text = if (member.status == "invited") {
                            Sw.t("%s · invited", member.phoneHint)
                        } else if (member.received) {
                            Sw.t("%s · received the pot", member.phoneHint)
                        } else if (member.currency == null || member.currency == circle.currency) {
                            member.phoneHint
                        } else {
                            Sw.t("%s · pays in %s", member.phoneHint, member.currency)
                        },
                        size = 12,
                        color = k.inkFaint
                    )
                }
                // The Late pill replaces the Paid/To pay indicator, and neither appears when the
                // circle is not active; "Late" is passed as given, not through Sw.t.
                if (circle.status == "active" && member.late) {
                    T(
                        "Late", 12, FontWeight.SemiBold, k.negative,
                        Modifier.clip(CircleShape).background(k.negative.copy(alpha = 0.1F))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                } else if (circle.status == "active") {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (member.paidThisRound) {
                            Icon(
                                Ic.check, null, Modifier.size(14.dp),
                                V29.muted
                            )
                        }
                        // Unpaid members get medium weight in V29.ink, while paid ones drop to
                        // normal weight in V29.muted.
                        val label = Sw.t(if (member.paidThisRound) "Paid" else "To pay")
                        val weight = if (member.paidThisRound) FontWeight.Normal else FontWeight.Medium
                        val muted = if (member.paidThisRound) V29.muted else V29.ink
                        Text(
                            text = label,
                            style = V29.text(13, weight, muted)
                        )
                    }
                }
                // Only the organiser removes people, and never themselves.
                if (member.memberId != null && !member.isOwner && circle.you.isOwner) {
                    // The 44dp box gives a hit area larger than the 18dp icon, and the lambda
                    // passes member.memberId, which the condition above has already checked for
                    // null.
                    Box(
                        modifier = Modifier.size(44.dp).press(
                            Sw.t("Remove %s", member.name), enabled = !busy
                        ) { function(member.memberId) },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.Close, null, Modifier.size(18.dp), k.inkFaint
                        )
                    }
                }
            }
        }
    }
}

/** An ISO timestamp as a short date ("21 May 2026", in Swahili when the
    app is in Swahili), or its first ten characters if it can't be parsed. */
internal fun shortDay(iso: String): String {
    return try {
        val at: OffsetDateTime = OffsetDateTime.parse(iso)
        val day: LocalDate = at.toLocalDate()
        // The month abbreviation follows the chosen locale, while the day comes from the stamp's
        // own offset without any zone conversion.
        val format: DateTimeFormatter = DateTimeFormatter.ofPattern(
            "d MMM yyyy",
            if (Sw.on) Locale("sw", "TZ") else Locale.getDefault()
        )
        day.format(format)
    } catch (exception: Throwable) {
        // Any failure, not only a parse error, falls back here; take(10) keeps the yyyy-MM-dd head
        // of a full ISO stamp and returns shorter input whole.
        iso.take(10)
    }
}

/**
 * Returns the 24-hour wall time of the stamp in the device's default zone, or an empty string when
 * parsing fails.
 */
internal fun clock(iso: String): String {
    return try {
        val at: OffsetDateTime = OffsetDateTime.parse(iso)
        // The instant is kept and the wall time shifts, so 23:30 at +00:00 shows as 02:30 on a
        // +03:00 device, while shortDay still reports the +00:00 date.
        val local: ZonedDateTime = at.atZoneSameInstant(ZoneId.systemDefault())
        val timePart: LocalTime = local.toLocalTime()
        val format: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        timePart.format(format)
    } catch (exception: Throwable) {
        ""
    }
}
