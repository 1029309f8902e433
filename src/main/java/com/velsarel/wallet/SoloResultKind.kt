/*
 * Maps result kinds to wire strings; of matches exactly and returns null for unknown or null
 * input.
 */
package com.velsarel.wallet

enum class SoloResultKind(val wire: String) {
    PRODUCT("product"), LISTING("listing"), PLACE("place"), TRIP("trip");

    companion object { fun of(v: String?) = entries.find { it.wire == v } }
}
