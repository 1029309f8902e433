package com.velsarel.wallet

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong

/** How money, phone numbers and mobile-money networks are shown and checked. */
object Pesa {
    /** A mobile-money network. `server` is the rail id the backend uses; null = the wallet. */
    enum class Rail(val title: String, val server: String?) {
        VELSAREL("VelsaRel", null),
        MPESA("M-Pesa", "mpesa"),
        MIXX("Mixx by Yas", "mixx"),
        AIRTEL("Airtel Money", "airtel"),
        HALOPESA("HaloPesa", "halopesa"),
        MTN("MTN MoMo", "mtn"),
        ORANGE("Orange Money", "orange"),
        MOOV("Moov Money", "moov"),
        WAVE("Wave", "wave"),
        VODAFONE("Vodafone Cash", "vodafone"),
        ETISALAT("e& money", "etisalat");

        companion object {
            /** Rails available in the wallet's currency. */
            val networks: List<Rail>
                get() = getWalletNetworks()
            /**
             * VELSAREL is the only rail with a null server, so of(null) returns it. Unknown ids
             * return null.
             */
            fun of(server: String?): Rail? = entries.firstOrNull { it.server == server }
        }
    }

    /** Mobile-money networks per wallet currency. */
    val networksByCurrency: Map<String, List<Rail>> = mapOf(
        "TZS" to listOf(Rail.MPESA, Rail.MIXX, Rail.AIRTEL, Rail.HALOPESA),
        "KES" to listOf(Rail.MPESA, Rail.AIRTEL),
        "UGX" to listOf(Rail.MTN, Rail.AIRTEL),
        "GHS" to listOf(Rail.MTN, Rail.VODAFONE, Rail.AIRTEL),
        "RWF" to listOf(Rail.MTN),
        "ZMW" to listOf(Rail.MTN, Rail.AIRTEL),
        "XAF" to listOf(Rail.MTN, Rail.ORANGE),
        "XOF" to listOf(Rail.MTN, Rail.ORANGE, Rail.MOOV, Rail.WAVE),
        "EGP" to listOf(Rail.VODAFONE, Rail.ORANGE, Rail.ETISALAT),
    )

    /**
     * The lookup ignores case, and unknown currencies get the TZS networks.
     */
    fun networks(currency: String): List<Rail> =
        networksByCurrency[currency.uppercase()] ?: networksByCurrency.getValue("TZS")

    // The wallet's currency — drives money formatting, hints and networks.
    @Volatile var walletCurrency: String = "TZS"

    fun getWalletNetworks(): List<Rail> = networks(walletCurrency)

    /** International-format phone rules per sending currency. */
    data class PhoneFormat(
        val country: String, val dialCode: String, val nsnLength: Int,
        val example: String, val zeroIsPart: Boolean = false,
        // When set, the local (national) number must start with this prefix — e.g. Egypt mobiles
        // all start "1".
        val mobileStart: String? = null,
    )

    val phoneFormats: Map<String, PhoneFormat> = mapOf(
        "TZS" to PhoneFormat("Tanzanian", "255", 9, "0712 345 678"),
        "KES" to PhoneFormat("Kenyan", "254", 9, "0712 345 678"),
        "UGX" to PhoneFormat("Ugandan", "256", 9, "0772 123 456"),
        "GHS" to PhoneFormat("Ghanaian", "233", 9, "024 123 4567"),
        "RWF" to PhoneFormat("Rwandan", "250", 9, "078 812 3456"),
        "ZMW" to PhoneFormat("Zambian", "260", 9, "097 123 4567"),
        "XAF" to PhoneFormat("Cameroonian", "237", 9, "6 71 23 45 67", mobileStart = "6"),
        "XOF" to PhoneFormat("Ivorian", "225", 10, "07 07 07 07 07", zeroIsPart = true),
        "EGP" to PhoneFormat("Egyptian", "20", 10, "010 1234 5678", mobileStart = "1"),
    )

    fun phoneFormat(currency: String): PhoneFormat =
        phoneFormats[currency.uppercase()] ?: phoneFormats.getValue("TZS")

