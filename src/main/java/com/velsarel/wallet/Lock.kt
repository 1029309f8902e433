/*
 * Builds the app's PIN gate. AppPin wraps encrypted preferences, the boot count and the
 * elapsed-time clock in a PinLock. rememberScreenLock launches the system credential confirmation.
 * PinKeypad collects exactly six digits, and two screens drive it: PinSetupSheet moves a step
 * string from "device" or "current" through "new" to "confirm", and LockScreen takes the PIN or
 * falls back to the screen lock. Both screens poll pin.lockoutRemaining once a second while it is
 * non-null. They signal errors by bumping a counter, and each bump makes the keypad clear its
 * entry and shake.
 */
package com.velsarel.wallet

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ScreenLockPortrait
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Encrypted at rest behind an Android-Keystore master key. */
fun AppPin(context: Context): PinLock =
  PinLock(
    EncryptedSharedPreferences.create(
      context,
      "velsarel_pin",
      MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    ),
    { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0) },
    SystemClock::elapsedRealtime,
  )

/**
 * A duration in milliseconds: 60_000 is one minute.
 */
const val RELOCK_AFTER_MS = 60_000L

/** True when the device has a secure screen lock (PIN, pattern or password). */
fun deviceSecure(ctx: Context): Boolean =
  (ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

/**
 * Triggers the system screen-lock confirmation (Android's standard "it's you"
 * sheet). Returns a function that launches it and reports the outcome via
 * [onResult], or does nothing (returning false) if the device has no credential.
 */
@Composable
fun rememberScreenLock(onResult: (Boolean) -> Unit): (reason: String) -> Boolean {
  // The remembered launcher below is keyed on this context and on the launcher, so it is rebuilt
  // if either changes and never calls through a stale activity.
  val context = LocalContext.current
  // The launcher is registered during composition. RESULT_OK maps to true, and every other result
  // code, including the user backing out, maps to false.
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    onResult(it.resultCode == Activity.RESULT_OK)
  }
  return remember(context, launcher) {
    { reason ->
      val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
      // The intent is only requested when the device reports a secure lock. Either way a null
      // intent ends in the same no-launch path.
      val intent = if (keyguard.isDeviceSecure) keyguard.createConfirmDeviceCredentialIntent("PayNest", reason) else null
      if (intent != null) launcher.launch(intent)
      // Callers learn whether the sheet actually opened. On false, onResult is never called for
      // this attempt.
      intent != null
    }
  }
}

/**
 * The keypad: [locked] disables the keys during a lockout, and [extra] puts a
 * shortcut (the "Use screen lock" escape hatch) in the 0-row's unused slot.
 */
