package com.velsarel.wallet

/** Sums use counts when they are merged. */
val noteUsePlus: Int.(Int) -> Int = Int::plus
