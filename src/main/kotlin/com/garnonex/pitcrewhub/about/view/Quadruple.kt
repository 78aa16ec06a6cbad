package com.garnonex.pitcrewhub.about.view

/** Four values returned together, taken apart with a destructuring declaration. */
internal data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
