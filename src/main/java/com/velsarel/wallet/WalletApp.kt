/*
 * Builds the app's root. A Shell object holds the preferences, session, app PIN and the Store for
 * the signed-in token, and WalletApp shows either the sign-in screen or the open wallet depending
 * on that store. The wallet is covered by a lock screen at a cold start and after the app has been
 * away long enough, and a deep link waits in pending until the wallet is open and unlocked.
 * WalletScreens owns the selected tab and a stack of sheets drawn over the tabs, turns deep links
 * into tab changes or new sheets, and lets SheetScreen map each sheet variant to its composable.
 * Signing in replaces the Store, which rebuilds the wallet subtree; signing out nulls it, which
 * returns to sign-in.
 */
package com.velsarel.wallet

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** For work that must outlive the screen, such as telling the servers this phone signed out. */
private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * The real classes, made once, and who is signed in. [store] is rebuilt for each token; a 401
 * seen by its Api signs out, on the main thread through [ui]. Ten wrong PINs sign out too.
 */
private class Shell(val ctx: Context, val ui: CoroutineScope) {
    val prefs = Prefs(ctx)
    val session = Session(ctx)
    val pin = AppPin(ctx)
    // token and store are Compose state, so signing in or out recomposes WalletApp.
    var token by mutableStateOf(session.getToken())
    // Null without a token, which is what makes WalletApp show the sign-in screen.
    var store by mutableStateOf(token?.let(::storeFor))

    init {
        // Runs after the property initializers, so signOut finds token and store already set; a
        // PIN state that already demands sign-out leaves store null before WalletApp first reads
        // it.
        pin.onTooMany = { signOut() }
        if (pin.mustSignOut) signOut()
    }

    // Each Api keeps the token it was built for, and its 401 callback signs out only while that
    // token is still current, so a late 401 from a replaced store cannot end a newer session.
    private fun storeFor(t: String) = Store(
        ctx, Api(t, onSignedOut = { ui.launch { if (token == t) signOut() } }), session.getPhone(), session.getName(),
    )

    /** The app lock is on and something can open it: the phone's screen lock or the app PIN. */
    fun lockDue() = token != null && prefs.appLock && (deviceSecure(ctx) || pin.isSet)

    // The session is saved first; the new store replaces the old one, and because WalletApp keys
    // WalletScreens on the store, the tab and the sheet stack start over.
    fun signIn(t: String, name: String, phone: String) {
        session.save(t, name, phone)
        token = t
        store = storeFor(t)
    }

    // Token and store are captured and then nulled before any teardown, so the UI switches to
    // sign-in at once while the teardown steps can still reach the old store and its Api.
    fun signOut() {
        val t = token
        val old = store
        token = null
        store = null
        // Every step runs even if one fails; the user is signed out all the same.
        runCatching {
            // Push unregistering is launched on the background scope so it can outlive this
            // composition; LiveLocation is stopped with the old store's Api because store is
            // already null by now.
            signOutTeardown(
                { if (t != null) background.launch { Push.unregister(ctx.applicationContext, t) } },
                { old?.endSolo() },
                { session.clear() },
                { Store.clearLocal(ctx) },
                { prefs.clearProfile() },
                { pin.signedOut() },
                { if (old != null) LiveLocation.stop(ctx, old.api) },
            )
        }
    }
}

/**
 * The root: sign-in without a token, else the tabs of [Tab.bar] with the open sheets over them,
 * behind the app lock when it is due. [link] is where a push tap or a link asks to go; it is
 * taken at once ([linkTaken]) and followed once the wallet is open and unlocked.
 */
