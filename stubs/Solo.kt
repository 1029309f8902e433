// A stand-in for Solo, the assistant (an outside AI service the wallet server fronts), for tests and the
// start command on this machine: api/v1/solo/... — the thread, the messages, tasks, settings and the Gmail
// link. The replies are plain rules over the stand-in's own data (the customer's balance and activity, the
// market listings it serves, the mailbox of a linked Gmail account), not a language model. Google's side of
// the Gmail link is played plainly: its consent page is the callback below, and the code it hands back is the
// address of the Google account picked. The service answers 404 while switched off (setService("solo", false)).
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.Reply
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.WeakHashMap

/** Solo's state in one stand-in; tests reach it as `stub.solo`. */
class SoloStub {
    class Msg(val id: String, val fromUser: Boolean, val text: String, val at: Instant, val cards: List<Map<String, Any?>> = emptyList(), val clientId: String? = null)
    class Task(val id: String, val title: String, var status: String, var summary: String?, val createdAt: Instant, var updatedAt: Instant)
    class Settings(var whatsapp: Boolean = false, var morningBrief: Boolean = false, var gmail: String? = null)

    val threads = HashMap<String, MutableList<Msg>>()     // by user id, oldest first
    val tasks = HashMap<String, MutableList<Task>>()      // by user id
    val settings = HashMap<String, Settings>()            // by user id
    /** Mail in each Google account, by address: {id, from, subject, date, snippet}. */
    val mailboxes = HashMap<String, MutableList<Map<String, Any?>>>()
    internal val states = HashMap<String, String>()       // OAuth state -> user id
    internal val handles = HashMap<String, Pair<String, String>>() // link handle -> (user id, address)

    /** How long a task's work takes (tests may shorten or lengthen it). */
    @Volatile var taskDelayMs = 1500L

    /** [at], or just after the customer's last message: each message is later than the one before. */
    fun stamp(user: String, at: Instant): Instant = threads[user]?.lastOrNull()?.at?.plusMillis(1)?.takeIf { it > at } ?: at

    /** Mail arriving in a Google account's inbox. */
    fun mail(address: String, from: String, subject: String, snippet: String, date: Instant = Instant.now()) = synchronized(this) {
        mailboxes.getOrPut(address.lowercase()) { mutableListOf() } +=
            mapOf("id" to "mail_${mailboxes.values.sumOf { it.size } + 1}", "from" to from, "subject" to subject, "date" to date.toString(), "snippet" to snippet)
    }
}

private val solos = WeakHashMap<WalletApiStub, SoloStub>()
val WalletApiStub.solo: SoloStub get() = synchronized(solos) { solos.getOrPut(this) { SoloStub() } }

// Times keep their milliseconds, always written out, so that the thread's and the tasks' order survive.
private val millis = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private fun ms(t: Instant) = millis.format(t)

private fun SoloStub.Msg.json() =
    mapOf("id" to id, "fromUser" to fromUser, "text" to text, "createdAt" to ms(at), "whatsapp" to false, "cards" to cards, "clientId" to clientId)

private fun SoloStub.Task.json() =
    mapOf("id" to id, "title" to title, "status" to status, "summary" to summary, "createdAt" to ms(createdAt), "updatedAt" to ms(updatedAt))

private fun money(currency: String, v: Double) = "$currency ${"%,.0f".format(v)}"

