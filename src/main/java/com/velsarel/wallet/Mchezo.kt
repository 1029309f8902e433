package com.velsarel.wallet

import androidx.compose.ui.graphics.Color
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val packetRed = Color(0xFFC8102E)

// Field readers that return null when the key is absent or holds JSON null (s, i and objects are
// in RideApi.kt).
internal fun JSONObject.b(k: String): Boolean? {
  if (!has(k) || isNull(k)) return null
  return optBoolean(k)
}

suspend fun Api.circles(): List<Circle> =
  (call("GET", "api/v1/tontines") as JSONObject).optJSONArray("circles").objects().map { Circle.parse(it) }

suspend fun Api.createCircle(name: String, amount: Double, frequency: String): Circle {
  val j = call("POST", "api/v1/tontines",
      body = JSONObject().put("name", name).put("amount", amount).put("frequency", frequency)) as JSONObject
  return Circle.parse(j.getJSONObject("circle"))
}

/** The wallet's create for the new-group form: [freq] is the form's segment (0 weekly, 1 every 2
 *  weeks, 2 monthly). Null when it fails, with the reason in [ApiErrors.lastApiError]. */
suspend fun Store.createCircle(name: String, amount: Double, freq: Int): Circle? {
  ApiErrors.lastApiError = null
  return runCatching { api.createCircle(name, amount, listOf("weekly", "biweekly", "monthly")[freq]) }
    .onFailure { ApiErrors.lastApiError = it.message }.getOrNull()
}

/** The message of the last call that failed behind a helper answering null. */
object ApiErrors { var lastApiError: String? = null }

val tTryAgain: String get() = Sw.t("Try again")

suspend fun Api.circleAction(id: String, action: String, body: JSONObject = JSONObject()): Circle {
  val j = call("POST", "api/v1/tontines/$id/$action", body = body) as JSONObject
  // Unlike the list readers, this throws when the reply has no "circle" object.
  return Circle.parse(j.getJSONObject("circle"))
}

suspend fun Api.groupMessages(circle: String, after: Int): List<GroupMessage> {
  val j = call("GET", "api/v1/tontines/$circle/chat", query = mapOf("after" to after.toString())) as JSONObject
  return j.optJSONArray("messages").objects().map { GroupMessage.parse(it) }
}

suspend fun Api.sendGroupMessage(circle: String, text: String): GroupMessage =
  GroupMessage.parse((call("POST", "api/v1/tontines/$circle/chat",
      body = JSONObject().put("text", text)) as JSONObject).getJSONObject("message"))

suspend fun Api.reportGroup(circle: String, reason: String) {
  call("POST", "api/v1/tontines/$circle/chat/report", body = JSONObject().put("reason", reason))
}

// The note is only sent when it is not blank.
suspend fun Api.sendRedPacket(circle: String, amount: Long, shares: Int, note: String, key: String) {
  val body = JSONObject().put("amount", amount).put("shares", shares).put("idempotencyKey", key)
  if (note.isNotBlank()) body.put("note", note)
  call("POST", "api/v1/tontines/$circle/red-packets", body = body)
}

suspend fun Api.claimRedPacket(circle: String, packet: String): Double =
  (call("POST", "api/v1/tontines/$circle/red-packets/$packet/claim",
      body = JSONObject()) as JSONObject).getDouble("amount")

/* The Home line for a circle: round progress, then either the paid status or the amount
 * with the weekday it is due. */
fun homeMchezoLine(c: Circle): String {
  val pct = "${Sw.t("Round %s of %s", c.round.toString(), c.rounds.toString())}"
  return when {
    // Once paid, the amount and due day are left out.
    c.you.paidThisRound -> "$pct · ${Sw.t("you've paid")}"
    else -> {
      // With no due date the line ends at the amount.
      val today = c.nextDueAt?.let(Store.Companion::parse)
      val due = today?.let {
        // The weekday is in Swahili when Sw.on is set, otherwise in the device locale.
        val day = it.format(DateTimeFormatter.ofPattern(
          "EEEE", if (Sw.on) Locale("sw", "TZ") else Locale.getDefault()))
        " · ${Sw.t("due")} $day"
      } ?: ""
      "$pct · ${c.money(c.amount)}$due"
    }
  }
}
