package com.velsarel.wallet

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * The phone's contact picker, for one phone number. The returned function opens it; [onPick] gets
 * the person chosen, with the number in local form. Backing out picks nothing.
 */
@Composable
fun rememberContactPicker(onPick: (Store.Person) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val pick by rememberUpdatedState(onPick)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val uri = r.data?.data?.takeIf { r.resultCode == Activity.RESULT_OK } ?: return@rememberLauncherForActivityResult
        runCatching {
            ctx.contentResolver.query(uri, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val phone = Pesa.localNumber(c.getString(1).orEmpty())
                    pick(Store.Person(c.getString(0) ?: phone, phone, Pesa.guessRail(phone)))
                }
            }
        }
    }
    return { launcher.launch(Intent(Intent.ACTION_PICK, Phone.CONTENT_URI)) }
}
