package com.garnonex.pitcrewhub

/** The desktop platform this JVM runs on, from the os.name property. */
val clientPlatform: ClientPlatform by lazy {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    when {
        os.startsWith("mac") -> ClientPlatform.MACOS
        os.startsWith("windows") -> ClientPlatform.WINDOWS
        os.startsWith("linux") -> ClientPlatform.LINUX
        else -> ClientPlatform.UNKNOWN
    }
}
