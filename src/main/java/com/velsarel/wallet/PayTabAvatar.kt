/*
 * Callable wrapper that draws a Store.Person's name as a size-56 Avatar.
 */
package com.velsarel.wallet

import androidx.compose.runtime.Composable

class PayTabAvatar(private val person: Store.Person) {
    @[Composable JvmName("invoke")]
    operator fun invoke() = Avatar(person.name, size = 56)
}
