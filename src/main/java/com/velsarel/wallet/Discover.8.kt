/*
 * Two cards for a consultation flow. EmergencyCheck keeps one local flag and switches between a
 * list of danger signs and an instruction to go to hospital; it only hands control back through
 * onContinue. ConsultCard is stateless and lays out one MarketConsult from top to bottom, skipping
 * the optional parts. Its last line joins the issuer, the licence and a reformatted timestamp.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

@Composable
internal fun EmergencyCheck(onContinue: () -> Unit) {
    // remember keeps the flag across recompositions but not after the card leaves the composition,
    // so a fresh entry always starts on the symptom list.
    var concern by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().kitCard().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The two branches replace each other, so onContinue can only be reached while concern is
        // false.
        if (concern) {
            Headline("Go to the nearest hospital now", 26)
            T("Don't wait for an online doctor. Ask someone to take you if you can.", 15)
            // This only resets the local flag and shows the list again, without calling
            // onContinue.
            OutlinePill("Go back", onClick = { concern = false })
        } else {
            T("Do you have any of these?", 17, weight = FontWeight.SemiBold)
            listOf(
                "Trouble breathing or chest pain",
                "Heavy bleeding, or a serious injury",
                "Fainting, a seizure or confusion",
                "Sudden weakness on one side, or trouble speaking",
                "Bleeding or severe pain in pregnancy",
                "A baby under 3 months with a fever"
            ).forEach { s ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A null contentDescription marks the icon as decorative, so accessibility
                    // services read only the symptom text beside it.
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = K.text
                    )
                    T(text = s, size = 14)
                }
            }
            // Answering yes only flips local state and gives the caller no callback.
            PrimaryPill("Yes, I have one of these", onClick = { concern = true })
            OutlinePill("No, continue", onClick = onContinue)
            T(
                "An online doctor can't examine you. They may send you to a clinic or hospital. A fever can be malaria, so they may ask you to get a test before any treatment.",
                size = 12,
                color = K.inkMuted
            )
        }
    }
}

@Composable
fun ConsultCard(c: MarketConsult) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(K.background)
            .padding(12.dp)
    ) {
        T(c.heading, size = 15, weight = FontWeight.Bold)
        // When facility is null no line is drawn, so no blank row appears.
        c.facility?.let { T(it, size = 14, weight = FontWeight.SemiBold) }
        T(c.advice, size = 14)
        c.medicines.forEach { m ->
            Column {
                T(m.name, size = 14, weight = FontWeight.SemiBold)
                T("${m.dose} · ${m.duration}", size = 13, color = K.inkMuted)
            }
        }
        // Any parse or format failure becomes null, so a malformed issuedAt drops out of the
        // byline instead of throwing during composition. The time keeps the string's own offset
        // and is not converted to the device zone.
        val issued = runCatching {
            OffsetDateTime.parse(c.issuedAt).format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm"))
        }.getOrNull()
        // listOfNotNull drops absent parts, so separators fall only between present ones: with
        // only issuedBy and issued set, the result is "issuedBy · issued". If all three are null,
        // the line is an empty string but is still drawn.
        val byLine = listOfNotNull(
            c.issuedBy,
            c.license?.let { Sw.t("Licence %s", it) },
            issued
        ).joinToString(" · ")
        T(byLine, size = 12, color = K.inkMuted)
    }
}