    /** Normalize a recipient number to international digits per `currency`'s rule, or null if
     *  invalid. A leading 0 is dropped unless the country keeps it as part of the number. */
    fun internationalPhone(raw: String, currency: String): String? {
        val f = phoneFormat(currency)
        val digits = raw.filter { it in '0'..'9' }
        if (f.zeroIsPart) { // Cote d'Ivoire: local numbers keep their leading 0
            var d = digits
            // The dial code is stripped only when the total length is exactly dial code plus
            // national number, e.g. "2250707070707" (3 + 10 digits). Any other length is checked
            // as typed.
            if (d.startsWith(f.dialCode) && d.length == f.dialCode.length + f.nsnLength) d = d.drop(f.dialCode.length)
            // The national number keeps its leading 0 here, so "07 07 07 07 07" becomes
            // "2250707070707". A 10-digit number without a leading 0 is rejected.
            return if (d.length == f.nsnLength && d.startsWith("0")) f.dialCode + d else null
        }
        // Order matters. A bare national-length number is taken as is before the dial-code and
        // leading-0 checks, so a 9-digit TZS input starting "255" is never treated as carrying a
        // dial code.
        val nsn = when {
            digits.length == f.nsnLength -> digits
            // "+255 712 345 678" gives "255712345678", drops "255" and leaves "712345678".
            digits.startsWith(f.dialCode) -> digits.drop(f.dialCode.length)
            // "0712 345 678" (10 digits) drops the 0. For EGP, "01012345678" becomes "1012345678",
            // which passes the "1" mobile prefix check.
            digits.startsWith("0") -> digits.drop(1)
            else -> null
        } ?: return null
        // A full national number without a leading 0, and (if set) a mobile prefix.
        return if (nsn.length == f.nsnLength && !nsn.startsWith("0")
            && (f.mobileStart == null || nsn.startsWith(f.mobileStart))
        ) f.dialCode + nsn else null
    }

    /** International digits for the selected wallet currency's mobile-money numbers. */
    fun walletPhone(raw: String): String? = internationalPhone(raw, walletCurrency)

    /** "Enter a Kenyan number, e.g. 0712 345 678". */
    fun getPhoneHint(): String {
        val f = phoneFormat(walletCurrency)
        return Sw.t("Enter a %s number, e.g. %s", f.country, f.example)
    }

    /** Account number for the wallet's currency: the local 0-form for Tanzania, international
     *  digits otherwise (plain digits when the number is not valid). */
    fun walletNumber(raw: String): String =
        if (walletCurrency == "TZS") localNumber(raw) else walletPhone(raw) ?: raw.filter { it in '0'..'9' }

    /** True when the selected wallet currency is Tanzanian Shillings. */
    fun isTanzania(): Boolean = walletCurrency == "TZS"

    /** The network a recipient of `local` should default to: its prefix's rail when that is
     *  one of the wallet's networks, otherwise the first network. */
    fun defaultRail(local: String): Rail {
        val guess = guessRail(local)
        // A guess outside the wallet's networks falls back to the first one. For UGX, "0772…"
        // guesses MIXX and resolves to MTN.
        return if (guess in getWalletNetworks()) guess else getWalletNetworks().first()
    }

    /** The network a 10-digit local number's prefix points to: M-Pesa for 074/075/076/079,
     *  otherwise the guessed rail unless that is only the M-Pesa fallback. Null when unknown. */
    fun knownRail(local: String): Rail? {
        if (local.length != 10) return null
        // These prefixes are named explicitly because guessRail's M-Pesa result is also its
        // fallback for unknown prefixes. "0731…" therefore yields null.
        if (listOf("074", "075", "076", "079").any { local.startsWith(it) }) return Rail.MPESA
        val guess = guessRail(local)
        return if (guess != Rail.MPESA) guess else null
    }

    /** Top-up fee, %. */
    @Volatile var TOPUP_FEE_PERCENT = 2.5
    /** Payout (withdrawal) fee, %. */
    @Volatile var PAYOUT_FEE_PERCENT = 2.5

    /** Format a fee percent without noise: 2.5 -> "2.5%", 3 -> "3%". */
    fun percentText(p: Double): String =
        (if (p == floor(p)) p.toLong().toString() else BigDecimal(p.toString()).stripTrailingZeros().toPlainString()) + "%"

    /** Top-up fee label that names the live rate, e.g. "Fee (2.5%)". */
    val topUpFeeLabel: String get() = Sw.t("Fee (%s)", percentText(TOPUP_FEE_PERCENT))

    /** Payout (withdrawal) fee label, e.g. "Fee (2.5%)". */
    val payoutFeeLabel: String get() = Sw.t("Fee (%s)", percentText(PAYOUT_FEE_PERCENT))

    /** Payout fee for a given base amount, rounded up to a whole unit. */
    fun payoutFee(amount: Long): Long = ceil(amount * PAYOUT_FEE_PERCENT / 100).toLong()

    /**
     * Rounds to the cent. 1,001 at 2.5% is 2502.5, which rounds to 2503, giving 25.03.
     */
    fun topUpFee(amount: Long): Double = (amount * TOPUP_FEE_PERCENT).roundToLong() / 100.0
    /** Display value for a fee: "Free" at zero, a money string otherwise. */
    fun feeValue(fee: Double, showCents: Boolean = true): String =
        if (fee == 0.0) Sw.t("Free") else money(fee, showCents = showCents)

