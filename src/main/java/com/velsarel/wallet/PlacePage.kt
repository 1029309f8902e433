/*
 * Bundles one page of places with optional next and attribution strings.
 */
package com.velsarel.wallet

data class PlacePage(val items: List<Place>, val next: String?, val attribution: String?)
