/*
 * Orders circle members by ascending payoutRound via compareValues, which puts nulls first.
 */
package com.velsarel.wallet

class PayoutRoundComparator : Comparator<Circle.Member> {
  override fun compare(a: Circle.Member, b: Circle.Member): Int {
    return compareValues(a.payoutRound, b.payoutRound)
  }
}
