/*
 * Shows the signed-in user's driver statistics next to one friend's, and highlights whichever side
 * is larger in each row. StatsComparisonScreen loads both sides inside a LaunchedEffect and stores
 * them in remembered state. The Scaffold then renders a spinner, the comparison or an error
 * message, depending on that state. Own stats and profile are always fetched through
 * sonyAuthService first. The friend comes from the backend friends list when an entry matches, and
 * otherwise from the same fetch methods with the friend's id. The share action passes the loaded
 * values to sendStatsComparison through DiscordShareDialog.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.LocalNavigateToHome
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.auth.toStatsResponse
import com.garnonex.pitcrewhub.auth.toUserProfileResponse
import com.garnonex.pitcrewhub.discord.DiscordShareDialog
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.isTabletDevice
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import fendedex.composeapp.generated.resources.Res
import fendedex.composeapp.generated.resources.bkground_blurred
import fendedex.composeapp.generated.resources.gt_league_hub_logo

/**
 * Full-screen comparison for friendUserId. onBack is wired only to the back arrow in the top bar,
 * and all data comes from sonyAuthService calls made inside the LaunchedEffect below.
 */
@Composable
fun StatsComparisonScreen(
    sonyAuthService: SonyAuthService,
    friendUserId: String,
    onBack: () -> Unit
) {
    // Used only to launch sendStatsComparison from the share dialog's confirm callback, which is
    // not itself a coroutine.
    val scope = rememberCoroutineScope()
    // Starts as true so the first frame shows the spinner. Both stats start as null, so a false
    // initial value would briefly show the error branch instead.
    var isLoading by remember { mutableStateOf(true) }
    // Set by the share icon and cleared by the dialog's dismiss callback; it decides whether
    // DiscordShareDialog is composed at all.
    var showShareDialog by remember { mutableStateOf(false) }

    // Data States
    var myStats by remember { mutableStateOf<SonyAuthService.StatsResponse?>(null) }
    var myProfile by remember { mutableStateOf<SonyAuthService.UserProfileResponse?>(null) }

    // The friend's side is filled either from a backend snapshot via toStatsResponse and
    // toUserProfileResponse, or by direct fetches with targetUserId. Both paths write the same two
    // variables.
    var friendStats by remember { mutableStateOf<SonyAuthService.StatsResponse?>(null) }
    var friendProfile by remember { mutableStateOf<SonyAuthService.UserProfileResponse?>(null) }

    // The current year and month go to both the own and the friend fetch, so both sides describe
    // the same period. A backend snapshot is taken as-is and does not receive these values.
    val currentYear = java.time.LocalDate.now().year
    val currentMonth = java.time.LocalDate.now().monthValue

    // Keyed on friendUserId, so passing a different friend cancels any load still running and
    // restarts it. That is why isLoading is reset to true first.
    LaunchedEffect(friendUserId) {
        isLoading = true

        // 1. Always fetch your own stats from Sony
        myStats = sonyAuthService.fetchDriverStats(currentYear, currentMonth)
        // Called without a targetUserId, unlike the friend fetch further down. All four
        // assignments happen in sequence inside the same coroutine.
        myProfile = sonyAuthService.fetchUserProfile()

        // 2. Try backend first so we use the friend's cached snapshot if possible
        val backendFriends = try {
            // Any exception here becomes an empty list. find then returns null and control falls
            // through to the direct fetch path.
            sonyAuthService.fetchFriendsProfilesFromBackend()
        } catch (e: Exception) {
            // If backend call fails, we just fall through to Sony.
            emptyList()
        }
        // Takes the first entry whose userId equals friendUserId; later duplicates are ignored.
        val existing = backendFriends.find { it.userId == friendUserId }

        if (existing != null) {
            // We have a complete backend snapshot; skip Sony entirely.
            friendStats = existing.toStatsResponse()
            friendProfile = existing.toUserProfileResponse()
            // Cleared here because the early return skips the isLoading = false at the end of the
            // effect. Without it, the spinner would stay up forever on the backend path.
            isLoading = false
            return@LaunchedEffect
        }

        // 3. Fallback: fetch the friend's stats/profile directly from Sony
        friendStats = sonyAuthService.fetchDriverStats(
            year = currentYear,
            month = currentMonth,
            targetUserId = friendUserId,
            forceRefresh = false
        )
        // A null result from either fetch is not retried. A null friendStats leads to the error
        // branch once isLoading turns false.
        friendProfile = sonyAuthService.fetchUserProfile(targetUserId = friendUserId)

        // Reached only on the direct-fetch path, after all four fetches have returned.
        isLoading = false
    }

    Scaffold(
        topBar = {
            BoxWithConstraints {
                // BoxWithConstraints exposes maxWidth and maxHeight for the space given to the top
                // bar, and these choose between the two bar styles.
                val isTabletDevice = isTabletDevice()
                // Example: a phone that is not a tablet, measuring 390 by 844 dp, fails the 900 dp
                // height test and counts as small. A tablet never does, whatever its size.
                val isSmallMobile = isMobilePlatform() && !isTabletDevice &&
                        (maxWidth < 400.dp || maxHeight < 900.dp)

                if (isSmallMobile) {
                    // Compact layout: a start-aligned title in headlineSmall. Its navigation and
                    // actions match the centered bar below, so a change to one branch must be
                    // copied to the other.
                    TopAppBar(
                        title = {
                            Text(
                                text = "VS COMPARISON",
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.headlineSmall
                            )
                        },
                        navigationIcon = {
                            val navigateToHome = LocalNavigateToHome.current
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Back arrow that calls onBack. The hover icon only affects
                                // pointer devices.
                                IconButton(
                                    onClick = onBack,
                                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.ArrowBackIosNew,
                                        contentDescription = "Back",
                                        modifier = Modifier.size(16.dp)
                                    )
                                }
                                // LocalNavigateToHome may provide null, in which case the Home
                                // button is left out and only the back arrow and divider remain.
                                if (navigateToHome != null) {
                                    IconButton(
                                        onClick = navigateToHome,
                                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Home,
                                            contentDescription = "Home",
                                            modifier = Modifier.size(24.dp)
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.width(6.dp))
                                // A 1 by 18 dp translucent bar, with a 6 dp spacer on each side,
                                // separating the navigation icons from the title.
                                Box(
                                    modifier = Modifier
                                        .width(1.dp)
                                        .height(18.dp)
                                        .background(Color.White.copy(alpha = 0.2f))
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                            }
                        },
                        actions = {
                            if (myStats != null && friendStats != null) {
                                // The share icon appears only once both stats are non-null, the
                                // same condition under which the comparison body is drawn.
                                IconButton(
                                    onClick = { showShareDialog = true },
                                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Share,
                                        contentDescription = "Share",
                                        tint = MaterialTheme.colorScheme.onSurface
                                    )
                                }
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = Color(0xFF0F172A)
                        )
                    )
                } else {
                    // Layout for tablets, desktop and larger phones: a centered title in
                    // titleLarge, with centerAlignedTopAppBarColors in place of topAppBarColors.
                    CenterAlignedTopAppBar(
                        title = {
                            Text(
                                text = "VS COMPARISON",
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.titleLarge
                            )
                        },
                        navigationIcon = {
                            val navigateToHome = LocalNavigateToHome.current
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                IconButton(
                                    onClick = onBack,
                                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.ArrowBackIosNew,
                                        contentDescription = "Back",
                                        modifier = Modifier.size(16.dp)
                                    )
                                }
                                if (navigateToHome != null) {
                                    IconButton(
                                        onClick = navigateToHome,
                                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Home,
                                            contentDescription = "Home",
                                            modifier = Modifier.size(24.dp)
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.width(6.dp))
                                Box(
                                    modifier = Modifier
                                        .width(1.dp)
                                        .height(18.dp)
                                        .background(Color.White.copy(alpha = 0.2f))
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                            }
                        },
                        actions = {
                            if (myStats != null && friendStats != null) {
                                IconButton(
                                    onClick = { showShareDialog = true },
                                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Share,
                                        contentDescription = "Share",
                                        tint = MaterialTheme.colorScheme.onSurface
                                    )
                                }
                            }
                        },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                            containerColor = Color(0xFF0F172A)
                        )
                    )
                }
            }
        },
        containerColor = Color(0xFF0F172A)
    ) { padding ->
        if (showShareDialog) {
            // Composed only while showShareDialog is true. onConfirmShare supplies a channelId and
            // an onComplete callback, and both are forwarded unchanged.
            DiscordShareDialog(
                title = "Share Comparison to Discord",
                onDismissRequest = { showShareDialog = false },
                onConfirmShare = { channelId, onComplete ->
                    scope.launch {
                        // Each mutableStateOf wraps the value its variable holds when the share is
                        // confirmed. These are new state objects, not the remembered ones above.
                        sendStatsComparison(
                            channelId,
                            onComplete,
                            mutableStateOf(myStats),
                            mutableStateOf(friendStats),
                            mutableStateOf(myProfile),
                            mutableStateOf(friendProfile)
                        )
                    }
                }
            )
        }

        // Spinner while loading. After loading, both stats must be non-null for the comparison to
        // show; missing profiles alone only change the displayed names.
        if (isLoading) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF3B82F6))
            }
        } else if (myStats != null && friendStats != null) {
            // Box stacks its children, so the background image is drawn first and the scrolling
            // Column is drawn over it.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding)
            ) {
                // Fills the whole Box and is cropped to it, drawn at half opacity beneath the
                // rows.
                Image(
                    painter = painterResource(Res.drawable.bkground_blurred),
                    contentDescription = "Background",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    // Semi-transparent background image
                    alpha = 0.5f
                )
                // verticalScroll comes before padding, so the 16 dp padding sits inside the
                // scrolling content and scrolls with it.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // A non-blank nickname is used as is. A blank nickname falls back to
                    // np_online_id. A null nickname, or a blank one with a null np_online_id,
                    // yields "Me". For example, nickname "" with np_online_id "abc" shows "abc".
                    val myName = myProfile?.nickname?.let { if (it.isBlank()) myStats!!.user?.np_online_id else it } ?: "Me"
                    val friendName = friendProfile?.nickname?.let { if (it.isBlank()) friendStats!!.user?.np_online_id else it } ?: "Friend"

                    // Header VS
                    ComparisonHeader(myName, friendName)

                    // Driver Stats
                    val myDrPoints = myStats?.user?.let { calculatePreciseDr(it.driver_rating, it.dr_point_ratio) }
                    // calculatePreciseDr receives driver_rating and dr_point_ratio. The value is
                    // null when user is null, and ComparisonRow then shows "N/A" for that side.
                    val friendDrPoints = friendStats?.user?.let { calculatePreciseDr(it.driver_rating, it.dr_point_ratio) }
                    ComparisonRow("DR Points", myDrPoints, friendDrPoints)

                    // The by-remember delegated variables cannot be smart-cast, so the non-null
                    // check in the else-if does not carry over. The !! calls rely on that check
                    // having passed.
                    val myDr = myStats!!.user?.driver_rating
                    val friendDr = friendStats!!.user?.driver_rating

                    // The raw driver_rating decides which side is highlighted, while mapDrLevel
                    // supplies the text shown. The highlight follows the numeric order even when
                    // both sides map to the same label.
                    ComparisonRow(
                        "Driver Rating",
                        myDr, friendDr,
                        myDr?.let { mapDrLevel(it) },
                        friendDr?.let { mapDrLevel(it) })

                    val mySr = myStats!!.user?.sportsmanship_rating
                    val friendSr = friendStats!!.user?.sportsmanship_rating
                    // Same pattern as the Driver Rating row: the raw sportsmanship_rating is
                    // compared and mapSrLevel provides the display text.
                    ComparisonRow(
                        "Sportsmanship (SR)",
                        mySr,
                        friendSr,
                        mySr?.let { mapSrLevel(it) },
                        friendSr?.let { mapSrLevel(it) })

                    // Raw Race Stats
                    ComparisonRow(
                        "Races",
                        myStats!!.sports_mode?.race_count,
                        friendStats!!.sports_mode?.race_count
                    )
                    // Each counter row compares the same field on both sides, so T is inferred
                    // from that field's type. A null sports_mode on either side shows "N/A" there
                    // and suppresses the highlight.
                    ComparisonRow(
                        "Wins", myStats!!.sports_mode?.win_count, friendStats!!.sports_mode?.win_count
                    )
                    ComparisonRow(
                        "Fastest Laps",
                        myStats!!.sports_mode?.fastest_lap_count,
                        friendStats!!.sports_mode?.fastest_lap_count
                    )
                    ComparisonRow(
                        "Clean Races",
                        myStats!!.sports_mode?.clean_race_count,
                        friendStats!!.sports_mode?.clean_race_count
                    )
                    ComparisonRow(
                        "Poles",
                        myStats!!.sports_mode?.pole_position_count,
                        friendStats!!.sports_mode?.pole_position_count
                    )

                    // Extra Flavor
                    ComparisonRow(
                        "Garage Size",
                        myStats!!.car_life?.buy_car_count,
                        friendStats!!.car_life?.buy_car_count
                    )
                    // Larger credit_amount is highlighted the same way as every other row; no row
                    // reverses the ordering.
                    ComparisonRow(
                        "Credits (Cr.)",
                        myStats!!.game_play?.credit_amount,
                        friendStats!!.game_play?.credit_amount
                    )


                    // Extra gap between the last row and the footer, on top of the Column's 16 dp
                    // spacedBy spacing.
                    Spacer(modifier = Modifier.height(16.dp))

                    // Compare Footer
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Footer logo scaled to fit a 64 dp height, with a bold caption text below
                        // it.
                        Image(
                            painter = painterResource(Res.drawable.gt_league_hub_logo),
                            contentDescription = "Pit Crew Hub Logo",
                            modifier = Modifier
                                .height(64.dp),
                            contentScale = ContentScale.Fit
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "statsapp.example",
                            color = Color(0xFFA855F7),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        } else {
            // Reached once loading has finished with either stats still null, whichever path
            // produced the friend's data.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Unable to load statistics for comparison.", color = Color.Red)
            }
        }
    }
}