internal fun WalletApiStub.soloRoutes() {
    servicePaths["solo"] = "api/v1/solo"
    val s = solo
    fun settingsOf(u: User) = s.settings.getOrPut(u.id) { SoloStub.Settings() }
    fun settingsJson(u: User) = settingsOf(u).let {
        mapOf(
            "whatsapp" to it.whatsapp, "whatsappAvailable" to true, "morningBrief" to it.morningBrief,
            "gmail" to mapOf("available" to true, "connected" to (it.gmail != null), "email" to it.gmail),
        )
    }

    // The thread, newest page first; `before` is the id of the oldest message already shown.
    route("GET", "api/v1/solo/thread") {
        val all = s.threads[me.id].orEmpty()
        val end = query["before"]?.let { b -> all.indexOfFirst { it.id == b }.takeIf { it >= 0 } } ?: all.size
        val page = all.subList((end - 20).coerceAtLeast(0), end)
        mapOf("messages" to page.map { it.json() }, "next" to (if (end > page.size) page.firstOrNull()?.id else null))
    }

    route("POST", "api/v1/solo/messages") {
        val u = me
        val text = need("text").trim()
        val clientId = need("clientId")
        val thread = s.threads.getOrPut(u.id) { mutableListOf() }
        // A resend of a message already taken gets the same answer again.
        thread.indexOfFirst { it.clientId == clientId }.takeIf { it >= 0 }?.let { i ->
            return@route mapOf("messages" to thread.drop(i).take(2).map { it.json() })
        }
        val asked = SoloStub.Msg(nextId("smsg"), true, text, s.stamp(u.id, now()), clientId = clientId)
        thread += asked
        val (reply, cards) = answer(u, text, headers["authorization"].orEmpty())
        val said = SoloStub.Msg(nextId("smsg"), false, reply, s.stamp(u.id, now()), cards)
        thread += said
        mapOf("messages" to listOf(asked, said).map { it.json() })
    }

    route("GET", "api/v1/solo/tasks") { mapOf("tasks" to s.tasks[me.id].orEmpty().map { it.json() }) }
    route("POST", "api/v1/solo/tasks/{id}/cancel") {
        val t = s.tasks[me.id]?.firstOrNull { it.id == params["id"] } ?: throw Fail(404, "This task is no longer available.")
        if (t.status != "working" && t.status != "needs_input") throw Fail(409, "This task has already finished.")
        t.status = "cancelled"; t.updatedAt = now()
        mapOf("task" to t.json())
    }

    route("GET", "api/v1/solo/settings") { settingsJson(me) }
    route("PUT", "api/v1/solo/settings") {
        val st = settingsOf(me)
        if ("whatsapp" in body) st.whatsapp = bool("whatsapp")
        if ("morningBrief" in body) st.morningBrief = bool("morningBrief")
        settingsJson(me)
    }

    // Gmail: connect gives Google's consent page; Google sends the browser to the callback, which hands the
    // app a one-time handle (velsarel://solo/gmail?h=…) that finish binds to the account signed in.
    route("GET", "api/v1/solo/gmail/connect") {
        val state = hex(12)
        s.states[state] = me.id
        val back = URLEncoder.encode("${url}api/v1/solo/gmail/callback", "UTF-8")
        mapOf("url" to "https://accounts.google.com/o/oauth2/v2/auth?client_id=velsarel&scope=gmail.readonly&redirect_uri=$back&state=$state")
    }
    route("GET", "api/v1/solo/gmail/callback", auth = false) {
        val owner = s.states.remove(need("state")) ?: throw Fail(400, "This link has expired. Connect again.")
        val handle = hex(16)
        s.handles[handle] = owner to need("code").lowercase()
        val link = "velsarel://solo/gmail?h=$handle"
        Reply(200, bytes = "<meta http-equiv=\"refresh\" content=\"0;url=$link\"><a href=\"$link\">Back to VelsaRel</a>".toByteArray(), type = "text/html")
    }
    route("POST", "api/v1/solo/gmail/finish") {
        val (owner, address) = s.handles[need("h")] ?: throw Fail(400, "This link has expired. Connect again.")
        if (owner != me.id) throw Fail(403, "This Gmail link belongs to another account.")
        s.handles.remove(str("h"))
        settingsOf(me).gmail = address
        settingsJson(me)
    }
    route("POST", "api/v1/solo/gmail/disconnect") { settingsOf(me).gmail = null; settingsJson(me) }
}

