/*
 * Four named sound kinds, with no data attached to any of them.
 */
package com.garnonex.pitcrewhub

enum class SoundType {
    Beep, Tadah, Tac, RadioBeep
}
