/*
 * Runs phone-number sign-in as one Compose screen whose step is chosen from remembered state: a
 * null challenge shows the phone step, a set challenge shows the code step, and needsName switches
 * to the name form. Sending the code stores the challenge from api.startLogin. Verifying sends
 * that challenge and the code to api.verifyLogin, which either passes a token to onSignedIn or
 * sets needsName so the same challenge and code are sent again with the names. Both calls go
 * through run, which shares the busy and error state across every step.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/** Phone-number sign-in (OTP): send → enter code → done. New numbers get a
 *  "What's your name?" step (account opens on the spot). `onSignedIn(token,
 *  name, phone)` fires once it resolves. */
@Composable
fun SignInScreen(onSignedIn: (token: String, name: String, phone: String) -> Unit) {
    val scope = rememberCoroutineScope()
    val api = remember { Api(null) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The name is only asked if the number isn't signed up yet.
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var friendCode by remember { mutableStateOf("") } // optional 50%-off referral
    var challenge by remember { mutableStateOf<String?>(null) }
    var needsName by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Launches block in the composition's scope with busy set and the previous error cleared. Any
    // Exception becomes the shown error message, and finally resets busy even on failure, so the
    // buttons gated on !busy become usable again.
    fun run(block: suspend () -> Unit) = scope.launch {
        busy = true; error = null
        try { block() } catch (e: Exception) { error = e.message } finally { busy = false }
    }
    // The name and friend-code fields are sent only when needsName is true; otherwise takeIf
    // yields null. challenge!! relies on the code and name steps showing only after startLogin has
    // set a challenge. On NeedsName the entered code is kept, so Open my account resubmits the
    // same challenge and code together with the names.
    fun verify() = run {
        when (val r = api.verifyLogin(challenge!!, code.trim(),
            firstName.trim().takeIf { needsName },
            lastName.trim().takeIf { needsName },
            friendCode.trim().takeIf { needsName })) {
            is Api.Login.SignedIn -> onSignedIn(r.token, r.name, r.phone)
            Api.Login.NeedsName -> needsName = true
        }
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(top = 90.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The headline checks needsName before challenge, while the body checks challenge first.
        // They agree because needsName only becomes true after a challenge exists.
        Headline(
            when {
                needsName -> "What's your name?"
                challenge == null -> "Sign in to PayNest"
                else -> "Enter the code"
            }, size = 40,
        )

        when {
            // Step 1: phone.
            challenge == null -> {
                T(
                    "Use your mobile number. Outside Tanzania? Include your country code. New " +
                        "here? The same steps create your account.",
                    size = 15, color = K.secondary,
                )
                PayField(
                    "Phone number", phone, { phone = it },
                    "07XX XXX XXX, or +971 50 123 4567", KeyboardType.Phone,
                )
                error?.let { FormError(it) }
                // Sending stays disabled until Pesa.isSignInNumber accepts the raw phone text. The
                // returned challenge replaces null, which moves the screen to the code step.
                PrimaryPill(
                    if (busy) "Sending code…" else "Send code",
                    enabled = Pesa.isSignInNumber(phone) && !busy,
                    onClick = { run { challenge = api.startLogin(phone) } },
                )
                T(
                    "We text a one-time code to prove the number is yours. Standard SMS rates may apply.",
                    size = 13, color = K.secondary,
                )
            }
            // Step 2a: first-time — collect a name, then continue.
            needsName -> {
                T(
                    "This opens a new PayNest account in your name. Use the name on your ID.",
                    size = 15, color = K.secondary,
                )
                PayField("First name", firstName, { firstName = it }, "First name")
                PayField("Last name", lastName, { lastName = it }, "Last name")
                // The referral input is normalised as typed, so "ab-2d 3e" becomes "AB2D3E", and
                // anything past 12 characters is dropped.
                PayField(
                    Sw.t("Friend's code (optional, 50% off your first ride)"), friendCode,
                    { friendCode = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(12) },
                    "ABC2D3E", KeyboardType.Ascii,
                )
                error?.let { FormError(it) }
                PrimaryPill(
                    "Open my account",
                    enabled = firstName.isNotBlank() && lastName.isNotBlank() && !busy,
                    onClick = { verify() },
                )
            }
            // Step 2b: enter the SMS code.
            else -> {
                T(
                    "We sent it to ${Pesa.displayPhone(phone)}. It expires in 5 minutes.",
                    size = 15, color = K.secondary,
                )
                // The length check runs on the raw input before filtering, so an input longer than
                // six characters is ignored entirely, while "12a34" is stored as "1234".
                PayField(
                    "6-digit code", code, { if (it.length <= 6) code = it.filter { c -> c.isDigit() } },
                    "000000", KeyboardType.NumberPassword,
                )
                // Tapping returns to the phone step by clearing the challenge, code and error, and
                // keeps the phone text for editing.
                T(
                    "Use a different number", size = 15,
                    modifier = Modifier.heightIn(min = 44.dp)
                        .press { challenge = null; code = ""; error = null }
                        .padding(vertical = 12.dp),
                )
                error?.let { FormError(it) }
                PrimaryPill(
                    if (busy) "Signing in…" else "Sign in",
                    enabled = code.length == 6 && !busy,
                    onClick = { verify() },
                )
                T(
                    "We text a one-time code to prove the number is yours. Standard SMS rates may apply.",
                    size = 13, color = K.secondary,
                )
            }
        }
    }
}
