package com.garnonex.pitcrewhub

// Platform_jvm.kt's isMobilePlatform/isTabletDevice (the desktop is neither), here until
// Platform_jvm.kt enters the build (it waits on the audio engine classes). Delete this file then.

fun isMobilePlatform(): Boolean = false

fun isTabletDevice(): Boolean = false