/**
 * The weights 1, 0.5 and 1 sum to 2.5, so each name gets 40% of the row width and "VS" gets 20%.
 * Long names wrap inside their share rather than pushing the other text aside.
 */
@Composable
private fun ComparisonHeader(myName: String, friendName: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = myName,
            modifier = Modifier.weight(1f),
            color = Color(0xFF38BDF8),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start
        )
        Text(
            text = "VS",
            modifier = Modifier.weight(0.5f),
            color = Color(0xFFA855F7),
            fontSize = 48.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        Text(
            text = friendName,
            modifier = Modifier.weight(1f),
            color = Color(0xFFFBBF24),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
    }
}

/**
 * One metric card with the label on top and the two values below it: yours on the left, the
 * friend's on the right. T must be Comparable so the values can be ordered with the > operator.
 */
@Composable
private fun <T : Comparable<T>> ComparisonRow(
    label: String,
    myVal: T?,
    friendVal: T?,
    myDisplay: String? = null,
    friendDisplay: String? = null
) {
    // Display precedence is the explicit display string, then toString of the value, then "N/A". A
    // display string is shown even when the value itself is null.
    val textDisplayYou = myDisplay ?: myVal?.toString() ?: "N/A"
    val textDisplayFriend = friendDisplay ?: friendVal?.toString() ?: "N/A"

    // Determine who won
    val myIsBetter = myVal != null && friendVal != null && myVal > friendVal
    val friendIsBetter = myVal != null && friendVal != null && friendVal > myVal

    // The winning side gets the highlight color and bold weight; a losing or tied side stays white
    // with normal weight.
    val myColor = if (myIsBetter) Color(0xFF10B981) else Color.White
    val friendColor = if (friendIsBetter) Color(0xFF10B981) else Color.White

    // Card background uses a translucent container color so the blurred background shows through
    // each row.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xAA1E293B))
    ) {
        Column(
            modifier = Modifier.padding(12.dp)
        ) {
            Text(
                text = label,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF94A3B8),
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Both value texts carry weight 1f, so each takes half the row, with your value
            // aligned to the start and the friend's value aligned to the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = textDisplayYou,
                    modifier = Modifier.weight(1f),
                    color = myColor,
                    fontSize = 32.sp,
                    fontWeight = if (myIsBetter) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Start
                )

                Text(
                    text = textDisplayFriend,
                    modifier = Modifier.weight(1f),
                    color = friendColor,
                    fontSize = 32.sp,
                    fontWeight = if (friendIsBetter) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}
