/*
 * Lists the wallet's twenty services as enum entries, each carrying its display text, icon, tile
 * color and a tilt. isLive turns the server's gate flags in Store.Gates into per-service
 * availability. The companion's shortcuts ranks entries by use count to fill the home grid. That
 * ranking sorts entries paired with their index through a count comparator wrapped in an index
 * tiebreaker, then keeps the first seven, so declaration order matters both for the Services tab
 * and for breaking ties.
 */
package com.velsarel.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallSplit
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The wallet's services, in the order of the Services tab's groups. [title] and [subtitle] name a
 * service in full (and fill a Soon sheet), [short] labels its tile. [name] is the key of its use
 * count (Store.noteUse / Store.useCounts).
 */
enum class Service(
    val title: String,
    val short: String,
    val subtitle: String,
    val icon: ImageVector,
    val fill: Color,
    val tilt: Float,
) {
    // Pay and get paid
    SCAN("Scan to pay", "Scan", "A simple way to pay your local shop.", Icons.Outlined.QrCodeScanner, Palette.green, -4f),
    /**
     * Tilt alternates between -4f and 4f from one entry to the next through the whole list, even
     * across the group breaks, so adding or removing an entry flips the tilt of every entry after
     * it.
     */
    GET_PAID("Get paid", "Get paid", "People pay you by sending to this number on VelsaRel, or from M-Pesa with a QR for an amount.", Ic.wallet, Palette.indigo, 4f),
    PURPOSE("Money with a purpose", "Purpose", "Send money that can only pay school fees, medicine or food. What isn't spent comes back to you.", Icons.Outlined.VolunteerActivism, Palette.pink, -4f),
    SPLIT("Split a bill", "Split", "Share a cost with friends and request each share.", Icons.AutoMirrored.Outlined.CallSplit, Palette.orange, 4f),
    BILLS("Bills & airtime", "Bills", "Pay LUKU, TV and water, and buy airtime.", Icons.Outlined.Receipt, Palette.green, -4f),
    TICKETS("Bus & ferry tickets", "Tickets", "Book seats on buses and ferries.", Icons.Outlined.DirectionsBus, Palette.indigo, 4f),
    /**
     * In this group PURPOSE, BILLS, TICKETS and REPORT_SCAM are gated in isLive, so their tiles
     * depend on the server opening them, while SCAN, GET_PAID and SPLIT are always live.
     */
    REPORT_SCAM("Report a scam", "Report scam", "When other customers report the same number, everyone sending to it sees a warning.", Icons.Outlined.GppMaybe, Palette.pink, -4f),

    // Everyday
    RIDE("Ride", "Ride", "Travel with good company and share the cost.", Ic.ride, Palette.orange, 4f),
    SHOP("VelsaRel Shop", "Shop", "Pay from your wallet. Your money is held until you have your order.", Ic.bag, Palette.green, -4f),
    DISCOVER("Discover", "Discover", "Services at home, stays, tools and cars", Ic.explore, Palette.indigo, 4f),
    HEALTH("Online doctor", "Doctor", "The doctor accepts before your time starts", Ic.doctor, Palette.pink, -4f),
    INCOME("Proof of income", "Income", "A statement of the money you received in VelsaRel over the last 6 months. Share it with a landlord or lender: they open the link to check it's real.", Icons.Outlined.BarChart, Palette.orange, 4f),
    ID_SAFE("ID Safe", "ID Safe", "Keep your passport, NIDA and other papers in one place. Share them with a bank, landlord or office through a link that expires.", Icons.Outlined.Security, Palette.indigo, -4f),

    // Save together
    VAULTS("Savings vaults", "Vaults", "Big plans. Little by little.", Ic.save, Palette.green, 4f),
    /**
     * Position in the list doubles as the shortcut tiebreak, so moving an entry earlier wins it a
     * home-grid slot over later entries with the same count.
     */
    MCHEZO("Mchezo", "Mchezo", "No interest. Each pot pays only when everyone has contributed.", Icons.Outlined.Groups, Palette.indigo, -4f),
    POTS("Pots", "Pots", "Collect money for a birthday, a wedding or a send-off. Friends chip in from VelsaRel or by mobile money with your link.", Ic.gift, Palette.pink, 4f),
    FAMILY("Family allowance", "Family", "Give someone in your family a monthly allowance. They spend it at verified VelsaRel businesses, never as cash, and what isn't spent comes back to you at the end of the month.", Icons.Outlined.Home, Palette.orange, -4f),
    LOANS("Friend loans", "Loans", "Lend to a friend without chasing them. Once they accept, a share of the money they receive comes back to you until it's repaid. No interest.", Icons.Outlined.PanTool, Palette.orange, 4f),
    RED_PACKETS("Red packet", "Red packets", "Send one in your Mchezo group chat. It is shared equally.", Icons.Outlined.Redeem, Palette.pink, -4f),
    INVITE("Invite friends", "Invite", "TZS 2,000 per friend who adds money.", Icons.Outlined.PersonAdd, Palette.green, 4f);

    /** Services behind a server gate are live once Store.loadServices opened it; the rest always are. */
    fun isLive(gates: Store.Gates): Boolean = when (this) {
        // Nine entries consult a gate, and the gate field names don't always follow the entry
        // name: REPORT_SCAM reads scam and ID_SAFE reads safe.
        SHOP -> gates.shop
        BILLS -> gates.bills
        TICKETS -> gates.tickets
        PURPOSE -> gates.purpose
        LOANS -> gates.loans
        FAMILY -> gates.family
        REPORT_SCAM -> gates.scam
        ID_SAFE -> gates.safe
        POTS -> gates.pots
        else -> true
    }

    /**
     * withIndex pairs each entry with its position so the tiebreaker can compare declaration
     * order. With twenty entries and seven slots, if every count were equal the grid would show
     * SCAN through REPORT_SCAM. Because counts are keyed by name, renaming an entry leaves its
     * stored count under the old key.
     */
    companion object {
        /** The home grid holds this many shortcuts, then "All services": two full rows of four. */
        private const val SHORTCUTS = 7

        /** The most used services first (counts keyed by [name]); ties keep the declaration order. */
        fun shortcuts(counts: Map<String, Int>): List<Service> =
            entries.withIndex()
                .sortedWith(ServiceShortcutsIndexTiebreaker(ServiceShortcutsCountComparator(counts)))
                .take(SHORTCUTS)
                .map { it.value }
    }
}
