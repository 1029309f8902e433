package com.velsarel.wallet

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wallet state shared by the screens, plus the on-device lists kept in SharedPreferences.
 */
class Store(
    private val context: Context,
    val api: Api,
    val phone: String,
    val name: String,
) {

    // Local lists are keyed by the digits of the phone number.
    private val prefs = context.getSharedPreferences("velsarel_local", Context.MODE_PRIVATE)
    /**
     * "+254 700" and "254700" map to the same lists.
     */
    private val key = phone.filter { it.isDigit() }

    var balance by mutableStateOf<Api.Balance?>(null)
    var kycCheck by mutableStateOf<KycCheck?>(null)
    var activity by mutableStateOf<List<Api.Activity>?>(null)
    var loadError by mutableStateOf<String?>(null)

    var unreadNotices by mutableStateOf(0)

    suspend fun refreshUnread() {
        runCatching { Notices.page(api) }.onSuccess { unreadNotices = it.unread }
    }

    /**
     * If balance fails, nothing is updated. If activity fails, the new balance and fee rates are
     * already applied but loadError is still set.
     */
    suspend fun refresh() {
        try {
            val bal = api.balance()
            // Update the display currency and fee rates from the wallet the server reports.
            Pesa.walletCurrency = bal.currency.uppercase()
            bal.topUpFeePercent?.let { Pesa.TOPUP_FEE_PERCENT = it }
            bal.payoutFeePercent?.let { Pesa.PAYOUT_FEE_PERCENT = it }
            balance = bal
            activity = api.activity()
            // A failed KYC check keeps the previous kycCheck.
            runCatching { api.kycCheck() }.getOrNull()?.let { k -> kycCheck = k }
            loadError = null
        } catch (e: Exception) {
            loadError = e.message
        }
    }

    // --- Service gates: which optional services are switched on. ---
    data class Gates(
        val shop: Boolean = false,
        val bills: Boolean = false,
        val tickets: Boolean = false,
        val purpose: Boolean = false,
        val loans: Boolean = false,
        val family: Boolean = false,
        val scam: Boolean = false,
        val safe: Boolean = false,
        val pots: Boolean = false,
    )

    var gates by mutableStateOf(Gates())

    // Change counters for vaults and businesses.
    var vaultsVersion by mutableStateOf(0)
    var businessVersion by mutableStateOf(0)

    suspend fun loadServices() {
        coroutineScope {
            // All gate checks run at once, then are awaited in turn.
            val shop = async { runCatching { checkShopService() }.getOrDefault(false) }
            val bills = async { runCatching { checkBillsService() }.getOrDefault(false) }
            val tickets = async { runCatching { checkTicketsService() }.getOrDefault(false) }
            val purpose = async { runCatching { checkPurposeService() }.getOrDefault(false) }
            val loans = async { runCatching { checkLoansService() }.getOrDefault(false) }
            val family = async { runCatching { checkFamilyService() }.getOrDefault(false) }
            // Both checks must pass, and the second runs only after the first returns true.
            val safe = async {
                runCatching { checkSafeService() }.getOrDefault(false) &&
                    runCatching { checkBillsService() }.getOrDefault(false)
            }
            val pots = async { runCatching { checkPotsService() }.getOrDefault(false) }
            // The scam gate defaults to on when its check fails. Every other gate defaults to off.
            val scam = async { runCatching { checkScamService() }.getOrDefault(true) }
            // Arguments are positional, so this order must match the Gates fields, with scam
            // before safe.
            gates = Gates(
                shop.await(),
                bills.await(),
                tickets.await(),
                purpose.await(),
                loans.await(),
                family.await(),
                scam.await(),
                safe.await(),
                pots.await(),
            )
            // A null list keeps the current promos.
            api.promos()?.let { promos = it }
            // Null when the settings can't be loaded.
            solo = runCatching { api.soloSettings() }.getOrNull()
        }
    }

    var promos by mutableStateOf(emptyList<Api.Promo>())

    // SoloPesa settings; null until loaded.
    var solo by mutableStateOf<SoloSettings?>(null)

    // Cleared by endSolo.
    val soloChat = com.velsarel.wallet.SoloChat()

    // Notice for the Solo flow, such as a failed Gmail link.
    var soloNotice: String? by mutableStateOf(null)

    // Clears the chat, the settings and the notice together.
    fun endSolo() { soloChat.clear(); solo = null; soloNotice = null }

    suspend fun finishGmail(handle: String) {
        soloNotice = null
        try {
            api.soloGmailFinish(handle)
        } catch (e: ApiError) {
            // Other ApiError messages are shown as they are. Any other exception propagates and
            // skips the settings reload.
            soloNotice = if (e.status == 403) Sw.t("This Gmail link belongs to another VelsaRel account.") else e.message
        }
        // Settings reload even after a failed link. A failed reload keeps the current solo.
        runCatching { api.soloSettings() }.onSuccess { solo = it }
    }

    val available: Double get() = balance?.available ?: 0.0

    val accounts: List<Api.Balance> get() {
        val b = balance ?: return emptyList()
        return listOf(b) + b.others
    }

    // ── Street mode — saved in velsarel_prefs, off by default.
    var streetMode by mutableStateOf(
        context.getSharedPreferences("velsarel_prefs", Context.MODE_PRIVATE).getBoolean("streetMode", false)
    ); private set

    fun chooseStreetMode(on: Boolean) { streetMode = on
        context.getSharedPreferences("velsarel_prefs", Context.MODE_PRIVATE).edit().putBoolean("streetMode", on).apply() }

    val usdAccounts: Boolean get() = balance?.usdAccounts == true

    val usd: Api.Balance? get() = balance?.takeIf { it.usdAccounts }?.usd

    /** Whether [phone] has a VelsaRel wallet (ContactBook.isMember); [ok] = the lookup could be made. */
    data class Resolved(val ok: Boolean, val resolved: Boolean, val reason: String? = null)

    suspend fun resolveTransfer(phone: String): Resolved {
        if (Pesa.walletPhone(phone) == null) return Resolved(true, false, Pesa.getPhoneHint())
        val member = ContactBook.isMember(api, Pesa.localNumber(phone))
        return Resolved(member != null, member == true)
    }

    /** A transfer's outcome: [ok] and "completed" when it went through, else the server's [reason]. */
    data class Sent(val ok: Boolean?, val status: String, val recipientName: String?, val ref: String, val reason: String?)

    /** Sends [amount] to another wallet ([Api.transfer], [requestId] as its key), then reloads. A refusal
     *  comes back as [Sent.reason]; an unreachable server throws, so the same id is sent again. */
    suspend fun transfer(amount: Double, toUser: String, notes: String?, requestId: String): Sent {
        if (amount % 1 != 0.0) return Sent(false, "failed", null, "", Sw.t("Whole shillings only."))
        return try {
            val t = api.transfer(toUser, amount.toLong(), notes, requestId)
            refresh()
            Sent(true, "completed", t.recipientName, t.reference, null)
        } catch (e: ApiError) {
            if (e.status == 0) throw e
            Sent(false, "failed", null, "", e.message)
        }
    }

    /** Pays [value] plus [fee] out to [to] on [rail] (runWithdrawal) and returns the receipt; throws its
     *  message when the payout fails. */
    suspend fun withdraw(value: Double, fee: Double, rail: Pesa.Rail, to: String): MoveReceipt {
        var receipt: MoveReceipt? = null
        val failure = mutableStateOf<String?>(null)
        runWithdrawal(this, to, value, rail, { receipt = it }, fee, mutableStateOf(false), failure)
        return receipt ?: throw Exception(failure.value)
    }

    /** Opens the USD account, then reloads the balance so the new line shows. */
    suspend fun openUsdAccount() { api.openUsdAccount(); refresh() }

    // Total sent today, from the loaded activity.
    val sentToday: Double get() {
        val today = java.time.LocalDate.now()
        // Negative amounts are money out. Days use the device's time zone, and unreadable
        // timestamps are left out.
        return activity.orEmpty().filter { it.amount < 0 && day(it.createdAt) == today }.sumOf { -it.amount }
    }

    /** Money received in the last 7 days, from the loaded activity. */
    val moneyInThisWeek: Double get() {
        val weekAgo = OffsetDateTime.now().minusDays(7)
        // A rolling 7×24-hour window, not calendar days.
        return activity.orEmpty().filter { it.amount > 0 && parse(it.createdAt)?.isAfter(weekAgo) == true }.sumOf { it.amount }
    }

    // ── Recent recipients (on-device, most recent first, deduped on phone+rail) ──
    data class Person(val name: String, val phone: String, val rail: Pesa.Rail)

    var recents by mutableStateOf(loadPeople("recents")); private set

    fun rememberRecipient(p: Person) {
        recents = remember("recents", p, 8)
    }

    // ── Payers ──
    var payers by mutableStateOf(loadPeople("payers")); private set

    fun rememberPayer(p: Person) { payers = remember("payers", p, 5) }

    // ── Saved payout accounts — own list, apart from recents and payers.
    var payoutAccounts by mutableStateOf(loadPeople("payouts")); private set

    fun rememberPayoutAccount(p: Person) { payoutAccounts = remember("payouts", p, 8) }

    /** Shared MRU dedupe-on-rail writer behind every remember* list. */
    private fun remember(list: String, p: Person, max: Int): List<Person> {
        // New entry goes first, any older entry with the same phone and rail is dropped, then the
        // list is cut to max. With max 8 and a full list, a repeat moves to the front and the
        // length stays 8, while a new person pushes out the oldest.
        val next = (listOf(p) + loadPeople(list).filterNot { it.phone == p.phone && it.rail == p.rail }).take(max)
        val arr = JSONArray().also { a -> next.forEach { a.put(JSONObject().put("name", it.name).put("phone", it.phone).put("rail", it.rail.name)) } }
        prefs.edit().putString("$list.$key", arr.toString()).apply()
        return next
    }

    /**
     * One bad entry (missing field or unknown rail name) fails the whole parse, so the list loads
     * as empty rather than partial.
     */
    private fun loadPeople(list: String): List<Person> = runCatching {
        val arr = JSONArray(prefs.getString("$list.$key", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Person(o.getString("name"), o.getString("phone"), Pesa.Rail.valueOf(o.getString("rail")))
        }
    }.getOrDefault(emptyList())

    data class SentRequest(val ref: String, val counterparty: String, val amount: Double, val isSplit: Boolean, val createdAt: String, val status: String) {
        val pending get() = status == "pending"
    }
    // Requests we've sent, persisted per phone.
    var sentRequests by mutableStateOf(loadRequests()); private set

    /**
     * A request with the same ref is replaced, newest first, keeping at most 50.
     */
    fun recordRequest(r: SentRequest) { saveRequests((listOf(r) + sentRequests.filterNot { it.ref == r.ref }).take(50)) }

    /** Refresh pending rows from the server, marking finished ones paid or expired. */
    suspend fun syncRequests() {
        val next = sentRequests.map { r ->
            if (!r.pending) return@map r
            // A failed lookup or any other status leaves the row pending, to be tried on the next
            // sync.
            when (runCatching { api.collectionStatus(r.ref).status }.getOrNull()) {
                "APPLIED" -> r.copy(status = "paid")
                "VOID" -> r.copy(status = "expired")
                else -> r
            }
        }
        // Only writes and reloads when some row changed. refresh then reloads balance and
        // activity.
        if (next != sentRequests) { saveRequests(next); refresh() }
    }

    private fun saveRequests(all: List<SentRequest>) {
        val arr = JSONArray().also { a -> all.forEach { r ->
            a.put(JSONObject().put("ref", r.ref).put("counterparty", r.counterparty).put("amount", r.amount)
                .put("split", r.isSplit).put("at", r.createdAt).put("status", r.status))
        } }
        prefs.edit().putString("requests.$key", arr.toString()).apply()
        sentRequests = all
    }

    /**
     * Missing "split", "at" or "status" fall back to false, "" and "pending". A missing ref,
     * counterparty or amount empties the whole list.
     */
    private fun loadRequests(): List<SentRequest> = runCatching {
        val arr = JSONArray(prefs.getString("requests.$key", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SentRequest(o.getString("ref"), o.getString("counterparty"), o.getDouble("amount"),
                o.optBoolean("split"), o.optString("at"), o.optString("status", "pending"))
        }
    }.getOrDefault(emptyList())

    // ── On-device service usage counts, stored as "id:count" pairs joined by commas.
    var serviceUse by mutableStateOf(prefs.getString("serviceUse", "") ?: ""); private set

    /** Bumps a feature's count. */
    fun noteUse(id: String) {
        // merge starts an unseen id at 1 and adds 1 to a known one.
        val counts = useCounts().toMutableMap().also { it.merge(id, 1, Int::plus) }
        serviceUse = counts.entries.joinToString(",") { "${it.key}:${it.value}" }
        prefs.edit().putString("serviceUse", serviceUse).apply()
    }

    /**
     * Ids must not contain ":" or ",". Pieces without exactly one colon or with a non-integer
     * count are skipped, so "pay:3,x,shop:1" gives {pay=3, shop=1} and "" gives an empty map.
     */
    fun useCounts(): Map<String, Int> = serviceUse.split(",")
        .mapNotNull { it.split(":").let { p -> if (p.size == 2) p[0] to (p[1].toIntOrNull() ?: return@mapNotNull null) else null } }
        .toMap()

    companion object {
        /** Clears the on-device lists kept in velsarel_local. */
        fun clearLocal(context: Context): Boolean = context.getSharedPreferences("velsarel_local", Context.MODE_PRIVATE).edit().clear().commit()

        /** Parses an ISO timestamp; null when it can't be read. */
        fun parse(iso: String): OffsetDateTime? = runCatching { OffsetDateTime.parse(iso) }.getOrNull()

        fun day(iso: String): LocalDate? = parse(iso)?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()
    }
}
