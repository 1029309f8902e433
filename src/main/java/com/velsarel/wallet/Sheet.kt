package com.velsarel.wallet

// All the modal-sheet destinations — sealed union for exhaustive `when`.
sealed interface Sheet {
    /** Transactional send/pay flow. Keyed by [kind]; [contact]/[amount] let it open prefilled.
     *  [fromSolo] = launched from the Solo recorder. */
    data class Pay(val kind: PayKind, val contact: Store.Person? = null, val amount: String? = null, val fromSolo: Boolean = false) : Sheet

    /** Camera QR scanner, optionally opened with a [prefill]. */
    data class Scan(val prefill: String? = null) : Sheet

    /**
     * Sheets with no arguments are data objects: a single instance each, printed by bare name.
     */
    data object Accounts : Sheet

    data object Invite : Sheet

    data object Directory : Sheet

    /** Opens on the given [tab]. */
    data class About(val tab: Tab) : Sheet

    /** Plain "coming soon" placeholder. */
    data class Soon(val title: String, val subtitle: String = "") : Sheet

    /** Keyed by chat room id. */
    data class Room(val id: String) : Sheet

    data object IdSafe : Sheet

    data object PayPage : Sheet

    /** One MCHEZO (pots) surface: `create` = open on CREATE, `circleId` = open into that circle's chat. */
    data class Mchezo(val create: Boolean = false, val circleId: String? = null) : Sheet

    data object Loans : Sheet

    data object Bills : Sheet

    /** Bills opened with the bill already given by [prefill]. */
    data class BillsFor(val prefill: BillPrefill) : Sheet

    data object GetPaid : Sheet

    data object Search : Sheet

    /** Full activity log. */
    data object AllActivity : Sheet

    /** Full service list. */
    data object AllServices : Sheet

    /** Full notification stream. */
    data object Notifications : Sheet

    data object Purpose : Sheet

    /** Scam-report intake. */
    data object ReportScam : Sheet

    /**
     * Fully qualified because inside Sheet the bare name Place resolves to this nested class, not
     * the top-level Place.
     */
    data class Place(val p: com.velsarel.wallet.Place) : Sheet

    /** Keyed by id so same id re-selects, a different id swaps. */
    data class VaultDetail(val id: String) : Sheet
    /**
     * Data class equality covers mode too, so the same vault opened in a different mode is a
     * distinct sheet.
     */
    data class VaultFund(val id: String, val mode: Int) : Sheet
    data object NewVault : Sheet
    data object Pots : Sheet

    /** Per-currency breakdown sheet. */
    data class BalanceDetail(val currency: String) : Sheet
    data object Vaults : Sheet
    data object Family : Sheet

    /** Detail for one activity [row]. */
    data class Detail(val row: Api.Activity) : Sheet
    data object Income : Sheet
    data object Ride : Sheet
    /** One ride's trip card. */
    data class RideTrip(val id: Int) : Sheet
    data object Tickets : Sheet

    data object Report : Sheet

    data object Business : Sheet

    data class BusinessRequest(val b: BusinessAccount) : Sheet

    data class BusinessWithdraw(val b: BusinessAccount) : Sheet

    data object BusinessVerify : Sheet

    data object Cards : Sheet
    data object Identity : Sheet
    data object Profile : Sheet

    data object Solo : Sheet
    /**
     * The title is part of equality, so the same id with another title is a different sheet.
     */
    data class SoloListing(val id: String, val title: String) : Sheet
    data object SoloSettings : Sheet
    data class SoloTask(val id: String) : Sheet

    // ── MARKET ─────────────────────────────────────────────────────
    data object Discover : Sheet
    /** The operator's own booking tickets. */
    data object MyBookings : Sheet
    /**
     * Holds the listing itself rather than an id, so equality of this sheet follows
     * MarketListing's equality.
     */
    data class BookListing(val l: MarketListing) : Sheet
    /** Owner store. */
    data class MyStore(val b: BusinessAccount) : Sheet
    /** Edits [l], or creates a new listing when it is null. */
    data class ListingEdit(val b: BusinessAccount, val l: MarketListing?) : Sheet
    /** Listing gallery. */
    data class ListingPhotos(val b: BusinessAccount, val l: MarketListing) : Sheet
    /** Opens on the [start] page. */
    data class Shop(val start: String = "home") : Sheet
    data class Move(val mode: MoveMode) : Sheet
    /** Send abroad, opening on the corridor of [currency] when it is open. */
    data class Abroad(val currency: String? = null) : Sheet
    /**
     * Needs both the account and the booking; equality compares both.
     */
    data class Consult(val b: BusinessAccount, val bk: MarketBooking) : Sheet
    /** Seller-side booking refund. */
    data class BookingRefund(val b: BusinessAccount, val bk: MarketBooking) : Sheet
}
