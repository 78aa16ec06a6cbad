package com.garnonex.pitcrewhub

/**
 * The server's tester and developer accounts, by Discord username. The first commit names none,
 * so no username is one here.
 */
object TestGroupManager {
    private val testerAndDeveloperUsernames = emptySet<String>()

    fun isTesterOrDeveloper(username: String): Boolean = username in testerAndDeveloperUsernames
}
