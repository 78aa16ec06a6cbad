/*
 * Holds a fixed catalog of the open-source projects credited on the About screen, each built once
 * as an immutable OpenSourceReference when the object is first accessed. Every entry sets the same
 * named fields: an id, display texts, a license kind, optional license link, bullet points and a
 * category label. ALL_REFERENCES gathers the ten entries into one ordered list, so a caller can
 * render the whole catalog from it without naming each constant.
 */
package com.garnonex.pitcrewhub.about.model

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
object OpenSourceCatalog {

    /**
     * The only entry with licenseType PUBLIC_REFERENCE and the only one that passes no licenseUrl,
     * so that field falls back to whatever OpenSourceReference declares for it. It is also the
     * only entry that sets isFeatured explicitly, and the only one with category "Audio & Shift
     * Tone". It carries four featuredItems, matching the GPL entry below; every other entry has
     * two or three.
     */
    val SHIFTONE_REFERENCE = OpenSourceReference(
        id = "shiftone",
        projectName = "GT7ShiftTone (shiftone)",
        author = "shiftdev",
        repositoryUrl = "https://git.example/shiftdev/GT7ShiftTone",
        licenseType = LicenseType.PUBLIC_REFERENCE,
        title = "Shift Bleep Audio Cues & Driver Reaction-Time Offsets",
        description = "Pioneering open source telemetry tool that computes ideal upshift RPM points based on vehicle torque curves and delivers calibrated acoustic bleep cues to compensate for driver physical reaction lag.",
        featuredItems = listOf(
            "Shift bleep trigger calculations based on real vehicle power/torque curves",
            "Dynamic driver reaction-time offset modeling (1% to 10% early trigger)",
            "BoP and stock rev limit telemetry mapping for GT7 race cars",
            "Inspiration for Pit Crew Hub's sub-millisecond shift tone audio engine"
        ),
        isFeatured = true,
        category = "Audio & Shift Tone"
    )

    /**
     * The sole GPL_V3 entry, and the one license link not shared with any other entry. It leaves
     * isFeatured unset, like every entry after the first. Its author string names several
     * contributors in one value, since the field is a single String rather than a list.
     */
    val GT7_DASHBOARD_REFERENCE = OpenSourceReference(
        id = "gt7dashboard",
        projectName = "gt7telemetry & gt7dashboard",
        author = "telemetrydev, dashdev, and Sim Racing Community",
        repositoryUrl = "https://git.example/telemetrydev/gt7telemetry",
        licenseType = LicenseType.GPL_V3,
        licenseUrl = "https://www.gnu.org/licenses/gpl-3.0.html",
        title = "GT7 UDP Protocol Structure & Salsa20 Decryption Reference",
        description = "Foundational Python implementations that decoded the Gran Turismo 7 live UDP telemetry stream (ports 33739 & 33740) and Salsa20 decryption keystreams. Served as our core reference for packet layout and initial telemetry mathematics.",
        featuredItems = listOf(
            "GT7 UDP packet structure documentation and offset mapping",
            "Salsa20 keystream decryption and heartbeat packet mechanics",
            "Early telemetry formulas for throttle, brake, and coasting zones",
            "Reference for delta-time calculations and race line mapping"
        ),
        category = "Telemetry & Protocol"
    )

    /**
     * The category "Audio & Speech" differs from the shift-tone entry's "Audio & Shift Tone". Any
     * code that compares categories by exact string equality therefore treats these as two groups,
     * even though both begin with "Audio".
     */
    val SHERPA_ONNX_REFERENCE = OpenSourceReference(
        id = "sherpa-onnx",
        projectName = "Sherpa-ONNX & Mica-Sherpa-ONNX",
        author = "k2-fsa / voicedev",
        repositoryUrl = "https://github.com/k2-fsa/sherpa-onnx",
        licenseType = LicenseType.APACHE_2,
        licenseUrl = "https://www.apache.org/licenses/LICENSE-2.0",
        title = "Embedded Offline Text-to-Speech (TTS) Race Engineer",
        description = "High-performance, embedded neural speech engine that runs 100% locally and offline on your device, delivering natural voice callouts for lap times, tire wear, fuel status, and gap deltas.",
        featuredItems = listOf(
            "Zero cloud latency and completely offline on-device operation",
            "VITS and ONNX neural voice model execution",
            "Cross-platform support across Android, JVM, and macOS"
        ),
        category = "Audio & Speech"
    )

