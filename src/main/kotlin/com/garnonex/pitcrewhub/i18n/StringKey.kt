package com.garnonex.pitcrewhub.i18n

/**
 * String Keys - Typed enum for all localizable strings
 * Provides compile-time safety for string resource access
 */
enum class StringKey {
    // === App Info ===
    APP_NAME,
    /**
     * Group headings are comments only. entries, ordinal and valueOf follow declaration order, so
     * moving a key changes its ordinal.
     */
    APP_TAGLINE,

    // === Defaults ===
    DRIVER_DEFAULT_NAME,

    // === Navigation ===
    NAV_HOME,
    NAV_TELEMETRY_GROUP,
    NAV_DASHBOARD,
    NAV_HISTORY,
    NAV_REFERENCE_LAPS,
    NAV_COMPARE_LAPS,
    NAV_SHARE_LAP,
    NAV_IMPORT_LAP,
    NAV_LIVE_BROADCAST,
    NAV_GT_SPORT_MODE,
    NAV_DRIVER_STATS,
    NAV_DAILY_RACES,
    NAV_TIME_TRIALS,
    NAV_SETTINGS_GROUP,
    NAV_USER_PROFILE,
    NAV_SETTINGS,
    NAV_ABOUT,
    NAV_PATREON,
    NAV_LOGOUT,

    // === Dialogs ===
    DIALOG_EXIT_TITLE,
    DIALOG_EXIT_MSG,
    /**
     * The heading does not bind this key, so exit sits with the dialog keys.
     */
    ACTION_EXIT,

    // === Actions ===
    ACTION_CANCEL,
    ACTION_SAVE,
    ACTION_RESET,
    ACTION_CONFIRM,
    ACTION_CLOSE,
    ACTION_CLEAR,
    ACTION_DELETE,

    // === Connection Status ===
    STATUS_CONNECTED,
    STATUS_WAITING_GT7,
    STATUS_CONNECTING,
    STATUS_DISCONNECTED,
    STATUS_NO_SIGNAL,

    // === Settings: Language ===
    SETTINGS_LANGUAGE_TITLE,
    SETTINGS_LANGUAGE_HEADER,
    SETTINGS_LANGUAGE_DESC,

    // === Settings: Unit System ===
    SETTINGS_UNIT_SYSTEM_TITLE,
    SETTINGS_UNIT_SYSTEM_HEADER,
    SETTINGS_UNIT_SYSTEM_DESC,
    UNIT_METRIC,
    UNIT_METRIC_DESC,
    UNIT_IMPERIAL,
    UNIT_IMPERIAL_DESC,

    // === Settings: Telemetry Rate ===
    SETTINGS_TELEMETRY_RATE_TITLE,
    SETTINGS_TELEMETRY_RATE_HEADER,
    SETTINGS_TELEMETRY_RATE_DESC,

    // === Settings: PlayStation Connection ===
    SETTINGS_PS_CONNECTION_TITLE,
    SETTINGS_PS_CONNECTION_HEADER,
    SETTINGS_PS_CONNECTION_DESC,

    // === Settings: Shift Tones ===
    SETTINGS_SHIFT_TONES_TITLE,
    SETTINGS_SHIFT_TONES_HEADER,
    SETTINGS_SHIFT_TONES_DESC,

    // === Settings: Crew Chief Voice ===
    SETTINGS_CREW_CHIEF_TITLE,
    SETTINGS_CREW_CHIEF_HEADER,
    SETTINGS_CREW_CHIEF_DESC,

    // === Settings: Tire Temp Voice ===
    SETTINGS_TIRE_VOICE_TITLE,
    /**
     * Unlike the other settings groups, this one has no HEADER key.
     */
    SETTINGS_TIRE_VOICE_DESC,

    // === Settings: Display Cards ===
    SETTINGS_DISPLAY_CARDS_TITLE,
    SETTINGS_DISPLAY_CARDS_HEADER,
    SETTINGS_DISPLAY_CARDS_DESC,
    
    // === Card Names ===
    CARD_SPEEDOMETER,
    CARD_TACHOMETER,
    CARD_PEDALS,
    CARD_COASTING,
    CARD_TYRES,
    CARD_PERFECT_TIRES,
    CARD_SUSPENSION,
    CARD_LIVE_TIMER,
    CARD_LAP_HISTORY,
    CARD_DELTA,
    CARD_SESSION_STATS,
    CARD_FUEL_STRATEGY,
    CARD_WEATHER,
    CARD_RADAR,

    // === Labels ===
    LBL_LAP,
    LBL_TIME,
    LBL_BEST,
    LBL_LAST,
    LBL_DELTA,
    LBL_FUEL,
    LBL_TIRES,
    LBL_GEAR,
    LBL_SPEED,
    LBL_RPM,
    LBL_THROTTLE,
    LBL_BRAKE,
    /**
     * Kotlin allows the trailing comma, so new keys can be appended below without touching this
     * line.
     */
    LBL_CLUTCH,
}