    /** Transfer fee, % — currently zero. */
    const val TRANSFER_FEE_PERCENT = 0.0

    /** Transfer fee, rounded to the cent. */
    fun transferFee(amount: Long): Double = (amount * TRANSFER_FEE_PERCENT).roundToLong() / 100.0

    /** Card top-up limits and margin. */
    object CardTopUp {
        const val MIN_USD = 1.0
        const val MAX_USD = 2000.0
        const val MARGIN = 0.035
        fun amountError(usd: Double?): String? {
            // Null and non-positive amounts fail before the decimals and limit checks.
            if (usd == null || usd <= 0) return "Enter an amount in dollars"
            val cents = usd * 100
            // Checks for at most 2 decimals with a tolerance because doubles are inexact. 10.10 *
            // 100 is 1010.0000000000001 and must still pass.
            if (abs(cents - Math.round(cents)) > 1e-6) return "Use at most 2 decimals"
            if (usd < MIN_USD) return "Minimum top-up is \$1"
            if (usd > MAX_USD) return "Maximum top-up is \$2,000"
            return null
        }
        /** The home-currency credit for a paid USD amount: converted at the rate, minus the
         *  margin, floored to a whole unit. */
        fun credit(usd: Double, tzsPerUsd: Double): Double =
            floor(Math.round(usd * tzsPerUsd * (1 - MARGIN) * 10000) / 10000.0)
    }

    /** True when `raw` has at least 9 digits, enough to sign in with. */
    fun isSignInNumber(raw: String): Boolean = raw.count { it.isDigit() } >= 9

    /** A number as shown to the user: Tanzanian -> 0XXX XXX XXX; other countries keep +country. */
    fun displayPhone(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        // A 12-digit number starting with "255", and anything of 10 digits or fewer, is shown in
        // the local spaced form. Longer numbers get "+" and their digits.
        return if ((digits.startsWith("255") && digits.length == 12) || digits.length <= 10) {
            spaced(localNumber(digits))
        } else "+${digits}"
    }

    /** True when `raw` is a complete Tanzanian mobile-money number. */
    fun isTzMobile(raw: String): Boolean {
        val l = localNumber(raw)
        // localNumber first prepends 0 to a 9-digit number, so "712345678" passes as "0712345678".
        return l.length == 10 && (l.startsWith("06") || l.startsWith("07"))
    }

    /** Per-transaction and daily send limits. */
    const val PER_TRANSACTION_LIMIT = 5_000_000.0
    const val DAILY_LIMIT = 10_000_000.0

    /** Why a send can't go ahead, or null when it can. */
    fun limitProblem(total: Double, amount: Double, sentToday: Double, available: Double): String? = when {
        amount <= 0.0 -> "Enter an amount."
        amount > PER_TRANSACTION_LIMIT -> "Max " + money(PER_TRANSACTION_LIMIT) + " per transaction."
        // Only the amount counts toward the daily limit, not the total with fee. The "more today"
        // figure is clamped to zero when sentToday already exceeds the limit.
        amount + sentToday > DAILY_LIMIT ->
            "Daily limit reached. You can send " + money(max(0.0, DAILY_LIMIT - sentToday)) + " more today."
        // The balance check uses the total, which includes any fee. It runs last, so limit
        // messages take precedence.
        total > available -> "That's more than your available balance."
        else -> null
    }

    /** Why a mobile-money top-up of [amount] couldn't start on [rail]: the server's reason, else a retry note. */
    fun topUpError(e: ApiError?, rail: String, amount: Long): String =
        e?.message ?: Sw.t("%s couldn't send a prompt for %s. Try again.", rail, money(amount.toDouble()))

    /** The same for a top-up from a mobile wallet abroad. */
    fun topUpAbroadError(e: ApiError?, rail: String): String =
        e?.message ?: Sw.t("%s couldn't send a prompt. Try again.", rail)

    /** Estimated mobile-money network from the number's prefix. */
    fun guessRail(local: String): Rail = when {
        listOf("068", "069", "078").any { local.startsWith(it) } -> Rail.AIRTEL
        listOf("065", "067", "071", "077").any { local.startsWith(it) } -> Rail.MIXX
        listOf("061", "062").any { local.startsWith(it) } -> Rail.HALOPESA
        else -> Rail.MPESA
    }

    /** "0712345678" -> "0712 345 678". */
    fun spaced(local: String): String {
        // Numbers of any other length are returned unchanged.
        if (local.length != 10) return local
        return local.take(4) + " " + local.substring(4, 7) + " " + local.takeLast(3)
    }

