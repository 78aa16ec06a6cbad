/*
 * Tests the league feature by calling the same top-level action functions the league screens use,
 * against the test server that the companion's @BeforeAll starts once per JVM. Each test first
 * saves a session through signIn. It then passes fresh mutableStateOf holders where a screen would
 * pass its own state, and asserts on what the action left in them. The season helper chains
 * createLeague, createChampionshipAction and createTierAndRefresh, so most tests begin with one
 * league, one championship and one tier. One test renders LeagueAdminScreen in an
 * ImageComposeScene and drives it through its semantics tree instead of calling actions directly.
 */
package com.garnonex.pitcrewhub.league

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.garnonex.pitcrewhub.clearSession
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.ChampionshipTierDriver
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.model.LeagueMember
import com.garnonex.pitcrewhub.league.model.RaceEvent
import com.garnonex.pitcrewhub.league.model.RaceResult
import com.garnonex.pitcrewhub.league.model.RaceType
import com.garnonex.pitcrewhub.league.service.CsvDriverParser
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import com.garnonex.pitcrewhub.league.view.EditLeagueAction
import com.garnonex.pitcrewhub.league.view.admin.LeagueAdminScreen
import com.garnonex.pitcrewhub.league.view.assignDriverToTier
import com.garnonex.pitcrewhub.league.view.computeStandings
import com.garnonex.pitcrewhub.league.view.createChampionshipAction
import com.garnonex.pitcrewhub.league.view.createLeague
import com.garnonex.pitcrewhub.league.view.createTierAndRefresh
import com.garnonex.pitcrewhub.league.view.deleteLeagueConfirmed
import com.garnonex.pitcrewhub.league.view.loadSeasonStats
import com.garnonex.pitcrewhub.league.view.removeDriverFromTier
import com.garnonex.pitcrewhub.league.view.saveLeagueEdit
import com.garnonex.pitcrewhub.league.view.shareLeagueStats
import com.garnonex.pitcrewhub.saveSession
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Leagues against the stand-in server: league life cycle, standings, CSV import, tier drivers, Discord share. */
class LeagueJobsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            // user.home is moved to target/test-home before any test runs, so code that builds
            // paths from that property uses the test folder.
            System.setProperty("user.home", File("target/test-home").absolutePath)
            // One JVM runs every test class: the server may already be up.
            runCatching { stubs.startStubServer(System.getenv("PITCREWHUB_SERVER").substringAfterLast(':').toInt()) }
        }
    }

    /**
     * JUnit 5 makes a new test instance for each test method by default, so each test gets its own
     * service object.
     */
    private val api = LeagueApiService()
    /**
     * A PNG data URL sent as the uploaded logo; the first test expects it back unchanged as the
     * created league's logoUrl.
     */
    private val logo = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="

    /**
     * The token, the username suffix and the last argument all come from token, so "owner" and
     * "intruder" act as two different users with separate roles.
     */
    private fun signIn(token: String) = runBlocking { saveSession(token, "user-$token", "", null, token) }

    /** A league owned by [token], with one season and a "Pro" tier set up through the program's own actions. */
    private fun season(token: String, name: String): Triple<League, Championship, ChampionshipTier> = runBlocking {
        // Sign-in comes first because createLeague fails when no session is saved, as the second
        // test shows.
        signIn(token)
        // createLeague can return null, so the league holder is nullable; the !! at the end fails
        // the helper if any step left a holder empty.
        val league = mutableStateOf(api.createLeague(League(name = name)))
        val champ = mutableStateOf<Championship?>(null)
        // The season name is passed with a trailing space, and the standings test expects the
        // stored name to be "Season 1", which shows the action trims it.
        createChampionshipAction(api, mutableStateOf(false), league, mutableStateOf("Season 1 "), mutableStateOf(""),
            mutableStateOf(emptyList()), champ, mutableStateOf(true), mutableStateOf(null))
        val tiers = mutableStateOf<List<ChampionshipTier>>(emptyList())
        // createTierAndRefresh reloads the tier list into tiers, and single() below checks that
        // the list holds exactly the "Pro" tier.
        createTierAndRefresh(api, mutableStateOf(false), mutableStateOf(null), league, champ, mutableStateOf("Pro"), tiers, mutableStateOf(true))
        Triple(league.value!!, champ.value!!, tiers.value.single())
    }

    @Test
    fun `a league is created with a logo, listed, renamed and deleted`() = runBlocking {
        signIn("owner")
        val leagues = mutableStateOf<List<League>>(emptyList())
        val selected = mutableStateOf<League?>(null)
        val showCreate = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        // The padded name " GT Masters " has to come back trimmed. showCreate starts true and must
        // be false afterwards, which shows a successful create closes the dialog.
        createLeague(api, mutableStateOf(false), mutableStateOf(logo), mutableStateOf(""), mutableStateOf(" GT Masters "), leagues, selected, showCreate, error)
        val created = selected.value!!
        assertEquals("GT Masters", created.name)
        assertEquals(logo, created.logoUrl)
        assertTrue(created in leagues.value)
        assertFalse(showCreate.value)

        val editing = mutableStateOf<League?>(null)
        val name = mutableStateOf("")
        val uploaded = mutableStateOf<String?>(null)
        val webUrl = mutableStateOf("x")
        // EditLeagueAction is built and then invoked at once. It copies the league into the edit
        // state: the logo goes into uploaded, and webUrl is cleared from "x" to "".
        EditLeagueAction(created, editing, name, uploaded, webUrl, error)()
        assertEquals(logo, uploaded.value)
        assertEquals("", webUrl.value)
        name.value = "GT Masters Cup"
        saveLeagueEdit(api, uploaded, webUrl, editing, name, leagues, error)
        // Comparing the whole League copy checks that the rename changed only the name and kept
        // the logo and the other fields.
        assertEquals(created.copy(name = "GT Masters Cup"), leagues.value.single { it.id == created.id })

        val deleting = mutableStateOf<League?>(created)
        deleteLeagueConfirmed(api, deleting, leagues, error)
        assertTrue(leagues.value.none { it.id == created.id })
        assertEquals(null, error.value)
    }

    @Test
    fun `only a signed-in admin changes a league - signed out or another user is refused`() = runBlocking {
        // With the session cleared, createLeague reports its login message in error rather than
        // throwing.
        clearSession()
        val leagues = mutableStateOf<List<League>>(emptyList())
        val error = mutableStateOf<String?>(null)
        createLeague(api, mutableStateOf(false), mutableStateOf(null), mutableStateOf(""), mutableStateOf("Nobody's"), leagues, mutableStateOf(null), mutableStateOf(true), error)
        assertEquals("Failed to create league. Make sure you are logged in.", error.value)

        signIn("owner")
        val league = api.createLeague(League(name = "Owned"))!!
        // getMyRole answers with plain role strings: the creator is "ADMIN", and any other
        // signed-in user is "GUEST".
        assertEquals("ADMIN", api.getMyRole(league.id!!))
        signIn("intruder")
        assertEquals("GUEST", api.getMyRole(league.id))
        // The intruder's rename and delete each set their own "Admins only" message, and the
        // league is still there afterwards.
        saveLeagueEdit(api, mutableStateOf(null), mutableStateOf(""), mutableStateOf(league), mutableStateOf("Taken"), leagues, error)
        assertEquals("Failed to update league. Admins only.", error.value)
        deleteLeagueConfirmed(api, mutableStateOf(league), leagues, error)
        assertEquals("Failed to delete league. Admins only.", error.value)
        assertEquals(emptyList(), api.getLeagueMembers(league.id))
    }

    @Test
    fun `standings total table points plus pole and fastest lap, less penalties, best first`() = runBlocking {
        val (league, champ, tier) = season("owner", "Standings League")
        val lid = league.id!!
        val cid = champ.id!!
        assertEquals("Season 1", champ.name)
        // pointsMapJson maps a finishing position to points, so only P1 (25) and P2 (18) score
        // here. The pole and fastest-lap bonuses are 2 and 1.
        val sprint = api.createRaceType(lid, RaceType(championshipId = cid, name = "Sprint", pointsMapJson = """{"1":25, "2":18}""", polePoints = 2, fastestLapPoints = 1))!!
        val spa = api.createRaceEvent(lid, RaceEvent(championshipId = cid, raceTypeId = sprint.id!!, trackName = "Spa"))!!
        val monza = api.createRaceEvent(lid, RaceEvent(championshipId = cid, raceTypeId = sprint.id, trackName = "Monza"))!!
        // The helper passes fastest before pole in RaceResult's positional arguments. The 0
        // between position and fastest is left unset by every result.
        fun result(race: RaceEvent, driver: String, pos: Int, pole: Boolean = false, fastest: Boolean = false, penalty: Int = 0) =
            runBlocking { assertNotNull(api.saveRaceResult(lid, RaceResult(null, race.id!!, tier.id!!, driver, pos, 0, fastest, pole, penalty))) }
        result(spa, "alice", 1, pole = true)
        result(spa, "bob", 2, fastest = true)
        result(spa, "carol", 3, penalty = 3)
        result(monza, "bob", 1)
        result(monza, "alice", 2, fastest = true, penalty = 5)

        // alice 25+2 + 18+1-5 = 41, bob 18+1 + 25 = 44, carol: P3 is not in the table, 0-3 = -3
        assertEquals(listOf("bob" to 44, "alice" to 41, "carol" to -3), computeStandings(api, cid, tier, api.getRaceTypes(cid)))
        // a race type the championship doesn't know gives no points for position, pole or fastest lap
        assertEquals(listOf("bob" to 0, "carol" to -3, "alice" to -5), computeStandings(api, cid, tier, emptyList()))
    }

    @Test
    fun `league admin - a race type picked in one season is dropped when another season is selected`() {
        val (league, champ, _) = season("owner", "Admin League")
        runBlocking {
            api.createRaceType(league.id!!, RaceType(championshipId = champ.id!!, name = "Sprint", pointsMapJson = "{}", polePoints = 0, fastestLapPoints = 0))
            api.createChampionship(Championship(leagueId = league.id!!, name = "Season 2"))
        }
        val scene = ImageComposeScene(1280, 3000) { LeagueAdminScreen(api) {} }
        // The tree is flattened parent first, then children in order, so list order follows screen
        // order; click depends on that when it searches after a label.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // A node without a Text property gives "". Several text entries are joined with the
        // default ", " separator.
        fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }
        /** Renders until [pick] finds its node on the screen (10 s at most). */
        fun node(pick: (List<SemanticsNode>) -> SemanticsNode?): SemanticsNode {
            // Each round renders five frames 20 ms apart so recomposition and data loading can
            // finish, then asks pick again; after 10 s (10_000_000_000 ns) check fails with "not
            // shown".
            val start = System.nanoTime()
            while (true) {
                repeat(5) { scene.render(System.nanoTime()); Thread.sleep(20) }
                pick(scene.semanticsOwners.flatMap { it.rootSemanticsNode.all() })?.let { return it }
                check(System.nanoTime() - start < 10_000_000_000L) { "not shown" }
            }
        }
        // click first finds the first node whose text starts with after, then the first clickable
        // node after it with exactly text. An empty after matches the first node, so the search
        // covers the whole tree. Returning null keeps node rendering until the button appears.
        fun click(text: String, after: String = "") = node { n ->
            n.drop(n.indexOfFirst { it.text().startsWith(after) }.takeIf { it >= 0 } ?: return@node null)
                .firstOrNull { it.text() == text && SemanticsActions.OnClick in it.config }
        }.config[SemanticsActions.OnClick].action!!()
        // The finally block closes the scene even when an assertion fails.
        try {
            // The clicks select the league, then Season 1, pick its Sprint race type, and then
            // switch to Season 2. The earlier pick belongs to Season 1 only.
            click("Select", after = "Admin League")
            click("Select", after = "Season 1")
            click("Sprint")
            click("Select", after = "Season 2")
            // Season 2 has no race types: its picker shows none.
            node { n -> n.firstOrNull { SemanticsActions.SetText in it.config && it.text() == "Track" }?.takeIf { n.none { it.text() == "Sprint" } } }
                .config[SemanticsActions.SetText].action!!(AnnotatedString("Spa"))
            // Even with a track typed in, Add Race keeps its Disabled semantics, because switching
            // seasons dropped the Sprint pick.
            assertTrue(SemanticsProperties.Disabled in node { n -> n.firstOrNull { it.text() == "Add Race" } }.config, "Add Race waits for a type of this season")
        } finally {
            scene.close()
        }
    }

    @Test
    fun `drivers imported from a CSV, a row naming an unknown division reported`() = runBlocking<Unit> {
        val (league, _, tier) = season("owner", "CSV League")
        // The CSV has a header, a full row for division Pro, an all-empty row, and a row whose
        // division Rookies matches no tier.
        val csv = "Driver,Country,#,Discord,Division\nMax Power,Germany,7,@maxp,Pro\n,,,,\nLando,GBR,4,,Rookies\n"
        val rows = CsvDriverParser.parse(csv)
        // The all-empty row yields no entry, so two rows are parsed.
        assertEquals(listOf("Max Power", "Lando"), rows.map { it.psnHandle })
        // Country names become lowercase two-letter codes: Germany gives de, and GBR gives gb.
        assertEquals(listOf("de", "gb"), rows.map { it.countryCode })
        // The leading @ of the Discord handle is stripped.
        assertEquals("maxp", rows[0].discordHandle)
        // Without a header, a name that begins like a country is still the driver.
        assertEquals(listOf("Dan" to "de"), CsvDriverParser.parse("Dan,Germany,7\n").map { it.psnHandle to it.countryCode })

        // Both drivers are created, but only Max Power is linked, because only his division names
        // the Pro tier.
        val result = api.batchImportDrivers(league.id!!, rows)!!
        assertEquals(2, result.createdCount)
        assertEquals(1, result.linkedCount)
        // "Row 2" is Lando's place among the parsed rows, not his line in the text: the header and
        // the empty row are not counted.
        assertEquals(listOf("Row 2: 'Rookies' is neither this league nor one of its tiers"), result.warnings)
        assertEquals(setOf("Max Power", "Lando"), api.getLeagueDrivers(league.id).map { it.psnHandle }.toSet())
        assertEquals(listOf("maxp"), api.getTierDrivers(tier.id!!).map { it.discordUsername })
        // importing again updates instead of adding
        assertEquals(2, api.batchImportDrivers(league.id, rows)!!.updatedCount)
    }

    @Test
    fun `a driver is assigned to a tier by Discord username and removed again`() = runBlocking {
        val (league, _, tier) = season("owner", "Tier League")
        val selectedLeague = mutableStateOf<League?>(league)
        val target = mutableStateOf<ChampionshipTier?>(tier)
        val byTier = mutableStateOf<Map<Long, List<ChampionshipTierDriver>>>(emptyMap())
        val error = mutableStateOf<String?>(null)
        // The handle " MaxP" is stored trimmed and lowercased as "maxp", and the car number " 7 "
        // is stored as "7". On success the target tier is cleared to null, which closes the
        // dialog.
        assignDriverToTier(" MaxP", api, mutableStateOf(false), error, selectedLeague, target, mutableStateOf(1), mutableStateOf<LeagueMember?>(null),
            mutableStateOf("Max"), mutableStateOf(" 7 "), byTier, mutableStateOf(emptyList()))
        val assigned = byTier.value[tier.id]!!.single()
        assertEquals("maxp", assigned.discordUsername)
        assertEquals("7", assigned.carNumber)
        assertEquals(null, target.value)

        // the same driver twice is refused, and the dialog stays on the tier
        target.value = tier
        // The same handle in another case is refused as a duplicate, and target keeps the tier so
        // the dialog stays open.
        assignDriverToTier("maxp", api, mutableStateOf(false), error, selectedLeague, target, mutableStateOf(1), mutableStateOf<LeagueMember?>(null),
            mutableStateOf(""), mutableStateOf(""), byTier, mutableStateOf(emptyList()))
        assertEquals("Failed to assign driver. Check permissions.", error.value)
        assertEquals(tier, target.value)

        // After removal the tier keeps an entry in byTier holding an empty list; the key is not
        // removed.
        removeDriverFromTier(selectedLeague, tier, api, assigned.id!!, byTier)
        assertEquals(emptyList(), byTier.value[tier.id])
    }

    @Test
    fun `season stats are worked out from the results and shared to Discord`() = runBlocking {
        val (league, champ, tier) = season("owner", "Shared League")
        val lid = league.id!!
        // With P1 worth 10 and pole 1, alice scores 10 + 1 − 2 (penalty) = 9. Bob scores 5 + 1
        // (fastest lap) = 6. The 9 is asserted below as the shared leader's points.
        val type = api.createRaceType(lid, RaceType(championshipId = champ.id!!, name = "Sprint", pointsMapJson = """{"1":10, "2":5}""", polePoints = 1, fastestLapPoints = 1))!!
        val race = api.createRaceEvent(lid, RaceEvent(championshipId = champ.id, raceTypeId = type.id!!, trackName = "Suzuka"))!!
        // The positional flags are fastest then pole, so alice has pole and a penalty of 2, and
        // bob has the fastest lap.
        api.saveRaceResult(lid, RaceResult(null, race.id!!, tier.id!!, "alice", 1, 0, false, true, 2))
        api.saveRaceResult(lid, RaceResult(null, race.id, tier.id, "bob", 2, 0, true, false, 0))
        val ints = List(6) { mutableStateOf(0) }
        val names = List(4) { mutableStateOf("") }
        // loadSeasonStats fills the ten holders. shareLeagueStats then reads the same holders in
        // the same order, so the two argument lists must stay aligned.
        loadSeasonStats(api, champ.id, ints[0], ints[1], names[0], ints[2], names[1], ints[3], names[2], ints[4], names[3], ints[5])
        assertEquals(listOf(1, 2, 9, 1, 1, 0), ints.map { it.value })
        assertEquals(listOf("alice", "alice", "bob", "bob"), names.map { it.value })

        var shared: Boolean? = null
        // The callback receives whether the post succeeded. The payload the server received is
        // read back from stubs.LeagueStore.leagueShares.
        shareLeagueStats("channel-1", { shared = it }, mutableStateOf(league), mutableStateOf(champ), ints[0], ints[1], names[0], ints[2], names[1], ints[3],
            names[2], ints[4], names[3], ints[5])
        assertEquals(true, shared)
        val payload = stubs.LeagueStore.leagueShares.last()
        assertEquals("Shared League", payload.leagueName)
        assertEquals("alice", payload.leaderNickname)
        assertEquals(9, payload.leaderPoints)
    }
}
