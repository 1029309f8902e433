/*
 * Holds small helpers that read and write the Compose state objects behind several wallet sheets:
 * family allowance, purpose money, send and pay, friend loans, loan offers and allowance plans.
 * The callers own every MutableState and MutableIntState and pass them in, so writing through a
 * helper recomposes whatever reads that state. submitFamilyAdd is the one flow built here. It
 * hides the prompt, marks the sheet busy and clears the error, then calls the store in a coroutine
 * and reports the outcome through the same state objects. Public wrappers forward unchanged
 * arguments to handlers and composables kept private, and the restart helpers call a sheet again
 * with its changed flags adjusted.
 */
package com.velsarel.wallet

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Readers and writers for the state the sheets remember.

internal fun familyAddName(state: MutableState<String>): String = state.value

/**
 * When this read happens during composition, Compose records it, so a later write to the same
 * state recomposes the reader.
 */
private fun familyAddAmountText(state: MutableState<String>): String = state.value

private fun familyAddError(state: MutableState<String>): String = state.value

/**
 * Reads the flag that submitFamilyAdd sets true before the request and false after it returns.
 */
private fun familyAddBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * submitFamilyAdd writes this on both sides of the store call, so busy stays true only while
 * addFamilyAllowance is running.
 */
internal fun setFamilyAddBusy(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun familyAddRelation(state: MutableState<String>): String = state.value

/**
 * Returns the prompt-visibility flag that submitFamilyAdd turns off on confirm.
 */
private fun familyAddShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * submitFamilyAdd calls this before anything else, so the prompt closes on the tap itself rather
 * than after the request finishes.
 */
private fun setFamilyAddShown(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Stores the relation text that submitFamilyAdd later reads and passes as the third argument to
 * addFamilyAllowance.
 */
internal fun setFamilyAddRelation(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

// Confirm tap: hides the prompt, marks the sheet busy, clears the error and starts the request.
private fun submitFamilyAdd(
    scope: CoroutineScope,
    show: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    store: Store,
    amount: Double?,
    name: MutableState<String>,
    relation: MutableState<String>,
) {
    // Hide, mark busy, then clear the error, all on the calling thread before the coroutine is
    // launched, so the sheet shows the pending state at once.
    setFamilyAddShown(show, false)
    setFamilyAddBusy(busy, true)
    // The error state is nullable, unlike the other text states here. Null means no message, so an
    // old error does not stay on screen during a new attempt.
    setFamilyAddError(err, null)
    // The coroutine runs in the caller's scope, so its lifetime is tied to that scope.
    scope.launch {
        // Name and relation are read when the coroutine body runs, not at tap time. A null result
        // counts as success, and any other value is the message to show.
        var m = store.addFamilyAllowance(amount!!, familyAddName(name), familyAddRelation(relation))
        // Busy is cleared whatever the store returned.
        setFamilyAddBusy(busy, false)
        // Only a non-null message is written. On success the error keeps the null set before the
        // launch.
        if (m != null) setFamilyAddError(err, m)
    }
}

/**
 * Replaces the whole list. Changing the old list in place would not notify readers, because only
 * assigning value is observed.
 */
private fun setMoneyGifts(
    state: MutableState<List<PurposeGift>>,
    value: List<PurposeGift>,
) {
    state.value = value
}

internal fun setMoneyText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * MutableIntState keeps the Int in intValue without boxing it into an Integer.
 */
private fun setMoneyFirstNumber(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

/**
 * Null is a valid value here and is stored as is, alongside the Int index kept by
 * setMoneyFirstNumber.
 */
internal fun setMoneyFirstGift(
    state: MutableState<PurposeGift?>,
    value: PurposeGift?,
) {
    state.value = value
}

internal fun setMoneySecondGift(
    state: MutableState<PurposeGift?>,
    value: PurposeGift?,
) {
    state.value = value
}

internal fun setMoneySecondNumber(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun setSendFirstText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * The kind is nullable in this state, while submitPurposeSendBridge takes a non-null
 * MutableState<PurposeKind>. The two are separate state types.
 */
private fun setSendKind(
    state: MutableState<PurposeKind?>,
    value: PurposeKind?,
) {
    state.value = value
}

private fun setSendSecondText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setSendNumber(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun setSendThirdText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

internal fun setSendFourthText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

internal fun setSendFifthText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setPayFirstText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setPaySecondText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

internal fun setPayThirdText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * Holds the nullable paid result that submitPurposePayBridge also receives as its paid state.
 */
internal fun setPayPaid(
    state: MutableState<PurposePaid?>,
    value: PurposePaid?,
) {
    state.value = value
}

/**
 * The preview state is nullable, and submitPurposePayBridge receives the same kind of holder.
 */
private fun setPayPreview(
    state: MutableState<ShopPreview?>,
    value: ShopPreview?,
) {
    state.value = value
}

private fun setPayFourthText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * Like setMoneyGifts, the loan list is swapped as a whole so that readers recompose.
 */
private fun setFriendLoans(
    state: MutableState<List<Loan>>,
    value: List<Loan>,
) {
    state.value = value
}

internal fun setLoansFirstText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setLoansFirstNumber(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

internal fun setLoansFirstLoan(
    state: MutableState<Loan?>,
    value: Loan?,
) {
    state.value = value
}

internal fun setLoansSecondText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * Pairs a loan with a Double amount in one nullable state. submitFriendLoanBridge takes its
 * payment state as a non-null Pair of the same types.
 */
internal fun setLoansLoanWithAmount(
    state: MutableState<Pair<Loan, Double>?>,
    value: Pair<Loan, Double>?,
) {
    state.value = value
}

internal fun setLoansSecondLoan(
    state: MutableState<Loan?>,
    value: Loan?,
) {
    state.value = value
}

private fun setLoansSecondNumber(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun setOfferFirstText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setOfferSecondText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setOfferNumber(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun setOfferThirdText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

internal fun setOfferFourthText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

internal fun setOfferFifthText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * The plan list is replaced as a whole, the same way as the gift and loan lists.
 */
private fun setAllowancePlans(
    state: MutableState<List<FamilyPlan>>,
    value: List<FamilyPlan>,
) {
    state.value = value
}

internal fun setAllowanceFirstText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

internal fun setAllowanceFirstPlan(
    state: MutableState<FamilyPlan?>,
    value: FamilyPlan?,
) {
    state.value = value
}

internal fun setAllowanceSecondText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

internal fun setAllowanceSecondPlan(
    state: MutableState<FamilyPlan?>,
    value: FamilyPlan?,
) {
    state.value = value
}

internal fun setAllowanceNumber(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun setFamilyAddName(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setFamilyAddAmountText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * This is the only setter here that takes a nullable String. submitFamilyAdd uses null to mean
 * there is no error to show.
 */
internal fun setFamilyAddError(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

// Public entry points that forward to the sheets' click handlers.

fun submitLoanOfferBridge(scope: CoroutineScope, amountState: MutableState<String>, termState: MutableState<String>, rateState: MutableState<String>, store: Store, rate: Double?, term: Int, currency: String, nameState: MutableState<String>, phoneState: MutableState<String>, errorState: MutableState<String>) = submitLoanOffer(scope, amountState, termState, rateState, store, rate, term, currency, nameState, phoneState, errorState)


/**
 * Passes all twelve arguments through unchanged and in the same order, so the parameter order must
 * match submitPurposeSend exactly.
 */
fun submitPurposeSendBridge(scope: CoroutineScope, firstText: MutableState<String>, secondText: MutableState<String>, thirdText: MutableState<String>, store: Store, amount: Double?, count: Int, label: String, fourthText: MutableState<String>, kind: MutableState<PurposeKind>, fifthText: MutableState<String>, lastState: MutableState<String>) = submitPurposeSend(scope, firstText, secondText, thirdText, store, amount, count, label, fourthText, kind, fifthText, lastState)


/**
 * Exposes the restart path of RowCard. The flag handling is done in restartRowCard.
 */
fun restartRowCardBridge(vector: ImageVector, color: Long, alpha: Float, title: String, items: List<*>, subtitle: String, detail: String, note: String, trailingColor: Long, trailing: Float?, content: Function2<Composer, Int, Unit>, changed: Int, changed1: Int, changed2: Int, composer: Composer, changed3: Int) = restartRowCard(vector, color, alpha, title, items, subtitle, detail, note, trailingColor, trailing, content, changed, changed1, changed2, composer, changed3)


/**
 * The coroutine started by submitFamilyAdd applies !! to amount, so callers must pass a non-null
 * amount or the coroutine throws.
 */
fun submitFamilyAddBridge(scope: CoroutineScope, show: MutableState<Boolean>, busy: MutableState<Boolean>, err: MutableState<String?>, store: Store, amount: Double?, name: MutableState<String>, relation: MutableState<String>) = submitFamilyAdd(scope, show, busy, err, store, amount, name, relation)


/**
 * The gift is non-null here, while amount may be null. Both go to submitPurposePay as given.
 */
fun submitPurposePayBridge(scope: CoroutineScope, firstText: MutableState<String>, secondText: MutableState<String>, thirdText: MutableState<String>, store: Store, gift: PurposeGift, amount: Double?, paid: MutableState<PurposePaid?>, preview: MutableState<ShopPreview?>, fourthText: MutableState<String>) = submitPurposePay(scope, firstText, secondText, thirdText, store, gift, amount, paid, preview, fourthText)


/**
 * Amount is a plain Double here, and the loan index goes in as a MutableIntState.
 */
fun submitFriendLoanBridge(loan: Loan, amount: Double, payment: MutableState<Pair<Loan, Double>>, scope: CoroutineScope, store: Store, index: MutableIntState, text: MutableState<String>) = submitFriendLoan(loan, amount, payment, scope, store, index, text)


// Restart blocks: run a composable again with its captured arguments when its scope is invalidated.

private fun restartDoneBlock(vector: ImageVector, color: Long, title: String, subtitle: String, onClick: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = DoneBlock(vector, color, title, subtitle, onClick, composer, updateChangedFlags(changed or 0x1))


/**
 * OR-ing 0x1 sets the lowest changed bit, which Compose reads as "force this call to run".
 * updateChangedFlags then adjusts the remaining bits before FamilyAddSheet is called again.
 */
private fun restartFamilyAddSheet(store: Store, onClose: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = FamilyAddSheet(store, onClose, composer, updateChangedFlags(changed or 0x1))


/**
 * Makes the same FamilyAllowanceSheet call, with the same arguments, as
 * restartFamilyAllowanceSheet.
 */
private fun restartFamilyAllowanceSheetEarly(store: Store, onClose: Function0<Unit>, onAdd: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = FamilyAllowanceSheet(store, onClose, onAdd, composer, updateChangedFlags(changed or 0x1))


private fun restartFamilyAllowanceSheet(store: Store, onClose: Function0<Unit>, onAdd: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = FamilyAllowanceSheet(store, onClose, onAdd, composer, updateChangedFlags(changed or 0x1))


/**
 * Makes the same FriendLoansSheet call as restartFriendLoansSheet, forcing the lowest changed bit
 * in the same way.
 */
private fun restartFriendLoansSheetEarly(store: Store, onClose: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = FriendLoansSheet(store, onClose, composer, updateChangedFlags(changed or 0x1))


private fun restartFriendLoansSheet(store: Store, onClose: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = FriendLoansSheet(store, onClose, composer, updateChangedFlags(changed or 0x1))


/**
 * Only the first flag word reaches LoanOfferSheet, with its force bit set.
 */
private fun restartLoanOfferSheet(store: Store, onClose: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = LoanOfferSheet(store, onClose, composer, updateChangedFlags(changed or 0x1))


/**
 * Each of the three PurposeMoneySheet restart helpers makes the same call, with the same arguments
 * and forced flag.
 */
private fun restartPurposeMoneySheetEarly(store: Store, onClose: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = PurposeMoneySheet(store, onClose, composer, updateChangedFlags(changed or 0x1))


private fun restartPurposeMoneySheetInner(store: Store, onClose: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = PurposeMoneySheet(store, onClose, composer, updateChangedFlags(changed or 0x1))


private fun restartPurposeMoneySheet(store: Store, onClose: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = PurposeMoneySheet(store, onClose, composer, updateChangedFlags(changed or 0x1))


/**
 * The gift is passed back unchanged, so the restarted PurposePaySheet shows the same gift.
 */
private fun restartPurposePaySheet(store: Store, gift: PurposeGift, onClose: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = PurposePaySheet(store, gift, onClose, composer, updateChangedFlags(changed or 0x1))


private fun restartPurposeSendSheet(store: Store, onClose: Function0<Unit>, changed: Int, composer: Composer, changed1: Int) = PurposeSendSheet(store, onClose, composer, updateChangedFlags(changed or 0x1))


/**
 * RowCard takes three flag words. Only the first gets the force bit, the second goes through
 * updateChangedFlags unchanged, and the third is passed as received.
 */
private fun restartRowCard(vector: ImageVector, color: Long, alpha: Float, title: String, items: List<*>, subtitle: String, detail: String, note: String, trailingColor: Long, trailing: Float?, content: Function2<Composer, Int, Unit>, changed: Int, changed1: Int, changed2: Int, composer: Composer, changed3: Int) = RowCard(vector, color, alpha, title, items, subtitle, detail, note, trailingColor, trailing, content, composer, updateChangedFlags(changed or 0x1), updateChangedFlags(changed1), changed2)