    private val cents = NumberFormat.getNumberInstance(Locale.US).apply {
        minimumFractionDigits = 2; maximumFractionDigits = 2
    }
    private val whole = NumberFormat.getIntegerInstance(Locale.US)
    fun grouped(n: Long): String = whole.format(n)

    /**
     * Null means no rate is known, and then showsUsd is false.
     */
    @Volatile var tzsPerUsd: Double? = null

    @Volatile var prefersUsd: Boolean = false

    /** True when amounts should be displayed in USD (user preference AND a valid rate). */
    val showsUsd: Boolean
        get() = prefersUsd && tzsPerUsd != null

    /**
     * Both bounds are exclusive, so 100 and 100,000 are rejected.
     */
    fun saneRate(r: Double?): Boolean = r != null && r > 100 && r < 100_000

    /**
     * In USD mode, amounts under 1,000 keep cents and larger ones drop them.
     * `convert = false` keeps the recorded currency.
     */
    fun money(amount: Long, currency: String = walletCurrency): String = money(amount.toDouble(), currency)

    fun money(amount: Double, currency: String = walletCurrency, showCents: Boolean = false, convert: Boolean = true): String {
        // The rate is read once so the null check and the division use the same value even if
        // another thread changes it.
        val rate = tzsPerUsd
        // Only TZS amounts are converted. Amounts recorded in other currencies keep their own code
        // even in USD mode.
        if (convert && showsUsd && rate != null && currency.equals("TZS", true)) {
            val usd = amount / rate
            // For example, 12.5 USD shows as "USD 12.50" and 1,500 USD as "USD 1,500".
            val f = if (showCents || abs(usd) < 1000) cents else whole
            return "USD " + f.format(usd)
        }
        val f = if (showCents) cents else whole
        return "${currency.uppercase()} ${f.format(amount)}"
    }

    /** Mobile-money lines that name their network in the counterparty ("M-Pesa · 0712 …"). */
    private val mobileMoneyLines = setOf(
        "mobile_money_deposit", "mobile_money_payout", "mobile_money_send",
        "withdrawal",
    )

    /** Network recorded on a mobile-money transaction, parsed from its counterparty label. */
    fun networkFor(lineType: String, counterparty: String): Rail? {
        if (lineType !in mobileMoneyLines) return null
        // Without a " · " separator, the whole counterparty string is the label.
        val label = counterparty.substringBefore(" · ")
        return when {
            label.startsWith("M-Pesa") -> Rail.MPESA
            // Prefixes are checked before the title fallback, so a short label like "Mixx" matches
            // even though the title is "Mixx by Yas".
            label.startsWith("Mixx") -> Rail.MIXX
            label.startsWith("Airtel") -> Rail.AIRTEL
            label.startsWith("HaloPesa") -> Rail.HALOPESA
            else -> Rail.entries.firstOrNull { it != Rail.VELSAREL && label.startsWith(it.title) }
        }
    }

    private val titles = mapOf(
        "internal_balance_transfer_outgoing" to "Transfer out",
        "internal_balance_transfer_incoming" to "Transfer in",
        "mobile_money_deposit" to "Mobile money in",
        "mobile_money_payout" to "Mobile money out",
        "card_deposit" to "Card top-up",
        "withdrawal" to "Withdrawal",
        "qr_payment" to "QR payment",
        "ride_fare" to "Ride fare",
        "ride_refund" to "Ride refund",
        "request_paid" to "Request paid",
        "bill_payment" to "Bill payment",
        "airtime" to "Airtime",
        "vault_transfer" to "To savings vault",
        "vault_withdrawal" to "From savings vault",
        "payment_gross" to "Payment",
        "payment_refund" to "Refund",
        "currency_exchange" to "Exchange",
        "remittance_out" to "Sent abroad",
        "mobile_money_send" to "Mobile money out",
        "onchain_deposit" to "Crypto deposit",
    )

    /**
     * Unknown types are title-cased from their words, e.g. "loan_repayment" becomes "Loan
     * Repayment".
     */
    fun lineTitle(lineType: String): String =
        titles[lineType] ?: lineType.split('_').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    /** 255XXXXXXXXX / 0 / +255 -> Tanzanian local form (0XXXXXXXXX), else digits. */
    fun localNumber(raw: String): String {
        val digits = raw.filter { it in '0'..'9' }
        var d = digits
        // The digit filter drops "+", so "+255712345678" becomes "0712345678".
        if (d.startsWith("255") && d.length == 12) d = "0" + d.drop(3)
        // A bare 9-digit number gets a leading 0. Other lengths pass through as digits.
        if (d.length == 9) d = "0" + d
        return d
    }
}