@Composable
fun WalletApp(link: DeepLink? = null, linkTaken: () -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built once, with the first composition's context and scope; that scope is where the Api's
    // 401 callbacks run signOut.
    val shell = remember { Shell(ctx, scope) }
    val token = shell.token
    // Due at a cold start; again after RELOCK_AFTER_MS away.
    var locked by rememberSaveable { mutableStateOf(shell.lockDue()) }
    // -1 means the app is not away; elapsedRealtime keeps counting during sleep and does not
    // follow changes to the wall clock.
    var awayAt by rememberSaveable { mutableLongStateOf(-1L) }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { awayAt = SystemClock.elapsedRealtime() }
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        // Relocks only when the time since ON_STOP reaches RELOCK_AFTER_MS and a lock can still be
        // opened; resetting awayAt means a start with no stop before it never relocks.
        if (awayAt >= 0 && SystemClock.elapsedRealtime() - awayAt >= RELOCK_AFTER_MS && shell.lockDue()) locked = true
        awayAt = -1L
    }
    // Kept with plain remember, so a link still waiting does not survive the activity being
    // recreated.
    var pending by remember { mutableStateOf<DeepLink?>(null) }
    // The welcome tour follows a sign-in until it has been seen once.
    var tour by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(link) {
        // linkTaken runs whatever admit returns, so a delivered link is handed over once; admit is
        // told whether someone is signed in.
        if (link != null) { pending = DeepLink.admit(link, token != null); linkTaken() }
    }

    // Push: this phone is registered for the signed-in session; notifications are asked for once
    // the wallet is open.
    LaunchedEffect(token) {
        // The channel is created on every token change, signed in or not; registration runs on the
        // background scope with a check that holds only while the session still stores this token,
        // and any failure is dropped.
        Push.createChannel(ctx)
        if (token != null) background.launch {
            runCatching { Push.register(ctx.applicationContext, token, { shell.session.getToken() == token }) }
        }
    }
    val notify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(token, locked) {
        // Keyed on locked as well, so while the permission is not granted it is asked for again
        // after each unlock; below API 33 nothing is asked.
        if (token != null && !locked && Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notify.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    VelsaRelTheme(shell.prefs.appearance) {
        CompositionLocalProvider(LocalAppPin provides shell.pin) {
            val store = shell.store
            if (store == null) {
                // A fresh sign-in skips the lock, since the user has just authenticated, and
                // starts the tour when it was never marked seen.
                SignInScreen { t, name, phone -> shell.signIn(t, name, phone); locked = false; tour = !shell.prefs.tourSeen }
            } else Box(Modifier.fillMaxSize()) {
                key(store) { WalletScreens(store, shell, locked, pending) { pending = null } }
                // The empty pointerInput takes all touches, so the wallet below cannot be used
                // during the tour.
                if (tour) Box(Modifier.fillMaxSize().pointerInput(Unit) {}) { WelcomeTour { shell.prefs.markTourSeen(); tour = false } }
                // Drawn last, so the lock screen covers the tour as well as the wallet.
                if (locked) LockScreen(shell.pin) { locked = false }
            }
        }
    }
}

/** The open wallet: the tab shown, the bottom bar, and the open sheets over them. */
@Composable
private fun WalletScreens(store: Store, shell: Shell, locked: Boolean, link: DeepLink?, linkDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    // A stack: the last sheet is drawn on top and is the one back removes.
    val sheets = remember { mutableStateListOf<Sheet>() }
    val open: (Sheet) -> Unit = { sheets.add(it) }

    // Home and tab links clear every sheet before switching tab; the other links push one sheet
    // over whatever is open, and a Gmail link opens Solo settings only after finishGmail returns.
    fun go(l: DeepLink) {
        when (l) {
            DeepLink.Home -> { sheets.clear(); tab = Tab.HOME }
            is DeepLink.OpenTab -> { sheets.clear(); tab = l.tab }
            is DeepLink.Room -> open(Sheet.Room(l.id))
            is DeepLink.Shop -> open(Sheet.Shop(l.start))
            DeepLink.Cards -> open(Sheet.Cards)
            DeepLink.Report -> open(Sheet.Report)
            is DeepLink.PayShop -> open(Sheet.Scan(prefill = l.code))
            is DeepLink.SoloGmail -> scope.launch { store.finishGmail(l.handle); open(Sheet.SoloSettings) }
        }
    }

    // Runs once per store, with each load in its own child coroutine so a slow call does not hold
    // up the others; the rate is saved only when the fetch returns one.
    LaunchedEffect(store) {
        launch { store.refresh() }
        launch(Dispatchers.IO) { fetchUsdRate()?.let(shell.prefs::saveRate) }
        launch { store.loadServices() }
        launch { store.refreshUnread() }
        launch { store.syncRequests() }
    }
    // A link that arrives while locked stays in pending and is followed when locked turns false;
    // linkDone then clears it so it is followed once.
    LaunchedEffect(link, locked) { if (link != null && !locked) { go(link); linkDone() } }
    // Disabled while locked or with no sheet open, which leaves back to the system.
    BackHandler(enabled = sheets.isNotEmpty() && !locked) { sheets.removeAt(sheets.lastIndex) }

    Column(Modifier.fillMaxSize().background(K.background)) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // One branch per tab.
            when (tab) {
                // Each scroll state is remembered inside its branch, so switching tabs resets the
                // scroll position; Ride is the only tab not wrapped in a scrolling column.
                Tab.HOME -> Column(Modifier.verticalScroll(rememberScrollState())) { HomeTab(store, shell.prefs, open) }
                Tab.ACTIVITY -> Column(Modifier.verticalScroll(rememberScrollState())) { ActivityTab(store, open) }
                Tab.RIDE -> RideScreen(store, open)
                Tab.BUSINESS -> Column(Modifier.verticalScroll(rememberScrollState())) { BusinessTab(store, open) }
                Tab.SAVE -> Column(Modifier.verticalScroll(rememberScrollState())) { SaveTab(store, open) }
                Tab.PAY -> Column(Modifier.verticalScroll(rememberScrollState())) { PayTab(store, open) }
                Tab.EXPLORE -> Column(Modifier.verticalScroll(rememberScrollState())) { ExploreTab(store, open) }
            }
        }
        Row(Modifier.fillMaxWidth().height(64.dp).background(K.surface)) {
            // Only tabs in Tab.bar get a button, each with an equal share of the width.
            for (t in Tab.bar) {
                val color = if (t == tab) K.ink else K.inkFaint
                Column(
                    Modifier.weight(1f).fillMaxHeight().semantics { selected = t == tab }.press(role = Role.Tab) { tab = t },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(t.icon, null, Modifier.size(24.dp), tint = color)
                    T(t.title, 11, FontWeight.Medium, color)
                }
            }
        }
    }
    // Each sheet covers the screen and keeps touches from what lies below it.
    sheets.forEachIndexed { i, s ->
        key(i, s) {
            Box(Modifier.fillMaxSize().background(K.background).pointerInput(Unit) {}) {
                // close pops every sheet from this index upward: with a stack of A, B and C,
                // closing B removes C and then B, leaving A.
                SheetScreen(s, store, shell, open, ::go) { while (sheets.size > i) sheets.removeAt(sheets.lastIndex) }
            }
        }
    }
}