/** The reply to [text] and its cards, worked out from the customer's own data. */
private fun WalletApiStub.answer(u: User, text: String, auth: String): Pair<String, List<Map<String, Any?>>> {
    val q = text.lowercase()
    val amount = Regex("""(\d[\d,]*)""").find(q)?.value?.replace(",", "")
    val phone = Regex("""\+?\d[\d ]{8,14}\d""").findAll(text).map { it.value.filter(Char::isDigit) }.firstOrNull { it != amount }
    val other = phone?.let { users[intl(it)] }
    return when {
        "balance" in q || "salio" in q -> u.lines.values.joinToString("\n") {
            "${it.currency}: ${money(it.currency, it.balance)}, of which ${money(it.currency, it.balance - it.reserved)} is available."
        } to emptyList()
        ("send" in q || "tuma" in q || "request" in q || "omba" in q) && amount != null && phone != null -> {
            val send = "send" in q || "tuma" in q
            val who = other?.name ?: "+${intl(phone)}"
            val title = if (send) "Send ${money(u.currency, amount.toDouble())} to $who" else "Request ${money(u.currency, amount.toDouble())} from $who"
            "Here it is. Check it, then confirm it yourself." to listOf(mapOf(
                "type" to "action", "title" to title, "detail" to "+${intl(phone)}", "flow" to if (send) "send" else "request",
                "params" to mapOf("phone" to "+${intl(phone)}", "name" to other?.name, "amount" to amount),
            ))
        }
        "add money" in q || "top up" in q || "deposit" in q ->
            "You can add money from mobile money." to listOf(mapOf("type" to "action", "title" to "Add money to your wallet", "flow" to "add_money", "params" to emptyMap<String, String>()))
        "spent" in q || "spend" in q || "received" in q || "activity" in q -> {
            val out = u.txns.filter { it.amount < 0 }.sumOf { -it.amount }
            val `in` = u.txns.filter { it.amount > 0 }.sumOf { it.amount }
            val last = u.txns.asReversed().take(3).joinToString("\n") { "${it.counterparty}: ${money(it.currency, it.amount)}" }
            ("In: ${money(u.currency, `in`)}. Out: ${money(u.currency, out)}." + if (last.isEmpty()) "" else "\n$last") to emptyList()
        }
        "mail" in q || "receipt" in q || "bill" in q -> {
            val address = solo.settings[u.id]?.gmail ?: return "Connect Gmail in Solo's settings first." to emptyList()
            val words = q.split(Regex("\\W+")).filter { it.length > 3 && it !in setOf("mail", "email", "emails", "find", "show", "receipts", "receipt", "bills", "from", "with", "have", "what") }
            val hits = solo.mailboxes[address].orEmpty().filter { m ->
                val hay = "${m["from"]} ${m["subject"]} ${m["snippet"]}".lowercase()
                if (words.isEmpty()) listOf("receipt", "bill", "invoice").any { it in hay } else words.any { it in hay }
            }.asReversed()
            if (hits.isEmpty()) "I found nothing like that in $address." to emptyList()
            else "${hits.size} in $address:" to listOf(mapOf("type" to "emails", "items" to hits))
        }
        q.startsWith("find") || q.startsWith("look for") || q.startsWith("tafuta") || q.startsWith("search") -> {
            val t = SoloStub.Task(nextId("task"), text, "working", null, now(), now())
            solo.tasks.getOrPut(u.id) { mutableListOf() } += t
            work(u, t, q.substringAfter(' ').trim(), auth)
            "I'm on it. Follow it in Tasks." to listOf(mapOf("type" to "task", "taskId" to t.id))
        }
        else -> "I can tell you your balance and your activity, set up a payment or a request for you to confirm, find things on the market, and read receipts in a linked Gmail." to emptyList()
    }
}

/** The task's work, away from the request: search the market (through the wallet API, as the customer) and
 *  the customer's activity for the words asked, then post what was found unless the task was cancelled. */
private fun WalletApiStub.work(u: User, t: SoloStub.Task, what: String, auth: String) = Thread {
    Thread.sleep(solo.taskDelayMs)
    val listings = runCatching {
        val c = URL("${url}api/v1/market?q=${URLEncoder.encode(what, "UTF-8")}").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", auth)
        if (c.responseCode != 200) emptyList() else
            ((Json.parse(c.inputStream.reader().readText()) as Map<*, *>)["listings"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
    }.getOrDefault(emptyList())
    synchronized(lock) {
        val words = what.lowercase().split(Regex("\\W+")).filter { it.length > 2 }
        val paid = u.txns.filter { x -> words.any { it in x.counterparty.lowercase() } }
        if (t.status != "working") return@synchronized
        val found = listOfNotNull(
            "${listings.size} on the market".takeIf { listings.isNotEmpty() },
            "${paid.size} in your activity".takeIf { paid.isNotEmpty() },
        )
        t.status = "done"; t.updatedAt = now()
        t.summary = if (found.isEmpty()) "Nothing found for \"$what\"." else "Found ${found.joinToString(" and ")} for \"$what\"."
        val cards = if (listings.isEmpty()) emptyList() else listOf(mapOf("type" to "results", "items" to listings.take(5).map {
            mapOf("kind" to "listing", "id" to it["id"].toString(), "title" to it["title"]?.toString(), "detail" to listOfNotNull(it["business_name"], it["town"]).joinToString(" · "))
        }))
        solo.threads.getOrPut(u.id) { mutableListOf() } += SoloStub.Msg(nextId("smsg"), false, t.summary!!, solo.stamp(u.id, now()), cards)
    }
}.apply { isDaemon = true }.start()