@Composable
fun PinKeypad(
  title: String,
  subtitle: String?,
  isError: Boolean,
  errorTick: Int = 0,
  locked: Boolean = false,
  extra: Pair<String, () -> Unit>? = null,
  onComplete: (String) -> Unit,
) {
  // Holds the typed digits, from zero to six characters.
  var entry by remember { mutableStateOf("") }
  val shake = remember { Animatable(0f) }
  val scope = rememberCoroutineScope()
  // Keyed on errorTick, so each increment restarts the effect. The initial 0 is skipped so the
  // first composition neither clears nor shakes. The shake steps through -10, 10, -6 and 6 pixels
  // and ends at 0, back at rest.
  LaunchedEffect(errorTick) {
    if (errorTick > 0) {
      entry = ""
      for (v in listOf(-10f, 10f, -6f, 6f, 0f)) shake.animateTo(v)
    }
  }

  Column(
    verticalArrangement = Arrangement.spacedBy(28.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Headline(title, 26, align = TextAlign.Center)
      // An empty subtitle still occupies a line so the dots don't jump.
      T(
        subtitle ?: " ",
        13,
        color = if (isError) K.negative else K.inkMuted,
        modifier = Modifier.heightIn(min = 40.dp),
        align = TextAlign.Center,
      )
    }

    // Announced as a count, never the digits.
    Row(
      modifier = Modifier
        .offset { IntOffset(shake.value.roundToInt(), 0) }
        .semantics { contentDescription = "${entry.length} of 6 digits entered" },
      horizontalArrangement = Arrangement.spacedBy(16.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // A dot is filled when its index is below the entry length. With "123" typed, dots 0 to 2
      // are filled and 3 to 5 stay hollow.
      repeat(6) { i ->
        Box(
          Modifier
            .size(14.dp)
            .clip(CircleShape)
            .background(if (i < entry.length) K.ink else Color.Transparent)
            .border(1.5.dp, K.ink.copy(alpha = 0.35f), CircleShape),
        )
      }
    }

    Column(
      verticalArrangement = Arrangement.spacedBy(14.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // chunked(3) gives four rows. "extra" and "del" are placeholders handled below, so the
      // bottom row reads shortcut, 0, delete.
      listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "extra", "0", "del").chunked(3).forEach { row ->
        Row(
          horizontalArrangement = Arrangement.spacedBy(24.dp),
          verticalAlignment = Alignment.Top,
        ) {
          row.forEach { key ->
            val cell = Modifier.size(76.dp)
            when (key) {
              "extra" -> if (extra != null) {
                // The shortcut's label doubles as the press label, and it is disabled during a
                // lockout like every other key.
                Box(cell.press(extra.first, enabled = !locked, onClick = extra.second), contentAlignment = Alignment.Center) {
                  Icon(Icons.Filled.ScreenLockPortrait, null, Modifier.size(26.dp), tint = K.ink)
                }
              } else {
                // An empty cell of the same size keeps the 0 key centred when there is no
                // shortcut.
                Spacer(cell)
              }

              "del" -> Box(
                cell.press(
                  "Delete", enabled = !locked,
                  onClick = { entry = entry.dropLast(1) },
                ),
                contentAlignment = Alignment.Center,
              ) { Icon(Icons.AutoMirrored.Filled.Backspace, null, Modifier.size(24.dp), tint = K.ink) }
              else -> Box(
                cell.clip(CircleShape).background(K.surface).press(
                  key, enabled = !locked,
                ) {
                  // Taps past the sixth digit are ignored.
                  if (entry.length < 6) {
                    entry += key
                    if (entry.length == 6) {
                      // The value is snapshotted before the coroutine runs. Clearing entry inside
                      // the coroutine happens only after onComplete returns, and the callback
                      // still receives all six digits.
                      val done = entry
                      scope.launch {
                        onComplete(done)
                        entry = ""
                      }
                    }
                  }
                },
                contentAlignment = Alignment.Center,
              ) { Headline(key, 30) }
            }
          }
        }
      }
    }
  }
}

/**
 * Only SET mode on an install without a PIN skips proving the current PIN: a
 * device with a screen lock confirms with it first, any other goes straight to
 * choosing a new PIN.
 */
fun pinFirstStep(mode: PinMode, pinSet: Boolean, deviceSecure: Boolean): String =
  when {
    // SET with a PIN already stored, or any CHANGE, returns "current". SET with no PIN returns
    // "device" on a secured phone and "new" otherwise.
    mode != PinMode.SET || pinSet -> "current"
    deviceSecure -> "device"
    else -> "new"
  }

/** Set / change: current PIN (changing) → new → repeat. */
@Composable
fun PinSetupSheet(pin: PinLock, mode: PinMode, close: () -> Unit, onDone: () -> Unit) {
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // This is computed only on first composition, because remember has no keys. Later changes to
  // pin.isSet or to the device lock don't reset the step.
  // The states are held as objects too, for submitPinSetup, which moves the steps.
  val stepState = remember { mutableStateOf(pinFirstStep(mode, pin.isSet, deviceSecure(context))) }
  var step by stepState
  val newPinState = remember { mutableStateOf("") }
  val messageState = remember { mutableStateOf<String?>(null) }
  var message by messageState
  val tickState = remember { mutableIntStateOf(0) }
  var tick by tickState
  // Seeded from the lock, so a lockout already running when the sheet opens disables the keys at
  // once.
  val lockedForState = remember { mutableStateOf(pin.lockoutRemaining) }
  var lockedFor by lockedForState
  LaunchedEffect(lockedFor) {
    // The effect is keyed on lockedFor, so each new value restarts it. The loop stops once
    // lockoutRemaining returns null and the keys re-enable.
    while (lockedFor != null) { delay(1_000); lockedFor = pin.lockoutRemaining }
  }

  // Shows an error and shakes the keypad.
  fun flag(text: String) {
    message = text
    // The counter, not the message, retriggers the keypad's clear and shake, so repeating the same
    // text still shakes.
    tick++
  }

  // A confirmed screen lock clears any error and moves on to choosing the PIN. A refusal or cancel
  // shows an error and stays on this step.
  val screenLock = rememberScreenLock { ok ->
    if (ok) { message = null; step = "new" } else { flag("Not confirmed. Try again.") }
  }
  if (step == "device") {
    // No PIN yet: confirm with the device's screen lock first, and close if it
    // can't be shown.
    LaunchedEffect(Unit) {
      // Runs once while this branch is composed. false means no sheet could be shown, so the setup
      // closes instead of waiting for a result that never comes.
      if (!screenLock("Confirm it's you to set a PayNest PIN")) close()
    }
    SheetFrame("", "Cancel" to close) {
      Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Headline("Confirm it's you", 28)
        T(
          "Use your phone's screen lock before choosing a PayNest PIN.",
          14,
          color = K.secondary,
          align = TextAlign.Center,
        )
        message?.let { FormError(it) }
        // Lets the user retry after a cancelled or failed confirmation.
        AccentButton("Use screen lock", onClick = { screenLock("Confirm it's you to set a PayNest PIN") })
      }
    }
    // Returning here keeps the keypad from being composed during the device step.
    return
  }
  // Any step other than "current" and "new", in practice "confirm", falls to the repeat prompt.
  val title = when (step) {
    "current" -> "Enter your current PIN"
    "new" -> if (mode == PinMode.CHANGE) "Choose a new PIN" else "Choose a 6-digit PIN"
    else -> "Enter it again"
  }

  SheetFrame("", "Cancel" to close) {
    Box(Modifier.fillMaxSize().padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
      val limited = lockedFor
      // During a lockout the countdown replaces the message. If the formatted text is null, the
      // ordinary message shows instead.
      val shown = if (limited != null) Sw.t("Too many tries. Wait %d s.", limited) ?: message else message
      PinKeypad(
        title, shown, isError = tick > 0 && message != null, errorTick = tick,
        locked = lockedFor != null,
        onComplete = { entered: String ->
          scope.launch {
            // The finally block refreshes lockedFor after every outcome, including success and any
            // exception thrown by submit or set.
            try {
              submitPinSetup(pin, entered, mode, onDone, close, stepState, messageState, tickState, lockedForState, newPinState)
            } finally {
              // This also catches a lockout that a submit started on a path that didn't read it
              // itself.
              lockedFor = pin.lockoutRemaining
            }
          }
        },
      )
    }
  }
}

