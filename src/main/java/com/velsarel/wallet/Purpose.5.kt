/*
 * Presents a modal bottom sheet for friend loans that shows the last loan-action error and, while
 * a repayment is pending, a Repay button. Tapping that button clears the pending pair and sends
 * the repay action through the store's API in a coroutine.
 */
package com.velsarel.wallet

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendLoansSheet(store: Store, onDismiss: () -> Unit) {
    val loans: List<Loan> by remember { mutableStateOf(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    val tab by remember { mutableIntStateOf(0) }
    var composing by remember { mutableStateOf(false) }
    val editing by remember { mutableStateOf<Loan?>(null) }
    val repayAmount by remember { mutableStateOf("") }
    // Holds the loan and amount awaiting confirmation, and the sheet shows the Repay button only
    // while this is non-null.
    var pendingRepay by remember { mutableStateOf<Pair<Loan, Double>?>(null) }
    val repaying by remember { mutableStateOf<Loan?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Coroutines launched from this scope are cancelled when the sheet leaves the composition.
    val scope = rememberCoroutineScope()

    // Runs a loan action in the background; on success the store is refreshed and the sheet reloaded,
    // on failure the error message is shown.
    fun act(l: Loan, action: String, amount: Double? = null) {
        scope.launch {
            // runCatching sends any exception thrown by the API call to the failure branch instead
            // of letting it escape the coroutine.
            runCatching { store.api.loanAction(l.id, action, amount) }.onSuccess {
                store.refresh()
                reload = reload + 1
            }.onFailure { error = it.message }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        error?.let { Text(it) }
        // The pair is cleared before the action starts, so the button is gone after the next
        // recomposition.
        pendingRepay?.let { (loan, amount) ->
            TextButton(onClick = {
                pendingRepay = null
                act(loan, "repay", amount)
            }) { Text("Repay") }
        }
    }
}
