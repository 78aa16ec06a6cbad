/*
 * Enumerates the screens the app can show, from session checking and sign-in through lap telemetry
 * tools and league management.
 */
package com.garnonex.pitcrewhub

enum class AppScreen {
    CheckingSession,
    Auth,
    Home,
    Dashboard,
    SonyLogin,
    GtStats,
    DailyRaces,
    TimeTrials,
    Settings,
    UserProfile,
    SavedLaps,
    ImportLap,
    CompareLap,
    ReferenceLap,
    TelemetryReplay,
    About,
    StatsComparison,
    LeagueDashboard,
    LeagueDetail,
    LeagueAdmin,
    CreateSeason,
    DefineTiers,
    Standings,
    LeagueDrivers
}
