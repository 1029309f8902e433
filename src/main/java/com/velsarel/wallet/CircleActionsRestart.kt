/*
 * Holds fifteen captured values and, when invoked as a (Composer, Int) function, forwards them in
 * declaration order to mchezoLambda35, followed by the composer and the changed flags. Any change
 * to mchezoLambda35's parameters means the constructor and this call have to change together.
 */
package com.velsarel.wallet

import androidx.compose.runtime.Composer

// Recomposition entry that passes the captured arguments back to the composable.
class CircleActionsRestart(
    val circle: Circle,
    val firstFlag: Boolean,
    val firstText: String,
    val firstHandler: Function1<*, *>,
    val firstAction: Function0<*>,
    val secondText: String,
    val secondHandler: Function1<*, *>,
    val secondFlag: Boolean,
    val thirdHandler: Function1<*, *>,
    val threeArgHandler: Function3<*, *, *, *>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val initialPage: Function2<*, *, *>,
    val bg: Int,
    val textSecondary: Int
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, changed: Int): Unit {
    // The changed int is passed through untouched, so this class adds no change tracking of its
    // own.
    return mchezoLambda35(circle, firstFlag, firstText, firstHandler, firstAction, secondText, secondHandler, secondFlag, thirdHandler, threeArgHandler, secondAction, thirdAction, initialPage, bg, textSecondary, composer, changed)
  }
}
