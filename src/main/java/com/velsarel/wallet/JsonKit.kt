package com.velsarel.wallet

import org.json.JSONArray

// The array's strings; a missing array gives an empty list. (JSONObject.s and JSONArray?.objects
// are in RideApi.kt.)
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }

// The array's whole numbers; a missing array gives an empty list.
internal fun JSONArray?.ints(): List<Int> =
    if (this == null) emptyList() else (0 until length()).map { getInt(it) }
