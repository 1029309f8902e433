/*
 * Callable label that shows a phone number's currency mark, country name and "+" dial code in one
 * Text line.
 */
package com.velsarel.wallet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SendPickCountryLabel(private val number: String) {
    @[Composable JvmName("invoke")]
    operator fun invoke() = Text("${currencyMark(number)} ${Pesa.phoneFormat(number).country} · +${Pesa.phoneFormat(number).dialCode}", style = V29.text(15))
}