    /**
     * This entry opens the run of Apache-2 entries, and each of them repeats the identical
     * licenseUrl literal. A change to that link has to be made in all eight Apache entries by
     * hand.
     */
    val COMPOSE_MULTIPLATFORM = OpenSourceReference(
        id = "compose-multiplatform",
        projectName = "Compose Multiplatform",
        author = "JetBrains & Google (AOSP)",
        repositoryUrl = "https://github.com/JetBrains/compose-multiplatform",
        licenseType = LicenseType.APACHE_2,
        licenseUrl = "https://www.apache.org/licenses/LICENSE-2.0",
        title = "Declarative User Interface Framework",
        description = "Modern declarative UI framework powering Pit Crew Hub's reactive racing dashboards, telemetry cards, edge-to-edge layouts, and cross-platform design across Desktop, Android, and iOS.",
        featuredItems = listOf(
            "Unified native rendering via Skia and platform canvases",
            "Adaptive multi-device UI scaling from mobile to multi-monitor desktops",
            "Hardware-accelerated reactive state rendering"
        ),
        category = "Framework & UI"
    )

    /**
     * It shares the exact category string "Framework & UI" with the entry above, so equality-based
     * grouping keeps the two together. Any edit to one of those labels splits them apart. Its
     * repositoryUrl points to a documentation page, not a source repository, so the field accepts
     * any project link.
     */
    val KOTLIN_MULTIPLATFORM = OpenSourceReference(
        id = "kotlin-multiplatform",
        projectName = "Kotlin Multiplatform (KMP)",
        author = "JetBrains",
        repositoryUrl = "https://kotlinlang.org/docs/multiplatform.html",
        licenseType = LicenseType.APACHE_2,
        licenseUrl = "https://www.apache.org/licenses/LICENSE-2.0",
        title = "Core Language & Cross-Platform Architecture",
        description = "Enables 100% code sharing for telemetry decoding, mathematical delta calculations, audio synthesis, and local database persistence across macOS, Windows, Linux, iOS, and Android.",
        featuredItems = listOf(
            "High-throughput native concurrency via Kotlin Coroutines",
            "Single codebase for telemetry logic, audio engine, and calculations",
            "Direct native compilation on iOS and desktop platforms"
        ),
        category = "Framework & UI"
    )

    /**
     * Three featuredItems, each listed as a standalone bullet. The category "Networking" is used
     * by no other entry.
     */
    val KTOR = OpenSourceReference(
        id = "ktor",
        projectName = "Ktor Client & WebSockets",
        author = "JetBrains",
        repositoryUrl = "https://github.com/ktorio/ktor",
        licenseType = LicenseType.APACHE_2,
        licenseUrl = "https://www.apache.org/licenses/LICENSE-2.0",
        title = "Multiplatform Asynchronous Networking & WebSockets",
        description = "Asynchronous networking framework powering cloud lap synchronization, community leaderboard streaming, OBS browser overlay broadcast sockets, and REST API communication.",
        featuredItems = listOf(
            "High-performance non-blocking I/O across platforms",
            "Native WebSocket streaming for low-latency live telemetry",
            "Kotlinx Serialization integration for fast JSON parsing"
        ),
        category = "Networking"
    )

