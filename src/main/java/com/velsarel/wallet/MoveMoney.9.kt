package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AddFundsForm(store: Store, onReceipt: (MoveReceipt) -> Unit) {
    // Where the money comes from: a network (null for a card), the currency it
    // buys in, and the label shown for it.
    data class Source(val rail: Pesa.Rail?, val currency: String, val title: String)

    val walletCurrency = Pesa.walletCurrency
    val sources = buildList {
        // Networks for the wallet's own currency.
        Pesa.networks(walletCurrency).forEach { rail ->
            add(Source(rail, walletCurrency, "${currencyMark(walletCurrency)} ${rail.title}"))
        }
        // Corridors abroad that allow top-up, through their own networks.
        store.balance?.abroad.orEmpty().filter { it.topUp }.forEach { corridor ->
            Pesa.networks(corridor.currency).forEach { rail ->
                add(
                    Source(
                        rail, corridor.currency,
                        "${currencyMark(corridor.currency)} ${rail.title} (${Pesa.phoneFormat(corridor.currency).country})",
                    )
                )
            }
        }
        // Cards in foreign currencies.
        listOf("USD" to "Card in US dollars", "EUR" to "Card in euros", "GBP" to "Card in pounds")
            .forEach { (currency, card) ->
                add(Source(null, currency, "${currencyMark(currency)} ${Sw.t(card)} ($currency)"))
            }
    }
    // Start on the payer's (or the phone's default) network in the wallet currency.
    val defaultRail = store.payers.firstOrNull()?.rail ?: Pesa.defaultRail(Pesa.localNumber(store.phone))
    // Computed once. With no match, indexOfFirst gives -1, which becomes 0.
    var selectedIndex by remember {
        mutableStateOf(
            sources.indexOfFirst { it.rail == defaultRail && it.currency == walletCurrency }
                .coerceAtLeast(0)
        )
    }
    // Held as a state object so addFundsQuote can be handed the state itself rather than a
    // snapshot of its text.
    val amountState = remember { mutableStateOf("") }
    var amountText by amountState
    val scope = rememberCoroutineScope()
    // The remembered index can outlast a shorter list when the abroad corridors change, so it is
    // clamped. The three card entries mean the list is never empty.
    val selected = sources[selectedIndex.coerceIn(0, sources.lastIndex)]

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        V29Select(
            "Add from",
            selected.title,
            sources.map { it.title },
        ) { index ->
            val fromCurrency = selected.currency
            selectedIndex = index
            val toCurrency = sources[index].currency
            // Blank, non-numeric or Long-overflowing text gives null, and then nothing is
            // launched. So does a zero amount, a card target, or an unchanged currency.
            amountText.toLongOrNull()
                ?.takeIf { sources[index].rail != null && fromCurrency != toCurrency && it > 0 }
                ?.let { amount ->
                    scope.launch { addFundsQuote(store, amount, fromCurrency, toCurrency, amountState) }
                }
        }

        val transferRail = selected.rail
        if (transferRail == null) {
            // key() resets the form's state when the currency changes.
            key(selected.currency) {
                CardTopUpForm(store, onReceipt, selected.currency)
            }
        } else key(selected.currency, transferRail) {
            MobileTopUpForm(
                store,
                transferRail,
                onReceipt,
                selected.currency,
                amountText,
            ) { amountText = it }
        }
    }
}