/**
 * The when is an expression, so it must cover every Tab value; a new Tab needs an icon here even
 * if it is not in the bar.
 */
private val Tab.icon
    get() = when (this) {
        Tab.HOME -> Ic.home
        Tab.RIDE -> Ic.ride
        Tab.SAVE -> Ic.save
        Tab.EXPLORE -> Ic.explore
        Tab.ACTIVITY -> Ic.activity
        Tab.PAY -> Ic.qr
        Tab.BUSINESS -> Ic.store
    }

/**
 * Shows [sheet] with the composable the app has for it, one branch per variant; [close] pops it.
 * A variant whose composable is not in the build yet closes at once.
 */
@Composable
private fun SheetScreen(sheet: Sheet, store: Store, shell: Shell, open: (Sheet) -> Unit, go: (DeepLink) -> Unit, close: () -> Unit) {
    // Some variants share a composable: Income and Report both show the income statement, Bills
    // and BillsFor differ only by prefill, and Ride and RideTrip reuse RideScreen with an optional
    // trip id.
    when (sheet) {
        // A token that replaces this phone's (other phones signed out) is kept like a sign-in's.
        Sheet.Profile -> profileContent(store, shell.prefs, open, close, { t -> shell.signIn(t, shell.session.getName(), shell.session.getPhone()) }, shell::signOut)
        Sheet.Identity -> IdentityCheckSheet(store, close)
        Sheet.IdSafe -> IdSafeSheet(store, close)
        Sheet.Invite -> InviteSheet(store, close)
        // Gets go, so a notification can navigate the way a deep link does.
        Sheet.Notifications -> NotificationsSheet(store, go, close)
        Sheet.ReportScam -> ReportScamSheet(store, close)
        Sheet.Income -> IncomeStatementSheet(store, close)
        Sheet.Report -> IncomeStatementSheet(store, close)
        Sheet.Cards -> CardsSheet(close)
        is Sheet.Move -> MoveMoneySheet(store, sheet.mode, close)
        is Sheet.Abroad -> AbroadSheet(store, close, sheet.currency)
        // Picking an account pushes its balance detail over this sheet.
        Sheet.Accounts -> AccountsSheet(store, close) { open(Sheet.BalanceDetail(it)) }
        is Sheet.BalanceDetail -> BalanceDetailSheet(store, sheet.currency, close)
        Sheet.AllActivity -> SheetFrame("Activity", trailing = "Done" to close) { ActivityTab(store, open) }
        is Sheet.Detail -> ActivityDetailSheet(sheet.row, close)
        Sheet.Search -> SearchSheet(store, close) { open(Sheet.Detail(it)) }
        // Services open through the store, which is handed open so it can push sheets.
        Sheet.AllServices -> SheetFrame("Services", trailing = "Done" to close) { ServicesTab(store) { store.openService(it, open) } }
        is Sheet.Soon -> SoonSheet(sheet.title, sheet.subtitle, close)
        Sheet.Ride -> RideScreen(store, open, close)
        is Sheet.RideTrip -> RideScreen(store, open, close, sheet.id)
        Sheet.Purpose -> PurposeMoneySheet(store, close)
        Sheet.Loans -> FriendLoansSheet(store, close)
        Sheet.Family -> FamilyAllowanceSheet(store, close) { open(Sheet.Purpose) }
        Sheet.Business -> SheetFrame("Business", trailing = "Done" to close) { BusinessTab(store, open) }
        is Sheet.BusinessRequest -> BusinessRequestSheet(store, sheet.b, close)
        is Sheet.BusinessWithdraw -> BusinessWithdrawSheet(store, sheet.b, close)
        Sheet.BusinessVerify -> BusinessVerifySheet(store, close)
        is Sheet.MyStore -> MyStoreSheet(store, sheet.b, close)
        is Sheet.ListingEdit -> ListingEditSheet(store, sheet.b, sheet.l, close)
        is Sheet.ListingPhotos -> ListingPhotosSheet(store, sheet.b, sheet.l, close)
        is Sheet.Shop -> ShopSheet(store, sheet.start, open, close)
        Sheet.Discover -> DiscoverSheet(store, open, close)
        is Sheet.BookListing -> BookListingSheet(store, sheet.l, open, close)
        Sheet.MyBookings -> MyBookingsSheet(store, open, close)
        is Sheet.Consult -> ConsultSheet(store, sheet.b, sheet.bk, close)
        is Sheet.BookingRefund -> BookingRefundSheet(store, sheet.b, sheet.bk, close)
        Sheet.Solo -> SoloSheet(store, open, close)
        Sheet.SoloSettings -> SoloSettingsSheet(store, close)
        is Sheet.SoloTask -> SoloTaskSheet(store, sheet.id, close)
        is Sheet.SoloListing -> SoloListingSheet(store, sheet.id, sheet.title, open, close)
        Sheet.Bills -> LiveBillsSheet(store, close)
        is Sheet.BillsFor -> LiveBillsSheet(store, close, sheet.prefill)
        Sheet.Tickets -> LiveTicketsSheet(store, close)
        is Sheet.Mchezo -> MchezoSheet(store, sheet.create, sheet.circleId, close)
        // Like AllActivity, Business and PayPage, this reuses a tab's composable inside a sheet
        // frame closed with Done.
        Sheet.Vaults -> SheetFrame("Vaults", trailing = "Done" to close) { SaveTab(store, open) }
        is Sheet.VaultDetail -> VaultDetailSheet(store, sheet.id, open, close)
        is Sheet.VaultFund -> VaultFundSheet(store, sheet.id, sheet.mode, close)
        Sheet.NewVault -> NewVaultPage(store, close)
        Sheet.Pots -> PotsSheet(store, close)
        Sheet.Directory -> DirectorySheet(store, open, close)
        is Sheet.Pay -> PaySheet(store, sheet, close)
        is Sheet.Scan -> ScanSheet(store, sheet.prefill, close)
        Sheet.PayPage -> SheetFrame("Scan & pay", trailing = "Done" to close) { PayTab(store, open) }
        Sheet.GetPaid -> GetPaidSheet(store, close)
        is Sheet.Room -> EngagementSheet(store, sheet.id, close, open)
        is Sheet.Place -> PlaceSheet(sheet.p, open, close)
        else -> LaunchedEffect(sheet) { close() }
    }
}
