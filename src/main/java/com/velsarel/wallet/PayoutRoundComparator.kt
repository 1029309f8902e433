package com.velsarel.wallet

class PayoutRoundComparator : Comparator<Circle.Member> {
  override fun compare(p0: Circle.Member, p1: Circle.Member): Int {
    // Sorts ascending by payoutRound, and compareValues puts any null first.
    return compareValues(p0.payoutRound, p1.payoutRound)
  }
}