/** The gate shown over the app until it's unlocked. */
@Composable
fun LockScreen(pin: PinLock, onUnlock: () -> Unit) {
  // Set when the screen-lock confirmation didn't succeed.
  var unlockFailed by remember { mutableStateOf(false) }
  // The text shown under the title after a wrong PIN. It is never cleared, so it stays until the
  // screen leaves composition.
  var error by remember { mutableStateOf<String?>(null) }
  var tick by remember { mutableIntStateOf(0) }
  // Seeded from the lock so keys start disabled if a lockout is already counting down.
  var lockedFor by remember { mutableStateOf(pin.lockoutRemaining) }
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // The device screen lock unlocks too, alongside the PIN.
  val screenLock = rememberScreenLock { ok -> if (ok) onUnlock() else unlockFailed = true }
  // With no PIN, the confirmation sheet opens by itself once, on first composition. Its result
  // either unlocks or sets unlockFailed.
  LaunchedEffect(Unit) { if (!pin.isSet) screenLock("Unlock PayNest") }
  LaunchedEffect(lockedFor) {
    // Same once-a-second poll as the setup sheet, ending when the lockout clears.
    while (lockedFor != null) { delay(1_000); lockedFor = pin.lockoutRemaining }
  }
  Box(
    // An opaque overlay in front of the app content.
    Modifier
      .fillMaxSize()
      .background(K.background)
      // Consume the input left over by the keys and buttons, so a touch doesn't
      // fall through to the app screen beneath.
      .pointerInput(Unit) {
        // Press and Move changes are consumed on every pass of the loop. Releases are left alone.
        awaitPointerEventScope {
          while (true) {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Press || event.type == PointerEventType.Move) {
              event.changes.forEach { it.consume() }
            }
          }
        }
      }
      .statusBarsPadding()
      .navigationBarsPadding()
      .padding(24.dp, 24.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // Read on every composition, so the two layouts switch as soon as the lock reports a PIN.
    if (pin.isSet) {
      Column(
        Modifier.align(Alignment.Center),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        val limited = lockedFor
      val shown = if (limited != null) Sw.t("Too many tries. Wait %d s.", limited) ?: error else error
      // Unlike the setup sheet, the error colour follows error alone.
      PinKeypad(
        "Enter your PayNest PIN", shown,
        isError = error != null, errorTick = tick,
        locked = lockedFor != null,
        // Screen-lock escape hatch — only when the device HAS a credential.
        extra = if (deviceSecure(context)) "Use screen lock" to {
          // The returned launch flag is ignored here. The shortcut exists only when the device is
          // secure, so the sheet can be shown.
          screenLock(
            "Unlock PayNest",
          )
        } else {
          null
        },
        onComplete = { entered: String ->
          scope.launch {
            // A correct PIN unlocks. Any other result records an error and bumps the counter so
            // the keypad clears and shakes.
            if (pin.check(entered) == PinCheck.Ok) {
              onUnlock()
            } else {
              error = "Not recognised."
              tick++
              // The failure may have just started a lockout.
              lockedFor = pin.lockoutRemaining
            }
          }
        },
        )
      }
    } else {
      // No PIN: unlock through the device's screen lock.
      Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // This spacer and the one below share equal weight, so the icon and text sit midway and
        // the button is pushed to the bottom.
        Spacer(Modifier.weight(1f))
        Box(
          Modifier
            .size(84.dp)
            .clip(CircleShape)
            .background(K.surface),
          contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Lock, null, Modifier.size(34.dp), tint = K.ink) }
        Spacer(Modifier.heightIn(min = 18.dp))
        Headline("PayNest is locked", 28)
        T(
          if (unlockFailed) "That didn't work. Try again, or use your phone's screen lock." else "Unlock to see your money.",
          13,
          color = K.inkMuted,
          align = TextAlign.Center,
        )
        Spacer(Modifier.weight(1f))
        // The manual path, for when the automatic prompt was dismissed or failed.
        AccentButton("Unlock with screen lock", onClick = { screenLock("Unlock PayNest") })
      }
    }
  }
}
