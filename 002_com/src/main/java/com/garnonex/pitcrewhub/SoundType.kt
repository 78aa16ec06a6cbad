/*
 * Names the four sound kinds a caller can pick from.
 */
package com.garnonex.pitcrewhub

enum class SoundType {
    Beep, Tadah, Tac, RadioBeep
}