    /**
     * Like the Kotlin Multiplatform entry, its repositoryUrl is a documentation page rather than a
     * repository. The category "Database" is unique in the catalog.
     */
    val ROOM_SQLITE = OpenSourceReference(
        id = "room-sqlite",
        projectName = "AndroidX Room & SQLite Bundled",
        author = "Google (Android Open Source Project)",
        repositoryUrl = "https://developer.android.com/training/data-storage/room",
        licenseType = LicenseType.APACHE_2,
        licenseUrl = "https://www.apache.org/licenses/LICENSE-2.0",
        title = "Multiplatform SQLite Database & Persistence",
        description = "Type-safe database abstraction layer managing millions of telemetry data points, saved lap stints, reference laps, driver statistics, and offline cached leaderboards.",
        featuredItems = listOf(
            "Embedded high-speed SQLite database engine",
            "Non-destructive migration schemas and ACID transactions",
            "Zero-copy local lap data queries and fast lap comparison retrieval"
        ),
        category = "Database"
    )

    /**
     * This is the first of the last three entries, each of which carries only two featuredItems.
     * Consumers therefore cannot assume a fixed number of bullets per reference.
     */
    val KOIN = OpenSourceReference(
        id = "koin",
        projectName = "Koin Dependency Injection",
        author = "Kotzilla & Open Source Community",
        repositoryUrl = "https://insert-koin.io/",
        licenseType = LicenseType.APACHE_2,
        licenseUrl = "https://www.apache.org/licenses/LICENSE-2.0",
        title = "Dependency Injection & Service Architecture",
        description = "Lightweight, pragmatic dependency injection framework maintaining clean decoupling between telemetry services, audio players, network clients, and view models.",
        featuredItems = listOf(
            "Fast startup time with zero code generation overhead",
            "Clean testable architecture for sim rig services"
        ),
        category = "Architecture"
    )

    /**
     * Two featuredItems and the unique category "Diagnostics". Its license fields are identical to
     * those of the other Apache-2 entries.
     */
    val KERMIT = OpenSourceReference(
        id = "kermit",
        projectName = "Kermit Logging",
        author = "Touchlab",
        repositoryUrl = "https://github.com/touchlab/Kermit",
        licenseType = LicenseType.APACHE_2,
        licenseUrl = "https://www.apache.org/licenses/LICENSE-2.0",
        title = "Structured Multiplatform Logging",
        description = "Lightweight multiplatform logging library enabling unified debugging, telemetry packet diagnostics, and error reporting across JVM, Android logcat, and Apple os_log.",
        featuredItems = listOf(
            "Zero overhead production log routing",
            "Unified log formatting across mobile and desktop platforms"
        ),
        category = "Diagnostics"
    )

    /**
     * This is the last entry declared and the last in ALL_REFERENCES. It has two featuredItems and
     * the unique category "Security".
     */
    val CRYPTO_RAND = OpenSourceReference(
        id = "crypto-rand",
        projectName = "CryptoRand",
        author = "KotlinCrypto",
        repositoryUrl = "https://github.com/KotlinCrypto/random",
        licenseType = LicenseType.APACHE_2,
        licenseUrl = "https://www.apache.org/licenses/LICENSE-2.0",
        title = "Cryptographically Secure Random Generation",
        description = "Provides cryptographically secure pseudo-random number generation across all platforms for OAuth2 session state validation and secure cryptographic operations.",
        featuredItems = listOf(
            "Cryptographically secure entropy from OS sources (/dev/urandom, SecRandomCopyBytes)",
            "Protection against CSRF and replay attacks"
        ),
        category = "Security"
    )

    /**
     * The list is declared after all ten entries because object property initializers run from top
     * to bottom, so each referenced value already exists when the list is built. The list order
     * matches declaration order, with the featured shift-tone entry first. A new constant is not
     * shown unless it is also added here. All ten ids are distinct, and new entries should keep
     * them that way if callers key on id.
     */
    val ALL_REFERENCES = listOf(
        SHIFTONE_REFERENCE,
        GT7_DASHBOARD_REFERENCE,
        SHERPA_ONNX_REFERENCE,
        COMPOSE_MULTIPLATFORM,
        KOTLIN_MULTIPLATFORM,
        KTOR,
        ROOM_SQLITE,
        KOIN,
        KERMIT,
        CRYPTO_RAND
    )
}
