/*
 * Holds one medicine's name, dose and duration as plain text.
 */
package com.velsarel.wallet

data class Medicine(val name: String, val dose: String, val duration: String)
