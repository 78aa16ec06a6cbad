/*
 * Matches a reported car position and lap length against a built-in table of layouts, each with a
 * length and start, pitstop and time trial line poses. Every lookup reads the table through
 * allTracks, which overlays per-layout pose values from a JSON-lines file in the user's home and
 * caches the merged list in capturedStamp and tracksWithCaptures. findDetailedCandidates turns the
 * distance from each layout's three lines into a 0–100 confidence, drops weak matches and ranks
 * the rest by length confirmation, primary-layout status, proximity and confidence.
 * findCandidatesByPitstopLine narrows that ranking by lap length, by a 5-point confidence band and
 * by a Daytona rule. findCandidatesByLapDistance and findByLapDistance match on length alone, and
 * findCandidateTracks joins both searches and adds the other layouts of every matched venue.
 */
package com.garnonex.pitcrewhub.telemetry.model

import kotlin.math.abs
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A singleton, so the cached merge in capturedStamp and tracksWithCaptures is shared by every
 * caller for as long as the object lives.
 */
object GT7TrackRepository {

    /**
     * Checked by isPrimaryLayout, which always ranks this layout as primary, and by
     * findCandidatesByPitstopLine, which falls back to it when the Tri-Oval is the only Daytona
     * candidate and is filtered out.
     */
    const val DAYTONA_ROAD_COURSE_ID = "c58e28"
    /**
     * isPrimaryLayout always treats this layout as secondary, and findCandidatesByPitstopLine
     * keeps it only when it matched on the time trial line with ttConfidence of at least 80.
     */
    const val DAYTONA_TRI_OVAL_ID = "d93f3a"

    /**
     * ignoreUnknownKeys lets the decode in withCapturedMappings drop a copied pitstop_, start_ or
     * tt_ key that has no matching TrackMetadata property instead of throwing. With default
     * settings, properties still at their default value are left out of the encoded base object
     * and filled in again by the decoder.
     */
    private val capturedJson = Json { ignoreUnknownKeys = true }
    /**
     * The file's lastModified and length at the last merge. File reports 0L for both on a missing
     * file, never -1, so the first call always merges, and after that even a missing file is
     * served from the cache until it appears.
     */
    private var capturedStamp = -1L to -1L
    /**
     * The merged list returned while the stamp is unchanged. It stays empty until the first read
     * of allTracks fills it.
     */
    private var tracksWithCaptures: List<TrackMetadata> = emptyList()

    /**
     * The known tracks with the lines captured in track mapping mode laid over them: each line of
     * ~/.pitcrewhub/telemetry/captured_track_mappings.json holds a track id and one pitstop, start
     * or time-trial pose, and a later line wins. The file is read again only when it changes.
     */
    private fun withCapturedMappings(tracks: List<TrackMetadata>): List<TrackMetadata> {
        // The path is rebuilt from the user.home system property on every call, so each access to
        // allTracks touches the file system at least once.
        val file = File(System.getProperty("user.home"), ".pitcrewhub/telemetry/captured_track_mappings.json")
        // A change is noticed only if it alters the modification time or the size. A rewrite that
        // keeps both the same within the timestamp's resolution keeps the old merge.
        val stamp = file.lastModified() to file.length()
        // The cache is keyed on the file alone, not on the tracks argument. This holds because
        // allTracks, the only caller, always passes builtInTracks.
        if (stamp == capturedStamp) return tracksWithCaptures
        // A mutable copy, so builtInTracks itself is never modified. Overridden entries are
        // replaced by newly decoded TrackMetadata instances.
        val merged = tracks.toMutableList()
        // A missing path or a directory gives a list equal to the input, and blank lines are
        // skipped. Lines are applied in file order and each one updates merged[index], so a later
        // line for the same id overwrites the keys an earlier line set and keeps the keys it did
        // not repeat.
        if (file.isFile) file.readLines().filter { it.isNotBlank() }.forEach { line ->
            val captured = runCatching { capturedJson.parseToJsonElement(line).jsonObject }.getOrNull() ?: return@forEach
            // The id is compared as the primitive's text content. A line without an id yields
            // null, which matches no layout and gives -1.
            val index = merged.indexOfFirst { it.id == captured["id"]?.jsonPrimitive?.content }
            // Lines for ids that are not in the table are ignored, so a capture cannot add a new
            // layout.
            if (index < 0) return@forEach
            // Only pose keys are taken from the capture. The id, names, length and any other key
            // on the line never change the layout.
            val pose = captured.filterKeys { it.startsWith("pitstop_") || it.startsWith("start_") || it.startsWith("tt_") }
            // Encodes the layout as it currently stands in merged, including overrides from
            // earlier lines, so the pose keys can be swapped in at the JSON level.
            val base = capturedJson.encodeToJsonElement(TrackMetadata.serializer(), merged[index]).jsonObject
            // On a duplicate key the map on the right of the plus wins, so captured pose values
            // replace the encoded ones. Decoding the combined object yields a full TrackMetadata
            // with all other properties unchanged.
            merged[index] = capturedJson.decodeFromJsonElement(TrackMetadata.serializer(), JsonObject(base + pose))
        }
        // Both cache fields are written only after every line is applied. The stamp was taken
        // before the file was read, so a write that lands during reading changes the stamp and is
        // merged again on the next call.
        tracksWithCaptures = merged
        capturedStamp = stamp
        // On a cache miss the fresh list is returned directly. It is the same instance now stored
        // in tracksWithCaptures.
        return merged
    }

    /**
     * One row of findDetailedCandidates. confidence is the largest of the three per-line
     * confidences (0 to 100). bestProximity is the raw score of the line named by matchedType, and
     * a lower score means closer. A score stays at Float.MAX_VALUE when the layout has no
     * coordinates for that line. lengthDiffMeters is the absolute length gap, null when no
     * recorded length was given or the table length is not positive.
     */
    data class TrackMatchCandidate(
        val track: TrackMetadata,
        val confidence: Float,
        val bestProximity: Float,
        val matchedType: String,
        val startConfidence: Float,
        val pitConfidence: Float,
        val ttConfidence: Float,
        val startScore: Float,
        val pitScore: Float,
        val ttScore: Float,
        val lengthDiffMeters: Float? = null
    )

    /**
     * Known GT7 layouts with their lengths and the positions and yaw of the start,
     * pitstop and time trial lines.
     */
    val allTracks: List<TrackMetadata> get() = withCapturedMappings(builtInTracks)

    /**
     * Each row passes its values to TrackMetadata by position. The order of rows is the iteration
     * order of allTracks and so breaks ties. findByLapDistance keeps the earlier of two equally
     * close layouts, sortedWith is stable so equally ranked candidates keep table order, and
     * findCandidateTracks appends sibling layouts in this order.
     */
    private val builtInTracks: List<TrackMetadata> = listOf(
        TrackMetadata("c272b2", "1d5980", "24 Heures du Mans race track", "24 Heures du Mans race track", "France", 38, 8.47f, 13631.14f, 1.04f, 1673.72f, 0.02f, 32.19f, -1308.506f, -0.916f, -1580.077f, 0.009f, 0.28f, -0.002f, -1340.633f, -4.82f, -1241.751f, 0.006f, 0.006f, -0.004f, -1235.051f, -7.534f, -873.144f, -0.000f, 0.135f, -0.014f, 27, "67200633 | 18:40:00"),
        TrackMetadata("fbd5bc", "1d5980", "24 Heures du Mans race track", "24 Heures du Mans race track, no chicane", "France", 32, 8.43f, 13566.77f, 3.54f, 5697.08f, 0.02f, 32.19f, -1308.506f, -0.916f, -1580.077f, 0.009f, 0.28f, -0.002f, -1340.633f, -4.82f, -1241.751f, 0.006f, 0.006f, -0.004f, -1230.099f, -7.648f, -856.709f, -0.000f, 0.149f, -0.014f, -101, "600183 | 00:10:00"),
        TrackMetadata("42ea84", "bbe708", "Alsace", "Alsace - Test Course", "France", 7, 1.32f, 2124.33f, 0.27f, 434.52f, 0.02f, 32.19f, -9.205f, 87.501f, 91.202f, 0.008f, 0.42f, 0.011f, -3.489f, 86.554f, 215.425f, 0.001f, 0.085f, -0.004f, 111.896f, 86.865f, 555.389f, 0.002f, 0.987f, -0.006f, -101, "78900333 | 21:55:00"),
        TrackMetadata("131d9e", "bbe708", "Alsace", "Alsace - Test Course Reverse", "France", 7, 1.32f, 2124.33f, 0.27f, 434.52f, 0.02f, 32.19f, -8.533f, 87.439f, 93.816f, -0.002f, 0.984f, 0.015f, -4.914f, 86.574f, 204.514f, -0.001f, -0.995f, 0.000f, 1.293f, 90.873f, -47.992f, -0.014f, 0.571f, 0.001f, -101, "73800333 | 20:30:00"),
        TrackMetadata("81f860", "bbe708", "Alsace", "Alsace - Village", "France", 17, 3.37f, 5423.49f, 0.28f, 450.62f, 0.04f, 64.37f, 821.548f, 64.000f, -790.230f, 0.008f, -0.000f, 0.006f, 779.792f, 63.075f, -763.227f, 0.009f, -0.297f, 0.004f, 420.773f, 102.014f, -388.562f, -0.058f, -0.388f, -0.029f, 27, "65400450 | 18:10:00"),
        TrackMetadata("ef9ee9", "bbe708", "Alsace", "Alsace - Village Reverse", "France", 17, 3.37f, 5423.49f, 0.28f, 450.62f, 0.04f, 64.37f, 761.354f, 62.176f, -704.024f, -0.001f, 0.820f, 0.009f, 788.223f, 63.374f, -778.349f, -0.003f, 0.957f, 0.008f, 977.334f, 84.112f, -808.637f, 0.004f, -0.079f, 0.003f, -101, "17100216 | 04:45:00"),
        TrackMetadata("46b3d9", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - Center", "Italy", 8, 1.06f, 1705.90f, 0.34f, 547.18f, 0.01f, 16.09f, 49.745f, 12.280f, -59.293f, -0.001f, -0.507f, -0.003f, -30.680f, 12.273f, 22.765f, 0.002f, -0.450f, 0.002f, -203.735f, 18.959f, 312.831f, -0.004f, 0.821f, -0.020f, 27, "63000333 | 17:30:00"),
        TrackMetadata("bccdd8", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - Center Reverse", "Italy", 8, 1.06f, 1705.90f, 0.34f, 547.18f, 0.01f, 16.09f, -125.612f, 12.318f, 72.448f, -0.000f, 0.920f, 0.002f, -30.909f, 12.279f, 23.945f, -0.001f, 0.901f, -0.001f, 299.911f, 13.326f, -208.327f, -0.008f, 0.230f, 0.011f, 27, "48600316 | 13:30:00"),
        TrackMetadata("7828c0", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - East", "Italy", 11, 2.26f, 3637.12f, 0.34f, 547.18f, 0.03f, 48.28f, 49.744f, 12.280f, -59.293f, -0.001f, -0.507f, -0.003f, -30.818f, 12.273f, 22.015f, 0.002f, -0.445f, 0.002f, -152.674f, 17.010f, 293.343f, -0.007f, 0.823f, -0.025f, 27, "68400216 | 19:00:00"),
        TrackMetadata("cdd5eb", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - East End", "Italy", 8, 1.25f, 2011.68f, 0.31f, 498.90f, 0.03f, 48.28f, 615.353f, -1.745f, 14.015f, -0.003f, 0.430f, -0.001f, 626.997f, -1.425f, 107.121f, 0.010f, 0.209f, 0.007f, 779.939f, -13.857f, 51.692f, -0.010f, -0.967f, -0.036f, 27, "68400266 | 19:00:00"),
        TrackMetadata("a2910f", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - East End Reverse", "Italy", 8, 1.25f, 2011.68f, 0.31f, 498.90f, 0.03f, 48.28f, 615.477f, -1.744f, 14.268f, -0.001f, -1.000f, 0.001f, 626.409f, -1.442f, 108.893f, 0.006f, -0.983f, -0.009f, 316.870f, 0.557f, -43.364f, 0.009f, -0.735f, -0.024f, 27, "48600316 | 13:30:00"),
        TrackMetadata("d1f9b5", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - East Reverse", "Italy", 11, 2.26f, 3637.12f, 0.34f, 547.18f, 0.03f, 48.28f, -125.608f, 12.318f, 72.446f, 0.000f, 0.920f, 0.002f, -31.771f, 12.278f, 22.364f, -0.000f, 0.888f, -0.000f, 270.229f, 12.791f, -231.399f, -0.004f, 0.454f, 0.002f, 27, "63000316 | 17:30:00"),
        TrackMetadata("5ba087", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - Full Course", "Italy", 17, 3.61f, 5809.73f, 0.50f, 804.67f, 0.05f, 80.47f, 49.745f, 12.280f, -59.293f, -0.001f, -0.507f, -0.003f, -28.576f, 12.282f, 25.309f, 0.004f, -0.406f, -0.002f, -474.699f, 48.339f, -24.961f, 0.040f, 0.998f, 0.028f, 27, "63000250 | 17:30:00"),
        TrackMetadata("71b4d8", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - Full Course Reverse", "Italy", 17, 3.61f, 5809.73f, 0.50f, 804.67f, 0.05f, 80.47f, -125.611f, 12.318f, 72.448f, 0.000f, 0.920f, 0.002f, -30.397f, 12.279f, 24.133f, -0.001f, 0.900f, -0.001f, 245.813f, 12.448f, -252.984f, -0.006f, 0.434f, 0.004f, 27, "68400333 | 19:00:00"),
        TrackMetadata("e829d7", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - West", "Italy", 13, 2.59f, 4168.20f, 0.50f, 804.67f, 0.03f, 48.28f, 49.744f, 12.280f, -59.292f, -0.001f, -0.507f, -0.003f, -29.855f, 12.276f, 23.180f, 0.005f, -0.445f, -0.004f, -472.827f, 49.391f, -49.030f, 0.039f, 0.996f, 0.020f, 27, "63000966 | 17:30:00"),
        TrackMetadata("ab5c32", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - West End", "Italy", 10, 1.52f, 2446.20f, 0.23f, 370.15f, 0.03f, 48.28f, -577.623f, 50.961f, -169.917f, 0.005f, 0.041f, 0.003f, -607.712f, 50.372f, -164.673f, 0.019f, -0.227f, -0.007f, -567.239f, 5.731f, 454.508f, -0.020f, 0.837f, 0.029f, 27, "68400266 | 19:00:00"),
        TrackMetadata("5f2207", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - West End Reverse", "Italy", 10, 1.52f, 2446.20f, 0.23f, 370.15f, 0.03f, 48.28f, -579.112f, 50.922f, -167.594f, 0.002f, 0.735f, 0.008f, -607.876f, 50.327f, -163.472f, 0.004f, 0.973f, 0.019f, -339.020f, 52.330f, -297.210f, 0.013f, 0.147f, 0.032f, 27, "48600250 | 13:30:00"),
        TrackMetadata("297b7f", "39f155", "Autodrome Lago Maggiore", "Autodrome Lago Maggiore - West Reverse", "Italy", 13, 2.59f, 4168.20f, 0.50f, 804.67f, 0.03f, 48.28f, -125.610f, 12.318f, 72.447f, 0.000f, 0.920f, 0.002f, -31.310f, 12.277f, 23.540f, 0.001f, 0.888f, 0.000f, 281.034f, 12.861f, -232.617f, -0.006f, 0.373f, 0.004f, 27, "48600316 | 13:30:00"),
        TrackMetadata("e6817f", "f8bd64", "Autodromo Nazionale Monza", "Autodromo Nazionale Monza", "Italy", 11, 3.60f, 5793.64f, 0.58f, 933.42f, 0.01f, 16.09f, -474.841f, 176.900f, 183.362f, 0.001f, 0.216f, 0.001f, -524.754f, 175.547f, 420.477f, 0.003f, -0.040f, 0.004f, -246.480f, 175.561f, 370.504f, 0.003f, 0.999f, 0.004f, 27, "54600266 | 15:10:00"),
        TrackMetadata("f9e0f3", "f8bd64", "Autodromo Nazionale Monza", "Autodromo Nazionale Monza No Chicane", "Italy", 9, 3.58f, 5761.45f, 0.77f, 1239.19f, 0.01f, 16.09f, -474.841f, 176.900f, 183.362f, 0.001f, 0.216f, 0.001f, -523.525f, 175.561f, 421.239f, 0.003f, -0.034f, 0.007f, -247.780f, 175.562f, 371.234f, 0.002f, 0.999f, 0.004f, -101, "36000266 | 10:00:00"),
        TrackMetadata("1d0c5e", "8d9953", "Autopolis", "Autopolis International Racing Course", "Japan", 18, 2.90f, 4667.10f, 0.56f, 901.23f, 0.03f, 48.28f, 133.756f, -13.315f, 106.734f, 0.008f, -0.991f, -0.015f, -91.304f, -12.025f, -9.941f, 0.003f, -0.877f, -0.003f, -469.380f, -18.289f, -105.368f, 0.023f, 0.018f, 0.003f, 27, "25200150 | 07:00:00"),
        TrackMetadata("2c2c67", "8d9953", "Autopolis", "Autopolis International Racing Course - Short Course", "Japan", 11, 1.88f, 3025.57f, 0.56f, 901.23f, 0.02f, 32.19f, 133.756f, -13.315f, 106.734f, 0.008f, -0.991f, -0.015f, -90.327f, -11.987f, -13.073f, 0.000f, -0.877f, -0.002f, -349.498f, -14.957f, -69.167f, 0.025f, 0.154f, 0.002f, 27, "25200250 | 07:00:00"),
        TrackMetadata("101516", "fe330b", "Autódromo de Interlagos", "Autódromo de Interlagos", "Brazil", 15, 2.68f, 4313.04f, 0.40f, 643.74f, 0.03f, 48.28f, -289.414f, 19.213f, 431.553f, 0.001f, -0.993f, -0.002f, -374.764f, 16.359f, 198.908f, -0.001f, -0.991f, 0.014f, -34.124f, -13.828f, -345.236f, 0.002f, -0.261f, 0.001f, -101, "22800200 | 06:20:00"),
        TrackMetadata("1fb373", "184eaa", "Broad Bean Raceway", "BB Raceway", "Japan", 5, 1.04f, 1673.72f, 0.24f, 386.24f, 0.00f, 0.00f, 145.242f, 0.049f, 170.809f, -0.001f, -0.707f, -0.001f, 0.102f, -0.001f, 199.441f, -0.012f, -0.707f, 0.014f, -323.771f, 1.936f, -4.055f, 0.200f, 0.965f, 0.033f, -101, "60600183 | 16:50:00"),
        TrackMetadata("092b5e", "184eaa", "Broad Bean Raceway", "BB Raceway Reverse", "Japan", 5, 1.04f, 1673.72f, 0.24f, 386.24f, 0.00f, 0.00f, -145.065f, 0.077f, 170.809f, -0.000f, 0.707f, 0.001f, -0.593f, 0.008f, 199.515f, -0.013f, 0.705f, -0.014f, 268.668f, 1.397f, 8.948f, 0.082f, -0.997f, 0.001f, -101, "60600216 | 16:50:00"),
        TrackMetadata("6bf104", "971481", "Blue Moon Bay Speedway", "Blue Moon Bay Speedway", "U.S.", 3, 1.99f, 3202.59f, 0.66f, 1062.17f, 0.00f, 0.00f, 105.444f, 0.076f, 332.962f, -0.000f, -0.707f, -0.002f, -10.839f, -0.074f, 365.170f, 0.002f, -0.704f, 0.001f, -604.665f, 0.150f, -52.383f, 0.018f, 0.964f, 0.007f, 27, "36000033 | 10:00:00"),
        TrackMetadata("890aef", "971481", "Blue Moon Bay Speedway", "Blue Moon Bay Speedway - Infield A", "U.S.", 10, 2.08f, 3347.44f, 0.55f, 885.14f, 0.00f, 0.00f, 105.448f, 0.076f, 332.962f, -0.000f, -0.707f, -0.002f, -10.091f, -0.065f, 367.034f, -0.002f, -0.725f, 0.004f, -569.078f, 0.050f, 30.565f, -0.003f, 0.667f, 0.001f, -101, "25200183 | 07:00:00"),
        TrackMetadata("940193", "971481", "Blue Moon Bay Speedway", "Blue Moon Bay Speedway - Infield A Reverse", "U.S.", 10, 2.08f, 3347.44f, 0.55f, 885.14f, 0.00f, 0.00f, -129.710f, 0.078f, 331.232f, -0.001f, 0.707f, 0.002f, -12.837f, -0.068f, 365.006f, -0.001f, 0.703f, -0.003f, 147.471f, 0.069f, 28.562f, -0.002f, -0.491f, 0.001f, -101, "66600266 | 18:30:00"),
        TrackMetadata("02e205", "971481", "Blue Moon Bay Speedway", "Blue Moon Bay Speedway - Infield B", "U.S.", 5, 1.78f, 2864.63f, 0.55f, 885.14f, 0.00f, 0.00f, 105.448f, 0.076f, 332.962f, -0.000f, -0.707f, -0.002f, 18.293f, -0.076f, 364.438f, 0.002f, -0.713f, 0.000f, -661.741f, 0.508f, 44.850f, 0.034f, 0.964f, 0.006f, -101, "28800233 | 08:00:00"),
        TrackMetadata("c42430", "971481", "Blue Moon Bay Speedway", "Blue Moon Bay Speedway - Infield B Reverse", "U.S.", 5, 1.78f, 2864.63f, 0.55f, 885.14f, 0.00f, 0.00f, -129.710f, 0.078f, 331.232f, -0.001f, 0.707f, 0.002f, -23.439f, -0.068f, 363.202f, 0.002f, 0.772f, 0.001f, 165.222f, 0.046f, -21.880f, -0.002f, -0.778f, -0.000f, -101, "45000283 | 12:30:00"),
        TrackMetadata("edfde6", "971481", "Blue Moon Bay Speedway", "Blue Moon Bay Speedway Reverse", "U.S.", 3, 1.99f, 3202.59f, 0.66f, 1062.17f, 0.00f, 0.00f, -129.710f, 0.078f, 331.232f, -0.001f, 0.707f, 0.002f, -36.851f, -0.057f, 362.344f, 0.002f, 0.710f, 0.001f, 493.027f, 3.279f, 149.254f, 0.115f, -0.858f, -0.062f, -101, "25200133 | 07:00:00"),
        TrackMetadata("3f4c16", "f3d2aa", "Brands Hatch", "Brands Hatch Grand Prix Circuit", "United Kingdom", 9, 2.45f, 3942.89f, 0.30f, 482.80f, 0.02f, 32.19f, -136.500f, -4.239f, -384.821f, -0.005f, -0.366f, 0.030f, -139.670f, -3.588f, -398.063f, 0.033f, -0.537f, -0.031f, -294.597f, 5.985f, -32.594f, -0.016f, 0.583f, 0.001f, 27, "28800150 | 08:00:00"),
        TrackMetadata("4ff578", "f3d2aa", "Brands Hatch", "Brands Hatch Indy Circuit", "United Kingdom", 5, 1.21f, 1947.31f, 0.25f, 402.34f, 0.02f, 32.19f, -136.500f, -4.239f, -384.821f, -0.005f, -0.366f, 0.030f, -140.940f, -3.287f, -401.060f, 0.033f, -0.530f, -0.030f, -222.883f, -6.785f, -277.271f, 0.021f, 0.881f, -0.001f, 27, "28800166 | 08:00:00"),
        TrackMetadata("e86599", "4b2a08", "Circuit Gilles-Villeneuve", "Circuit Gilles-Villeneuve", "Canada", 14, 2.71f, 4361.32f, 0.73f, 1174.82f, 0.00f, 0.00f, 260.628f, -2.572f, 571.667f, 0.007f, -0.995f, -0.003f, 251.279f, -2.374f, 618.834f, 0.008f, -0.993f, -0.000f, 148.162f, -2.411f, -59.145f, 0.008f, -0.995f, -0.002f, 27, "25200166 | 07:00:00"),
        TrackMetadata("aa8dc5", "083de2", "Circuit de Barcelona-Catalunya", "Circuit de Barcelona-Catalunya GP Layout", "Spain", 16, 2.89f, 4651.00f, 0.65f, 1046.07f, 0.02f, 32.19f, 118.356f, -6.692f, 52.176f, -0.007f, -0.993f, -0.007f, 236.787f, -6.641f, -95.268f, -0.011f, 0.961f, -0.002f, 168.889f, 8.197f, -476.170f, -0.032f, -0.904f, -0.024f, 59, "61200166 | 17:00:00"),
        TrackMetadata("a5d0f0", "083de2", "Circuit de Barcelona-Catalunya", "Circuit de Barcelona-Catalunya GP Layout No Chicane", "Spain", 14, 2.94f, 4731.47f, 0.65f, 1046.07f, 0.02f, 32.19f, 118.356f, -6.692f, 52.176f, -0.007f, -0.993f, -0.007f, 237.901f, -6.608f, -94.483f, -0.015f, 0.958f, -0.003f, 58.015f, 14.224f, -466.540f, -0.009f, -0.429f, -0.009f, 27, "61200116 | 17:00:00"),
        TrackMetadata("d84128", "083de2", "Circuit de Barcelona-Catalunya", "Circuit de Barcelona-Catalunya National Layout", "Spain", 11, 1.85f, 2977.29f, 0.54f, 869.05f, 0.02f, 32.19f, 118.356f, -6.692f, 52.176f, -0.007f, -0.993f, -0.007f, 238.301f, -6.601f, -94.589f, -0.014f, 0.962f, -0.003f, 169.032f, 8.127f, -472.616f, -0.031f, -0.930f, -0.024f, 27, "61200300 | 17:00:00"),
        TrackMetadata("3bee8b", "083de2", "Circuit de Barcelona-Catalunya", "Circuit de Barcelona-Catalunya Rallycross Layout", "Spain", 11, 0.70f, 1126.54f, 0.09f, 144.84f, 0.01f, 16.09f, 70.552f, 6.579f, -212.091f, -0.010f, -0.527f, 0.003f, 174.110f, 5.931f, -331.538f, -0.004f, 0.610f, -0.027f, 102.155f, 9.107f, -295.382f, 0.003f, -0.585f, -0.008f, 11, "61200100 | 17:00:00"),
        TrackMetadata("954433", "a768c9", "Circuit de Sainte-Croix", "Circuit de Sainte-Croix - A", "France", 19, 5.89f, 9479.04f, 0.57f, 917.33f, 0.03f, 48.28f, -712.449f, 16.201f, -514.082f, -0.001f, 0.426f, 0.002f, -676.990f, 16.164f, -607.059f, 0.002f, -0.317f, -0.000f, -731.337f, 11.463f, 9.938f, -0.001f, 0.428f, -0.000f, 27, "30000050 | 08:20:00"),
        TrackMetadata("9f7218", "a768c9", "Circuit de Sainte-Croix", "Circuit de Sainte-Croix - A Reverse", "France", 19, 5.89f, 9479.04f, 0.57f, 917.33f, 0.03f, 48.28f, -712.498f, 16.201f, -514.065f, -0.001f, 0.458f, 0.002f, -677.666f, 16.167f, -606.474f, 0.000f, 0.949f, 0.001f, -187.792f, 17.772f, -848.280f, -0.007f, 0.373f, 0.005f, 27, "30000166 | 08:20:00"),
        TrackMetadata("c81c02", "a768c9", "Circuit de Sainte-Croix", "Circuit de Sainte-Croix - B", "France", 14, 4.39f, 7065.02f, 0.57f, 917.33f, 0.03f, 48.28f, -712.449f, 16.201f, -514.082f, -0.001f, 0.426f, 0.002f, -677.436f, 16.168f, -608.218f, 0.002f, -0.328f, -0.000f, -755.525f, 11.798f, -12.830f, 0.004f, 0.446f, -0.003f, 27, "30000133 | 08:20:00"),
        TrackMetadata("893d93", "a768c9", "Circuit de Sainte-Croix", "Circuit de Sainte-Croix - B Reverse", "France", 14, 4.39f, 7065.02f, 0.57f, 917.33f, 0.03f, 48.28f, -712.498f, 16.201f, -514.065f, -0.001f, 0.458f, 0.002f, -678.076f, 16.168f, -606.999f, 0.001f, 0.952f, 0.001f, -186.096f, 17.795f, -847.626f, -0.007f, 0.371f, 0.005f, 27, "30000200 | 08:20:00"),
        TrackMetadata("041ba3", "a768c9", "Circuit de Sainte-Croix", "Circuit de Sainte-Croix - C", "France", 24, 6.73f, 10830.89f, 1.12f, 1802.47f, 0.03f, 48.28f, -712.449f, 16.201f, -514.082f, -0.001f, 0.426f, 0.002f, -675.937f, 16.162f, -606.892f, 0.003f, -0.318f, -0.002f, -1197.573f, 23.147f, -243.586f, -0.009f, -0.834f, -0.036f, 27, "30000200 | 08:20:00"),
        TrackMetadata("5c21c8", "a768c9", "Circuit de Sainte-Croix", "Circuit de Sainte-Croix - C Reverse", "France", 24, 6.73f, 10830.89f, 1.12f, 1802.47f, 0.03f, 48.28f, -712.498f, 16.201f, -514.065f, -0.001f, 0.458f, 0.002f, -677.332f, 16.162f, -605.838f, -0.001f, 0.948f, 0.000f, -232.829f, 28.733f, -1360.635f, -0.008f, 0.706f, 0.007f, 27, "30000083 | 08:20:00"),
        TrackMetadata("3c4be1", "000971", "Circuit de Spa-Francorchamps", "Circuit de Spa-Francorchamps", "Belgium", 21, 4.35f, 7000.65f, 0.47f, 756.39f, 0.07f, 112.65f, -425.098f, 119.057f, -832.828f, 0.002f, 0.537f, -0.013f, -310.409f, 115.685f, -590.871f, 0.014f, 0.273f, 0.009f, -275.015f, 103.979f, -273.391f, 0.016f, 0.066f, -0.027f, 27, "65700216 | 18:15:00"),
        TrackMetadata("14872f", "cea600", "Colorado Springs", "Colorado Springs - Lake", "U.S.", 15, 1.86f, 2993.38f, 0.11f, 177.03f, 0.01f, 16.09f, -153.867f, 21.036f, -420.058f, -0.012f, -0.998f, -0.007f, -252.349f, 20.042f, -529.685f, -0.000f, -0.878f, 0.008f, -551.361f, 15.604f, -228.337f, 0.012f, -0.120f, -0.004f, -117, "25800166 | 07:10:00"),
        TrackMetadata("46d3f1", "cea600", "Colorado Springs", "Colorado Springs - Lake Reverse", "U.S.", 15, 1.86f, 2993.38f, 0.11f, 177.03f, 0.01f, 16.09f, -322.298f, 18.872f, -598.754f, 0.002f, 0.561f, 0.001f, -247.586f, 20.100f, -529.483f, 0.011f, 0.494f, 0.015f, 47.070f, 25.587f, -267.529f, 0.015f, 0.805f, 0.037f, 11, "32400166 | 09:00:00"),
        TrackMetadata("c58e28", "d1f17e", "Daytona International Speedway", "Daytona Road Course", "U.S.", 12, 3.56f, 5729.26f, 0.36f, 579.36f, 0.01f, 16.09f, -433.822f, 0.546f, -101.387f, -0.008f, 0.951f, -0.001f, -394.388f, 0.850f, -284.110f, 0.110f, 0.942f, 0.032f, 270.268f, 1.135f, 159.682f, -0.011f, -0.302f, 0.025f, -101, "82800166 | 23:00:00"),
        TrackMetadata("d93f3a", "d1f17e", "Daytona International Speedway", "Daytona Tri-Oval", "U.S.", 4, 2.50f, 4023.36f, 0.57f, 917.33f, 0.01f, 16.09f, -433.822f, 0.546f, -101.387f, -0.008f, 0.951f, -0.001f, -396.039f, 1.501f, -285.612f, 0.146f, 0.940f, 0.045f, 546.525f, 1.969f, -232.574f, -0.029f, -0.242f, 0.121f, -101, "27900133 | 07:45:00", false),
        TrackMetadata("0457d4", "c81494", "Deep Forest Raceway", "Deep Forest Raceway", "Switzerland", 18, 2.64f, 4248.67f, 0.48f, 772.49f, 0.03f, 48.28f, -39.761f, 7.048f, -234.296f, -0.002f, 0.000f, 0.000f, -52.342f, 7.065f, -258.318f, 0.002f, 0.708f, 0.000f, 754.110f, 44.550f, 201.098f, -0.001f, -0.720f, 0.021f, -101, "23400050 | 06:30:00"),
        TrackMetadata("f3e708", "c81494", "Deep Forest Raceway", "Deep Forest Raceway Reverse", "Switzerland", 18, 2.64f, 4248.67f, 0.48f, 772.49f, 0.03f, 48.28f, 83.811f, 7.047f, -234.296f, -0.002f, 0.000f, 0.000f, -50.291f, 7.072f, -257.922f, 0.002f, -0.709f, 0.001f, -429.460f, 3.705f, -153.677f, -0.015f, 0.587f, -0.027f, -101, "70200133 | 19:30:00"),
        TrackMetadata("1a1157", "08df62", "Dragon Trail", "Dragon Trail - Gardens", "Croatia", 17, 2.70f, 4345.23f, 0.49f, 788.58f, 0.02f, 32.19f, -447.792f, 4.636f, -63.273f, -0.001f, -0.109f, -0.000f, -432.794f, 4.589f, -28.719f, 0.000f, -0.110f, 0.000f, -606.793f, -1.821f, 260.885f, 0.004f, 0.992f, -0.030f, 27, "34200000 | 09:30:00"),
        TrackMetadata("a93c4d", "08df62", "Dragon Trail", "Dragon Trail - Gardens Reverse", "Croatia", 17, 2.70f, 4345.23f, 0.49f, 788.58f, 0.02f, 32.19f, -455.066f, 4.595f, -23.592f, -0.001f, 0.994f, 0.001f, -462.247f, 4.571f, 105.571f, 0.001f, 0.993f, -0.002f, -878.475f, 18.954f, -84.782f, -0.006f, -0.064f, -0.014f, 27, "34200100 | 09:30:00"),
        TrackMetadata("36a3db", "08df62", "Dragon Trail", "Dragon Trail - Seaside", "Croatia", 18, 3.24f, 5214.27f, 0.41f, 659.83f, 0.02f, 32.19f, -280.717f, -1.401f, 217.753f, -0.002f, -0.126f, -0.001f, -312.377f, -1.430f, 241.025f, 0.002f, -0.119f, -0.001f, -324.054f, -8.786f, 694.788f, -0.001f, 0.881f, 0.004f, 27, "34200150 | 09:30:00"),
        TrackMetadata("1095b7", "08df62", "Dragon Trail", "Dragon Trail - Seaside Reverse", "Croatia", 18, 3.24f, 5214.27f, 0.41f, 659.83f, 0.02f, 32.19f, -320.653f, -0.805f, 364.775f, 0.002f, 0.992f, -0.002f, -346.658f, -0.673f, 375.188f, 0.000f, 0.993f, -0.005f, 64.794f, 15.259f, -561.539f, 0.019f, 0.912f, 0.015f, 27, "28800183 | 08:00:00"),
        TrackMetadata("8d429d", "678583", "Eiger Nordwand", "Eiger Nordwand", "Switzerland", 11, 1.51f, 2430.11f, 0.16f, 257.5f, 0.06f, 96.56f, -371.067f, 18.751f, 41.544f, 0.016f, 0.152f, 0.011f, 72.347f, 43.598f, -267.176f, -0.007f, 0.997f, 0.018f, -169.781f, 37.971f, -149.53f, -0.000f, -0.539f, 0.001f, 27, "64800100 | 18:00:00"),
        TrackMetadata("24f937", "678583", "Eiger Nordwand", "Eiger Nordwand Reverse", "Switzerland", 11, 1.51f, 2430.11f, 0.16f, 257.5f, 0.06f, 96.56f, -403.586f, 15.528f, 111.507f, 0.001f, 0.852f, 0.025f, 71.714f, 43.641f, -268.559f, 0.025f, -0.075f, 0.016f, -57.502f, 6.482f, 127.23f, 0.012f, 0.104f, 0.057f, -101, "79200000 | 22:00:00"),
        TrackMetadata("795ed4", "f2875b", "Fishermans Ranch", "Fishermans Ranch", "U.S.", 40, 4.28f, 6887.99f, 0.27f, 434.52f, 0.09f, 144.84f, -339.698f, 39.365f, 653.056f, -0.046f, -0.725f, 0.047f, -389.644f, 36.279f, 633.875f, -0.026f, -0.765f, 0.047f, -718.578f, 30.189f, 474.396f, 0.090f, 0.968f, 0.002f, -117, "72000100 | 20:00:00"),
        TrackMetadata("45e222", "f2875b", "Fishermans Ranch", "Fishermans Ranch Reverse", "U.S.", 40, 4.28f, 6887.99f, 0.27f, 434.52f, 0.09f, 144.84f, -520.533f, 36.926f, 630.863f, -0.036f, 0.541f, -0.031f, -390.715f, 36.601f, 636.635f, -0.056f, 0.688f, -0.052f, 134.423f, 48.049f, 647.229f, 0.035f, 0.724f, 0.013f, 11, "59100083 | 16:25:00"),
        TrackMetadata("d066e4", "664e17", "Fuji International Speedway", "Fuji International Speedway", "Japan", 16, 2.84f, 4570.54f, 0.92f, 1480.60f, 0.03f, 48.28f, 183.878f, 19.119f, -304.689f, -0.005f, -0.229f, 0.004f, -1.549f, 19.308f, -185.105f, 0.005f, -0.435f, -0.007f, -461.967f, 10.721f, 289.775f, 0.002f, 0.908f, 0.011f, 27, "23400050 | 06:30:00"),
        TrackMetadata("b1c9f8", "664e17", "Fuji International Speedway", "Fuji International Speedway (Short)", "Japan", 14, 2.81f, 4522.26f, 0.92f, 1480.60f, 0.03f, 48.28f, 183.878f, 19.119f, -304.689f, -0.005f, -0.229f, 0.004f, -0.339f, 19.282f, -184.265f, 0.007f, -0.424f, -0.010f, -479.528f, 10.127f, 305.811f, -0.015f, 0.922f, 0.012f, 27, "23400400 | 06:30:00"),
        TrackMetadata("b72701", "ee72eb", "Goodwood", "Goodwood Motor Circuit", "United Kingdom", 7, 2.37f, 3814.15f, 0.32f, 514.99f, 0.01f, 16.09f, 347.577f, -1.575f, 136.532f, 0.003f, -0.967f, -0.025f, 378.605f, -1.417f, 116.579f, 0.002f, -0.998f, -0.006f, 424.861f, 0.949f, -324.112f, 0.016f, 0.997f, 0.005f, 27, "71100066 | 19:45:00"),
        TrackMetadata("c2fd94", "df54ec", "Grand Valley - Highway 1", "Grand Valley - Highway 1", "U.S.", 18, 3.17f, 5101.62f, 0.62f, 997.79f, 0.06f, 96.56f, 96.684f, 112.888f, 752.391f, 0.000f, 0.998f, -0.021f, 100.085f, 123.035f, 959.328f, 0.006f, 0.997f, -0.029f, -459.706f, 64.650f, -111.438f, 0.011f, 0.070f, 0.001f, 27, "68400033 | 19:00:00"),
        TrackMetadata("19fb71", "df54ec", "Grand Valley - Highway 1", "Grand Valley - Highway 1 Reverse", "U.S.", 18, 3.17f, 5101.62f, 0.62f, 997.79f, 0.06f, 96.56f, 96.728f, 112.874f, 752.084f, -0.025f, -0.067f, -0.000f, 131.031f, 111.441f, 727.466f, -0.023f, -0.069f, -0.002f, -23.662f, 134.310f, 1261.605f, -0.026f, -0.965f, 0.059f, 27, "32400183 | 09:00:00"),
        TrackMetadata("a8725d", "df54ec", "Grand Valley - Highway 1", "Grand Valley - South", "U.S.", 10, 1.91f, 3073.85f, 0.62f, 997.79f, 0.05f, 80.47f, 96.684f, 112.888f, 752.391f, 0.000f, 0.998f, -0.021f, 99.385f, 123.068f, 959.720f, 0.006f, 0.997f, -0.028f, -140.500f, 69.493f, 352.261f, -0.006f, -0.068f, 0.008f, 27, "64800550 | 18:00:00"),
        TrackMetadata("b34920", "df54ec", "Grand Valley - Highway 1", "Grand Valley - South Reverse", "U.S.", 10, 1.91f, 3073.85f, 0.62f, 997.79f, 0.05f, 80.47f, 96.728f, 112.874f, 752.084f, -0.025f, -0.067f, -0.000f, 131.101f, 111.437f, 727.406f, -0.023f, -0.068f, -0.002f, -20.661f, 133.812f, 1258.169f, -0.023f, -0.973f, 0.059f, -101, "22800083 | 06:20:00"),
        TrackMetadata("65e108", "9a42fb", "High Speed Ring", "High Speed Ring", "Japan", 6, 2.70f, 4345.23f, 0.66f, 1062.17f, 0.01f, 16.09f, -25.160f, 0.078f, -357.896f, -0.001f, 0.574f, 0.002f, 73.455f, 0.063f, -382.192f, 0.002f, 0.713f, -0.001f, 542.648f, -3.007f, -120.005f, -0.011f, -0.652f, 0.019f, 27, "61200250 | 17:00:00"),
        TrackMetadata("ede05f", "9a42fb", "High Speed Ring", "High Speed Ring Reverse", "Japan", 6, 2.70f, 4345.23f, 0.66f, 1062.17f, 0.01f, 16.09f, 214.132f, 0.082f, -357.895f, -0.001f, -0.574f, -0.000f, 76.136f, 0.059f, -381.204f, 0.001f, -0.708f, -0.001f, -746.574f, -0.704f, 137.956f, -0.008f, 0.205f, -0.070f, 27, "25200200 | 07:00:00"),
        TrackMetadata("53f1ef", "16ccbf", "Kyoto Driving Park", "Kyoto Driving Park - Miyabi", "Japan", 7, 1.21f, 1947.31f, 0.28f, 450.62f, 0.01f, 16.09f, -176.288f, 89.764f, 673.997f, -0.002f, -0.514f, 0.003f, -166.272f, 89.761f, 657.783f, 0.002f, -0.866f, 0.003f, -614.219f, 89.751f, 558.653f, 0.001f, 0.282f, 0.001f, 27, "55800166 | 15:30:00"),
        TrackMetadata("6dfca5", "16ccbf", "Kyoto Driving Park", "Kyoto Driving Park - Yamagiwa", "Japan", 15, 3.05f, 4908.50f, 0.46f, 740.30f, 0.02f, 32.19f, 21.252f, 108.061f, -19.500f, -0.002f, -0.905f, -0.004f, 31.414f, 107.987f, 1.446f, -0.001f, -0.711f, -0.001f, -325.713f, 98.807f, 111.915f, 0.020f, 0.712f, -0.017f, 27, "27000083 | 07:30:00"),
        TrackMetadata("d83aeb", "16ccbf", "Kyoto Driving Park", "Kyoto Driving Park - Yamagiwa Reverse", "Japan", 15, 3.05f, 4908.50f, 0.46f, 740.30f, 0.02f, 32.19f, -171.895f, 108.026f, -21.810f, -0.000f, 0.900f, -0.000f, -142.954f, 108.054f, -1.983f, -0.002f, 0.700f, -0.001f, 244.213f, 98.913f, -228.166f, 0.019f, -0.701f, -0.003f, -101, "64800200 | 18:00:00"),
        TrackMetadata("6d5688", "16ccbf", "Kyoto Driving Park", "Kyoto Driving Park - Yamagiwa+Miyabi", "Japan", 19, 4.25f, 6839.71f, 0.46f, 740.30f, 0.02f, 32.19f, 21.252f, 108.061f, -19.500f, -0.002f, -0.905f, -0.004f, 31.006f, 107.989f, 2.001f, -0.001f, -0.711f, -0.001f, -426.612f, 103.799f, 107.645f, 0.008f, 0.658f, -0.021f, -101, "18900233 | 05:15:00"),
        TrackMetadata("341218", "16ccbf", "Kyoto Driving Park", "Kyoto Driving Park - Yamagiwa+Miyabi Reverse", "Japan", 19, 4.25f, 6839.71f, 0.46f, 740.30f, 0.02f, 32.19f, -171.895f, 108.026f, -21.810f, -0.000f, 0.900f, -0.000f, -143.662f, 108.053f, -2.504f, -0.000f, 0.706f, 0.000f, 221.258f, 98.167f, -227.034f, 0.007f, -0.683f, 0.013f, -101, "67200183 | 18:40:00"),
        TrackMetadata("40e254", "2b352d", "Lake Louise", "Lake Louise Long Track", "Canada", 11, 2.30f, 3701.49f, 0.48f, 772.49f, 0.05f, 80.47f, 155.630f, -9.004f, 76.839f, -0.000f, 0.974f, 0.017f, 152.769f, -10.466f, 172.309f, 0.002f, 0.963f, 0.005f, 266.120f, 20.735f, -435.349f, -0.058f, 0.878f, -0.033f, 27, "56400150 | 15:40:00"),
        TrackMetadata("154e68", "2b352d", "Lake Louise", "Lake Louise Long Track Reverse", "Canada", 11, 2.30f, 3701.49f, 0.48f, 772.49f, 0.05f, 80.47f, 155.252f, -9.033f, 77.643f, 0.016f, -0.208f, 0.001f, 152.675f, -10.392f, 170.309f, 0.014f, -0.172f, 0.002f, -197.326f, -32.674f, 375.146f, 0.012f, 0.999f, 0.019f, 27, "66000216 | 18:20:00"),
        TrackMetadata("26e1df", "2b352d", "Lake Louise", "Lake Louise Short Track", "Canada", 7, 1.60f, 2574.95f, 0.64f, 1029.98f, 0.04f, 64.37f, 155.630f, -9.004f, 76.839f, -0.000f, 0.974f, 0.017f, 148.197f, -10.434f, 170.281f, -0.002f, 0.990f, 0.007f, 119.075f, 13.763f, -258.907f, 0.019f, -0.285f, -0.002f, -109, "21600166 | 06:00:00"),
        TrackMetadata("96dc0c", "2b352d", "Lake Louise", "Lake Louise Short Track Reverse", "Canada", 7, 1.60f, 2574.95f, 0.64f, 1029.98f, 0.04f, 64.37f, 155.252f, -9.033f, 77.643f, 0.016f, -0.208f, 0.001f, 152.142f, -10.437f, 171.224f, 0.017f, -0.222f, 0.004f, -197.351f, -32.637f, 374.377f, 0.013f, 0.998f, 0.018f, -101, "76800200 | 21:20:00"),
        TrackMetadata("97aa3b", "2b352d", "Lake Louise", "Lake Louise Tri-Oval", "Canada", 3, 1.91f, 3073.85f, 0.74f, 1190.91f, 0.05f, 80.47f, 155.630f, -9.004f, 76.839f, -0.000f, 0.974f, 0.017f, 151.000f, -10.445f, 171.559f, -0.003f, 0.987f, 0.005f, 192.951f, 36.482f, -580.340f, 0.018f, -0.485f, -0.003f, 19, "56400166 | 15:40:00"),
        TrackMetadata("44b0a2", "2b352d", "Lake Louise", "Lake Louise Tri-Oval Reverse", "Canada", 3, 1.91f, 3073.85f, 0.74f, 1190.91f, 0.05f, 80.47f, 155.252f, -9.033f, 77.643f, 0.016f, -0.208f, 0.001f, 152.081f, -10.434f, 170.985f, 0.016f, -0.208f, 0.006f, -198.649f, -30.570f, 327.697f, 0.008f, 1.000f, 0.016f, 27, "66000100 | 18:20:00"),
        TrackMetadata("da093f", "051834", "Michelin Raceway Road Atlanta", "Michelin Raceway Road Atlanta ", "U.S.", 12, 2.54f, 4087.73f, 0.79f, 1271.38f, 0.02f, 32.19f, 294.771f, -12.437f, -564.799f, -0.011f, -0.877f, -0.002f, 32.909f, -7.669f, -767.840f, -0.014f, -0.872f, -0.008f, -328.286f, 6.907f, -399.091f, -0.023f, -0.138f, -0.011f, 27, "57600000 | 16:00:00"),
        TrackMetadata("ec1eb6", "28b64f", "Mount Panorama Circuit", "Mount Panorama Motor Racing Circuit", "Australia", 23, 3.86f, 6212.07f, 1.19f, 1915.12f, 0.11f, 177.03f, 198.179f, -71.534f, -1056.912f, 0.006f, 0.644f, -0.005f, 357.631f, -74.925f, -1051.098f, -0.013f, 0.638f, -0.019f, 562.322f, -64.684f, -587.085f, -0.019f, -0.016f, -0.010f, -101, "25200100 | 07:00:00"),
        TrackMetadata("6e659a", "512b99", "Northern Isle Speedway", "Northern Isle Speedway", "U.S.", 4, 0.56f, 901.23f, 0.08f, 128.75f, 0.00f, 0.00f, 101.977f, 0.263f, 63.656f, -0.000f, -0.647f, -0.001f, 0.062f, 0.473f, 94.371f, -0.024f, -0.705f, 0.024f, -97.716f, 2.892f, -94.365f, 0.112f, 0.750f, 0.089f, 27, "51600232 | 14:20:00"),
        TrackMetadata("fd4818", "246f6d", "Nürburgring", "Nürburgring 24h", "Germany", 89, 15.77f, 25379.35f, 1.33f, 2140.43f, 0.19f, 305.78f, -1297.142f, 141.527f, 2071.743f, 0.003f, 0.991f, 0.011f, -1077.511f, 143.994f, 1879.580f, -0.008f, 0.927f, 0.001f, -500.956f, 117.288f, 1346.586f, 0.017f, 0.968f, -0.040f, 27, "66600149 | 18:30:00"),
        TrackMetadata("31acde", "246f6d", "Nürburgring", "Nürburgring Endurance", "Germany", 85, 14.83f, 23866.57f, 1.33f, 2140.43f, 0.19f, 305.78f, -1297.142f, 141.527f, 2071.743f, 0.003f, 0.991f, 0.011f, -1077.424f, 144.002f, 1880.377f, -0.010f, 0.928f, 0.001f, -602.912f, 128.112f, 1477.123f, 0.003f, 0.926f, -0.030f, 27, "66600066 | 18:30:00"),
        TrackMetadata("592211", "246f6d", "Nürburgring", "Nürburgring Endurance II", "Germany", 85, 14.83f, 23866.57f, 1.33f, 2140.43f, 0.19f, 305.78f, -1102.561f, 143.705f, 1900.479f, -0.001f, -0.329f, 0.014f, 359.710f, 89.280f, 637.863f, -0.023f, -0.484f, -0.014f, -1040.733f, 144.200f, 1834.104f, -0.004f, -0.375f, 0.015f, 27, "48600233 | 13:30:00"),
        TrackMetadata("2066d9", "246f6d", "Nürburgring", "Nürburgring GP", "Germany", 17, 3.20f, 5149.90f, 0.39f, 627.64f, 0.04f, 64.37f, -1297.142f, 141.527f, 2071.743f, 0.003f, 0.991f, 0.011f, -1077.595f, 143.997f, 1879.844f, -0.013f, 0.928f, -0.000f, -1257.184f, 127.074f, 1773.300f, 0.015f, -0.612f, 0.037f, 27, "48600150 | 13:30:00"),
        TrackMetadata("12ceac", "246f6d", "Nürburgring", "Nürburgring Nordschleife", "Germany", 73, 12.94f, 20824.91f, 1.33f, 2140.43f, 0.19f, 305.78f, -928.719f, 150.561f, 1545.499f, 0.018f, 0.660f, 0.006f, -959.041f, 151.824f, 1533.195f, 0.018f, 0.342f, -0.018f, -629.958f, 130.288f, 1507.704f, 0.030f, 0.951f, -0.015f, -101, "26100083 | 07:15:00"),
        TrackMetadata("8dd16b", "246f6d", "Nürburgring", "Nürburgring Nordschleife Tourist", "Germany", 73, 12.94f, 20824.91f, 1.33f, 2140.43f, 0.19f, 305.78f, 46.505f, 105.630f, 832.499f, 0.006f, 0.815f, -0.021f, -186.211f, 112.113f, 980.283f, 0.018f, 0.888f, 0.012f, 22.801f, 106.615f, 844.722f, 0.005f, 0.872f, -0.019f, 27, "70200150 | 19:30:00"),
        TrackMetadata("9ec2c6", "246f6d", "Nürburgring", "Nürburgring Sprint", "Germany", 12, 2.26f, 3637.12f, 0.39f, 627.64f, 0.02f, 32.19f, -1297.142f, 141.527f, 2071.743f, 0.003f, 0.991f, 0.011f, -1076.398f, 144.023f, 1880.408f, -0.009f, 0.927f, 0.001f, -1301.401f, 123.953f, 1785.041f, 0.013f, -0.612f, 0.033f, -101, "26100233 | 07:15:00"),
        TrackMetadata("f3f7f9", "f99788", "Red Bull Ring", "Red Bull Ring", "Austria", 10, 2.68f, 4313.04f, 0.58f, 933.42f, 0.04f, 64.37f, 330.463f, -27.918f, 313.291f, 0.015f, 0.793f, 0.006f, 564.653f, -27.798f, 274.429f, -0.012f, 0.794f, -0.009f, 664.650f, -4.684f, -54.657f, 0.008f, -0.694f, -0.017f, 27, "59400066 | 16:30:00"),
        TrackMetadata("c7e77c", "f99788", "Red Bull Ring", "Red Bull Ring Short Track", "Austria", 6, 1.45f, 2333.55f, 0.58f, 933.42f, 0.02f, 32.19f, 330.463f, -27.918f, 313.291f, 0.015f, 0.793f, 0.006f, 564.258f, -27.861f, 271.508f, -0.008f, 0.792f, -0.005f, 654.090f, -4.552f, -54.736f, 0.006f, -0.696f, -0.016f, 27, "59400133 | 16:30:00"),
        TrackMetadata("e9eec1", "748156", "Sardegna - Road Track", "Sardegna - Road Track - A", "Italy", 15, 3.18f, 5117.71f, 0.57f, 917.33f, 0.02f, 32.19f, -424.821f, 8.614f, 270.203f, -0.000f, -1.000f, -0.001f, -393.158f, 8.656f, 208.666f, 0.000f, 0.997f, -0.003f, -469.461f, 20.138f, -707.260f, -0.005f, 0.793f, 0.006f, -101, "30300183 | 08:25:00"),
        TrackMetadata("630793", "748156", "Sardegna - Road Track", "Sardegna - Road Track - A Reverse", "Italy", 15, 3.18f, 5117.71f, 0.57f, 917.33f, 0.02f, 32.19f, -400.032f, 8.643f, 90.871f, -0.001f, -0.156f, 0.001f, -393.429f, 8.659f, 207.034f, -0.000f, -0.067f, 0.001f, -246.467f, 25.004f, 782.090f, 0.014f, 0.656f, -0.002f, -101, "73200183 | 20:20:00"),
        TrackMetadata("394c28", "748156", "Sardegna - Road Track", "Sardegna - Road Track - B", "Italy", 13, 2.42f, 3894.61f, 0.57f, 917.33f, 0.04f, 64.37f, -424.821f, 8.614f, 270.203f, -0.000f, -1.000f, -0.001f, -393.704f, 8.657f, 208.325f, -0.002f, 0.997f, -0.003f, 28.399f, 11.579f, -458.887f, 0.018f, 0.383f, 0.017f, 27, "64800482 | 18:00:00"),
        TrackMetadata("62b62e", "748156", "Sardegna - Road Track", "Sardegna - Road Track - B Reverse", "Italy", 13, 2.42f, 3894.61f, 0.57f, 917.33f, 0.04f, 64.37f, -400.032f, 8.643f, 90.871f, -0.001f, -0.156f, 0.001f, -391.982f, 8.660f, 206.777f, -0.000f, -0.059f, 0.001f, -308.402f, 27.053f, 784.899f, 0.007f, 0.795f, -0.024f, -101, "30300033 | 08:25:00"),
        TrackMetadata("3a0fe1", "748156", "Sardegna - Road Track", "Sardegna - Road Track - C", "Italy", 10, 1.65f, 2655.42f, 0.57f, 917.33f, 0.03f, 48.28f, -424.821f, 8.614f, 270.203f, -0.000f, -1.000f, -0.001f, -395.088f, 8.657f, 207.408f, -0.001f, 0.998f, -0.003f, -252.816f, -2.742f, -75.928f, 0.049f, 0.078f, 0.002f, -101, "75000083 | 20:50:00"),
        TrackMetadata("c4a6df", "748156", "Sardegna - Road Track", "Sardegna - Road Track - C Reverse", "Italy", 10, 1.65f, 2655.42f, 0.57f, 917.33f, 0.03f, 48.28f, -400.032f, 8.643f, 90.871f, -0.001f, -0.156f, 0.001f, -395.227f, 8.651f, 205.737f, 0.000f, -0.069f, 0.001f, -340.351f, 28.699f, 796.302f, -0.008f, 0.831f, -0.034f, -101, "58200150 | 16:10:00"),
        TrackMetadata("89bb71", "71bfba", "Sardegna - Windmills", "Sardegna - Windmills", "Italy", 14, 2.06f, 3315.25f, 0.19f, 305.78f, 0.05f, 80.47f, 18.914f, 40.084f, 70.375f, -0.013f, -0.084f, -0.001f, 21.760f, 42.261f, 168.711f, -0.023f, -0.029f, -0.007f, -133.319f, 74.932f, 648.835f, -0.032f, -0.985f, 0.079f, 11, "32400166 | 09:00:00"),
        TrackMetadata("98a1b3", "71bfba", "Sardegna - Windmills", "Sardegna - Windmills Reverse", "Italy", 14, 2.06f, 3315.25f, 0.19f, 305.78f, 0.05f, 80.47f, -2.033f, 48.928f, 248.902f, 0.003f, 0.998f, -0.047f, 21.159f, 42.222f, 167.640f, 0.013f, 0.997f, -0.027f, 51.673f, 28.951f, -352.843f, -0.066f, -0.974f, 0.086f, -117, "76200216 | 21:10:00"),
        TrackMetadata("d60ebc", "000971", "Circuit de Spa-Francorchamps", "Spa 24h layout", "Belgium", 21, 4.35f, 7000.65f, 0.47f, 756.39f, 0.07f, 112.65f, -75.922f, 94.845f, -598.512f, -0.008f, -0.791f, -0.021f, -309.957f, 115.710f, -591.688f, 0.013f, 0.269f, 0.007f, -274.849f, 103.929f, -272.145f, 0.016f, 0.065f, -0.027f, -101, "80100166 | 22:15:00"),
        TrackMetadata("ef3232", "de15df", "Special Stage Route X", "Special Stage Route X", "U.S.", 2, 18.82f, 30287.85f, 7.46f, 12005.71f, 0.04f, 64.37f, -2699.166f, 0.065f, -4102.455f, -0.001f, -0.793f, -0.001f, -2816.113f, 0.046f, -4254.085f, 0.001f, -0.924f, 0.002f, -4766.756f, 1.670f, -5114.824f, 0.087f, -0.484f, -0.157f, -101, "29700150 | 08:15:00"),
        TrackMetadata("6e378b", "fd167d", "Suzuka Circuit", "Suzuka Circuit", "Japan", 18, 3.61f, 5809.73f, 0.75f, 1207.01f, 0.03f, 48.28f, 736.760f, -10.405f, 112.460f, -0.005f, -0.941f, -0.015f, 540.082f, -1.352f, -146.927f, 0.000f, -0.934f, -0.012f, 99.177f, 13.376f, -167.185f, 0.005f, -0.378f, 0.008f, 27, "57600100 | 16:00:00"),
        TrackMetadata("4414cb", "fd167d", "Suzuka Circuit", "Suzuka Circuit East Course", "Japan", 9, 1.39f, 2236.99f, 0.50f, 804.67f, 0.02f, 32.19f, 736.760f, -10.405f, 112.460f, -0.005f, -0.941f, -0.015f, 544.444f, -1.311f, -150.341f, -0.007f, -0.936f, -0.012f, 372.246f, 6.951f, -123.482f, 0.043f, 0.476f, 0.002f, -101, "21600083 | 06:00:00"),
        TrackMetadata("5aeb53", "e9dd33", "Tokyo Expressway", "Tokyo Expressway - Central Clockwise", "Japan", 13, 2.74f, 4409.60f, 0.37f, 595.46f, 0.01f, 16.09f, 38.395f, 0.464f, 840.805f, 0.014f, 0.662f, -0.010f, -45.044f, 8.058f, 823.078f, -0.000f, 0.661f, -0.001f, 243.106f, 8.078f, 719.410f, 0.002f, 1.000f, 0.003f, -101, "63000165 | 17:30:00"),
        TrackMetadata("dcdc93", "e9dd33", "Tokyo Expressway", "Tokyo Expressway - Central Counterclockwise", "Japan", 14, 2.72f, 4377.42f, 0.37f, 595.46f, 0.01f, 16.09f, 92.191f, 0.006f, 821.560f, -0.001f, -0.731f, -0.001f, -52.819f, 8.041f, 813.327f, 0.001f, -0.746f, 0.002f, -444.527f, 16.105f, 737.906f, -0.006f, -0.753f, 0.000f, 27, "28800167 | 08:00:00"),
        TrackMetadata("779efe", "e9dd33", "Tokyo Expressway", "Tokyo Expressway - East Clockwise", "Japan", 13, 4.54f, 7306.42f, 1.24f, 1995.59f, 0.02f, 32.19f, -121.071f, -19.996f, -128.287f, -0.002f, -0.682f, -0.001f, -98.754f, -19.982f, -116.994f, -0.002f, -0.686f, 0.004f, -891.913f, 1.223f, -83.209f, -0.016f, 0.709f, 0.015f, 27, "28800134 | 08:00:00"),
        TrackMetadata("fd9a21", "e9dd33", "Tokyo Expressway", "Tokyo Expressway - East Counterclockwise", "Japan", 13, 4.47f, 7193.77f, 1.24f, 1995.59f, 0.02f, 32.19f, -178.621f, -19.928f, -85.517f, -0.002f, 0.726f, 0.001f, 0.318f, -19.979f, -110.757f, 0.001f, 0.732f, 0.000f, 1679.578f, 4.582f, -151.657f, 0.030f, -0.664f, 0.028f, -101, "63600331 | 17:40:00"),
        TrackMetadata("afcb24", "e9dd33", "Tokyo Expressway", "Tokyo Expressway - South Clockwise", "Japan", 17, 3.23f, 5198.18f, 0.56f, 901.23f, 0.02f, 32.19f, 995.606f, -7.946f, -905.505f, -0.001f, 0.766f, 0.001f, -302.086f, 0.027f, 24.403f, 0.001f, -0.238f, 0.002f, -354.041f, 0.067f, 600.976f, -0.002f, 0.506f, -0.000f, -101, "63600133 | 17:40:00"),
        TrackMetadata("80ef82", "e9dd33", "Tokyo Expressway", "Tokyo Expressway - South Counterclockwise", "Japan", 16, 4.08f, 6566.12f, 0.56f, 901.23f, 0.02f, 32.19f, -178.621f, -19.928f, -85.517f, -0.002f, 0.726f, 0.001f, -289.599f, 0.020f, 19.707f, 0.003f, 0.970f, -0.001f, 172.518f, -1.432f, -352.706f, 0.012f, 0.494f, -0.007f, 27, "53100165 | 14:45:00"),
        TrackMetadata("802508", "e60841", "Trial Mountain Circuit", "Trial Mountain Circuit", "U.S.", 15, 3.38f, 5439.58f, 0.83f, 1335.76f, 0.04f, 64.37f, 195.952f, -15.896f, 293.376f, -0.001f, -0.853f, -0.001f, 145.479f, -15.952f, 309.488f, -0.001f, -0.733f, 0.002f, -513.618f, -14.373f, 314.853f, -0.010f, -0.881f, -0.020f, 27, "66600166 | 18:30:00"),
        TrackMetadata("26514b", "e60841", "Trial Mountain Circuit", "Trial Mountain Circuit Reverse", "U.S.", 15, 3.38f, 5439.58f, 0.83f, 1335.76f, 0.04f, 64.37f, 154.753f, -15.920f, 290.269f, -0.001f, 0.827f, 0.002f, 143.331f, -15.954f, 305.617f, -0.000f, 0.678f, -0.001f, 839.674f, 29.101f, -112.550f, -0.016f, -0.469f, -0.054f, -101, "72300183 | 20:05:00"),
        TrackMetadata("f18da2", "c5de8a", "Tsukuba Circuit", "Tsukuba Circuit", "Japan", 8, 1.27f, 2043.87f, 0.28f, 450.62f, 0.00f, 0.00f, -39.381f, 11.054f, -158.334f, 0.007f, -0.707f, 0.007f, -151.618f, 10.371f, -176.574f, 0.007f, -0.703f, -0.003f, -236.079f, 10.619f, 29.002f, -0.002f, 0.539f, -0.005f, 27, "25200033 | 07:00:00"),
        TrackMetadata("60d74b", "e6ef89", "Watkins Glen International", "Watkins Glen Long Course", "U.S.", 11, 3.37f, 5423.49f, 0.35f, 563.27f, 0.03f, 48.28f, -305.776f, 1.340f, -719.492f, -0.022f, 0.164f, 0.004f, -343.469f, 5.915f, -531.679f, -0.006f, -0.044f, 0.003f, -172.043f, 11.501f, -97.348f, 0.002f, 0.722f, 0.004f, 27, "31500183 | 08:45:00"),
        TrackMetadata("59f32b", "e6ef89", "Watkins Glen International", "Watkins Glen Short Course", "U.S.", 7, 2.45f, 3942.89f, 0.39f, 627.64f, 0.01f, 16.09f, -305.776f, 1.340f, -719.492f, -0.022f, 0.164f, 0.004f, -343.887f, 6.084f, -517.975f, -0.005f, -0.028f, 0.004f, -173.208f, 11.493f, -96.398f, 0.002f, 0.733f, 0.005f, -101, "71100233 | 19:45:00"),
        TrackMetadata("6cdd45", "c75e61", "WeatherTech Raceway Laguna Seca", "WeatherTech Raceway Laguna Seca", "U.S.", 11, 2.24f, 3604.93f, 0.28f, 450.62f, 0.03f, 48.28f, -256.149f, -21.891f, -241.605f, 0.012f, 0.903f, -0.014f, -278.142f, -21.172f, -243.530f, 0.001f, 0.956f, -0.022f, 3.966f, -19.693f, -318.049f, -0.013f, 0.220f, -0.014f, 27, "54000116 | 15:00:00"),
        TrackMetadata("381321", "fb6d1f", "Willow Springs International Raceway", "Willow Springs International Raceway: Big Willow", "U.S.", 10, 2.46f, 3958.99f, 0.47f, 756.39f, 0.03f, 48.28f, 29.748f, -36.222f, 378.724f, 0.008f, 0.469f, -0.003f, 82.499f, -36.718f, 378.028f, 0.008f, 0.472f, -0.001f, 720.082f, -33.900f, 471.658f, -0.033f, 0.999f, 0.007f, -101, "21600300 | 06:00:00"),
        TrackMetadata("38d7ae", "fb6d1f", "Willow Springs International Raceway", "Willow Springs International Raceway: Horse Thief Mile", "U.S.", 11, 1.01f, 1625.44f, 0.13f, 209.21f, 0.03f, 48.28f, 206.147f, -0.983f, -347.558f, 0.042f, 0.483f, -0.030f, 138.695f, -0.246f, -345.770f, -0.012f, 0.995f, 0.015f, 72.759f, 10.076f, -480.412f, 0.037f, 0.420f, -0.013f, 27, "62400316 | 17:20:00"),
        TrackMetadata("bcfdfc", "fb6d1f", "Willow Springs International Raceway", "Willow Springs International Raceway: Horse Thief Mile Reverse", "U.S.", 11, 1.01f, 1625.44f, 0.13f, 209.21f, 0.03f, 48.28f, 206.147f, -0.983f, -347.558f, 0.042f, 0.483f, -0.030f, 138.274f, -0.263f, -346.317f, 0.012f, -0.090f, 0.022f, -98.893f, 12.839f, -278.990f, -0.040f, -0.967f, -0.051f, -101, "21600166 | 06:00:00"),
        TrackMetadata("1d6a80", "fb6d1f", "Willow Springs International Raceway", "Willow Springs International Raceway: Streets of Willow Springs", "U.S.", 14, 1.66f, 2671.51f, 0.25f, 402.34f, 0.01f, 16.09f, 558.661f, -29.149f, 55.562f, 0.010f, 0.438f, 0.012f, 536.456f, -28.521f, 16.746f, 0.010f, 0.589f, 0.003f, 598.529f, -26.841f, -79.894f, -0.003f, -0.846f, -0.012f, 27, "62400150 | 17:20:00"),
        TrackMetadata("9caea1", "fb6d1f", "Willow Springs International Raceway", "Willow Springs International Raceway: Streets of Willow Springs Reverse", "U.S.", 14, 1.66f, 2671.51f, 0.25f, 402.34f, 0.01f, 16.09f, 770.790f, -29.513f, 143.925f, 0.012f, 0.574f, 0.012f, 536.752f, -28.543f, 17.604f, 0.005f, -0.809f, -0.007f, 228.055f, -14.185f, -133.887f, -0.011f, -0.964f, -0.039f, 27, "62400100 | 17:20:00"),
        TrackMetadata("d3bd76", "27adb9", "Yas Marina Circuit", "Yas Marina Circuit", "UAE", 16, 3.28f, 5278.65f, 0.77f, 1239.19f, 0.01f, 16.09f, 168.919f, -4.557f, 96.766f, -0.006f, -0.655f, 0.005f, -132.994f, -5.036f, 115.374f, -0.005f, -0.671f, 0.007f, -52.733f, -4.798f, 336.939f, -0.010f, 0.800f, -0.008f, 27, "55800150 | 15:30:00"),
        TrackMetadata("00053c", "00002a", "SUGO International Racing Course", "SUGO International Racing Course", "Japan", 13, 2.23f, 3586.00f, 0.44f, 704.00f, 0.04f, 70.00f, 254.634f, 18.195f, -171.996f, 0.011f, -0.749f, -0.004f, 95.371f, 16.746f, -214.354f, 0.005f, -0.750f, -0.003f, -147.664f, -17.348f, -32.551f, 0.000f, 0.359f, 0.030f, 17, "54605033 | 15:10:05")
    )

    /**
     * Returns the track whose length is closest to the recorded lap length, if it lies within the tolerance.
     */
    fun findByLapDistance(recordedLapLengthMeters: Float, tolerancePercent: Float = 3.5f): TrackMetadata? {
        // Recorded lengths of 200 or less, including zero and negative values, return null before
        // any layout is compared.
        if (recordedLapLengthMeters <= 200f) return null
        // Holds the closest layout found so far. It stays null if no layout falls within the
        // tolerance.
        var bestMatch: TrackMetadata? = null
        // Starts at the largest float so the first layout inside the tolerance always replaces it.
        var minDiffPct = Float.MAX_VALUE

        // Reading allTracks runs the capture-file check, so the loop sees the current overrides.
        for (track in allTracks) {
            // Layouts without a positive length are skipped, which also keeps the percentage below
            // from dividing by zero.
            if (track.lengthMeters > 0f) {
                val diffMeters = abs(track.lengthMeters - recordedLapLengthMeters)
                // The gap is taken relative to the table length, not the recorded one. Example:
                // for a table length of 5000 and a recorded 5150, the gap is 150, or 3.0 %, which
                // is accepted at the default 3.5. A recorded 5200 gives 4.0 % and is rejected.
                val diffPct = (diffMeters / track.lengthMeters) * 100f
                // The strict less-than means a later layout with exactly the same percentage does
                // not displace an earlier one, so table order decides ties.
                if (diffPct <= tolerancePercent && diffPct < minDiffPct) {
                    minDiffPct = diffPct
                    bestMatch = track
                }
            }
        }
        // Null when no layout with a positive length came within tolerancePercent.
        return bestMatch
    }

    /**
     * Layouts that are always treated as the primary layout of their venue.
     */
    val DEFAULT_PRIMARY_TRACK_IDS: Set<String> = setOf(
        "00053c", // SUGO International Racing Course
        "6e378b", // Suzuka Circuit
        "e6817f", // Autodromo Nazionale Monza
        "c272b2", // 24 Heures du Mans race track
        "aa8dc5", // Circuit de Barcelona-Catalunya GP Layout
        "3f4c16", // Brands Hatch Grand Prix Circuit
        "f3f7f9", // Red Bull Ring
        "60d74b", // Watkins Glen Long Course
        "d066e4", // Fuji International Speedway
        "1d0c5e", // Autopolis International Racing Course
        "3c4be1", // Circuit de Spa-Francorchamps
        "c58e28", // Daytona Road Course
        "381321", // Willow Springs International Raceway: Big Willow
        "5ba087", // Autodrome Lago Maggiore - Full Course
        "e9eec1", // Sardegna - Road Track - A
        "36a3db", // Dragon Trail - Seaside
        "81f860", // Alsace - Village
        "c2fd94", // Grand Valley - Highway 1
        "6dfca5", // Kyoto Driving Park - Yamagiwa
        "40e254", // Lake Louise Long Track
        "0457d4", // Deep Forest Raceway
        "65e108", // High Speed Ring
        "802508", // Trial Mountain Circuit
        "fd4818", // Nürburgring 24h
        "2066d9", // Nürburgring GP
        "12ceac", // Nürburgring Nordschleife
        "8d429d", // Eiger Nordwand
        "14872f", // Colorado Springs - Lake
        "795ed4", // Fishermans Ranch
        "1fb373", // BB Raceway
        "954433", // Circuit de Sainte-Croix - A
        "89bb71", // Sardegna - Windmills
        "6bf104", // Blue Moon Bay Speedway
        "5aeb53", // Tokyo Expressway - Central Clockwise
        "779efe", // Tokyo Expressway - East Clockwise
        "afcb24", // Tokyo Expressway - South Clockwise
        "101516"  // Autódromo de Interlagos
    )

    /**
     * Matched as lowercase substrings of nameLong, so any layout name that contains one of these
     * words anywhere counts as a variant. Example: "Fuji International Speedway (Short)" contains
     * "short", so it is not primary unless its id is listed in DEFAULT_PRIMARY_TRACK_IDS. "oval"
     * on its own already covers both tri-oval spellings.
     */
    private val SECONDARY_VARIANT_KEYWORDS: List<String> = listOf(
        "reverse",
        "short",
        "east course",
        "no chicane",
        "indy",
        "national layout",
        "test course",
        "center",
        "infield",
        "miyabi",
        "horse thief",
        "south",
        "rallycross",
        "west end",
        "east end",
        "tri-oval",
        "tri oval",
        "oval"
    )

    /**
     * The checks run in a fixed order, and the first one that applies decides: the two Daytona
     * ids, then membership in DEFAULT_PRIMARY_TRACK_IDS, then the layout's own isPrimaryLayout
     * flag, and last the keyword scan. The result feeds two sort keys in findDetailedCandidates,
     * so changing it reorders candidate lists.
     */
    fun isPrimaryLayout(track: TrackMetadata): Boolean {
        // Daytona: the Road Course is always primary, the Tri-Oval never
        if (track.id == DAYTONA_ROAD_COURSE_ID) return true
        // This runs before the set lookup, so the Tri-Oval stays secondary even if its id were
        // added to DEFAULT_PRIMARY_TRACK_IDS.
        if (track.id == DAYTONA_TRI_OVAL_ID) return false
        
        // A listed id wins over both the flag and the name. Example: "Tokyo Expressway - South
        // Clockwise" contains the keyword "south" but is in the set, so it is primary.
        if (DEFAULT_PRIMARY_TRACK_IDS.contains(track.id)) return true
        // A layout whose own flag is false is secondary whatever its name says, so the keyword
        // scan can only demote layouts, never promote them.
        if (!track.isPrimaryLayout) return false
        // Lowercased once so the lowercase keywords match regardless of how the name is
        // capitalised.
        val lowerName = track.nameLong.lowercase()
        // True only when no keyword appears. Example: "Suzuka Circuit East Course" contains "east
        // course" and returns false, provided its id is not in the set and its flag is true.
        return SECONDARY_VARIANT_KEYWORDS.none { lowerName.contains(it) }
    }

    /**
     * The pitstop-named position is compared with each layout's start, pitstop and time trial line
     * alike. For each line the score is |dx| + |dz| + 6·|dy| + 100·yaw difference, and the
     * confidence is (150 − score) / 150 · 100, clamped to 0..100. Layouts whose best confidence is
     * below minConfidence are dropped. The rest are sorted so that confirmed and primary layouts
     * come before nearer ones.
     */
    fun findDetailedCandidates(
        pitstopX: Float,
        pitstopY: Float? = null,
        pitstopZ: Float,
        pitstopYaw: Float? = null,
        recordedLengthMeters: Float? = null,
        minConfidence: Float = 50.0f
    ): List<TrackMatchCandidate> {
        // A position of exactly (0, 0) on X and Z is treated as no data and gives no candidates.
        // Any other position, however far from every layout, is scored.
        if (pitstopX == 0f && pitstopZ == 0f) return emptyList()

        // 1. Compute raw combined scores for all tracks
        val candidateScores = allTracks.mapNotNull { track ->
            var bestProximity = Float.MAX_VALUE
            var matchedType = ""

            // Each confidence starts at 0, so a line the table has no coordinates for can never be
            // the winning line unless all three are 0.
            var startConfidence = 0f
            var pitConfidence = 0f
            var ttConfidence = 0f

            // Scores start at Float.MAX_VALUE, so a line without coordinates shows as infinitely
            // far in the candidate and in bestProximity.
            var startScore = Float.MAX_VALUE
            var pitScore = Float.MAX_VALUE
            var ttScore = Float.MAX_VALUE

            // Check Start Gantry Line
            if (track.startX != 0f || track.startZ != 0f) {
                // Horizontal distance is Manhattan, not Euclidean. It is the sum of the X and Z
                // gaps.
                val sDx = abs(track.startX - pitstopX)
                val sDz = abs(track.startZ - pitstopZ)
                // Height counts only when a height was supplied and the table height is non-zero.
                // A stored height of exactly 0 is treated as unknown and adds nothing.
                val sDy = if (pitstopY != null && track.startY != 0f) abs(track.startY - pitstopY) else 0f
                // Height gaps weigh six times as much as horizontal ones. Example: dx 20, dz 10
                // and dy 1 give 20 + 10 + 6 = 36.
                val dist = sDx + sDz + (sDy * 6f)
                // A yaw difference above 1 is replaced by 2 minus it, so values near opposite ends
                // of the range count as close. Example: 0.95 against -0.95 gives a raw 1.9 and an
                // effective 0.1. A stored yaw of exactly 0 is ignored.
                val sYawDiff = if (pitstopYaw != null && track.startYaw != 0f) {
                    val diff = abs(track.startYaw - pitstopYaw)
                    if (diff > 1f) 2f - diff else diff
                } else 0f

                // Each unit of yaw difference adds 100 to the score. Continuing the example, a yaw
                // gap of 0.05 adds 5, so the score is 41.
                startScore = dist + (sYawDiff * 100f)
                // A score of 0 gives 100, a score of 75 gives 50, and a score of 150 or more gives
                // 0. The example score of 41 gives (150 − 41) / 150 · 100 ≈ 72.7.
                val conf = ((150f - startScore) / 150f * 100f).coerceIn(0f, 100f)
                // Each line is scored once and conf is already at least 0, so this test amounts to
                // plain assignment.
                if (conf > startConfidence) {
                    startConfidence = conf
                }
            }

            // Check Pitstop Gantry Line
            if (track.pitstopX != 0f || track.pitstopZ != 0f) {
                // The same formula as for the start line, applied to the table's pitstop line. The
                // six-times height weight and the yaw wrap are identical.
                val pDx = abs(track.pitstopX - pitstopX)
                val pDz = abs(track.pitstopZ - pitstopZ)
                val pDy = if (pitstopY != null && track.pitstopY != 0f) abs(track.pitstopY - pitstopY) else 0f
                val dist = pDx + pDz + (pDy * 6f)
                val pYawDiff = if (pitstopYaw != null && track.pitstopYaw != 0f) {
                    val diff = abs(track.pitstopYaw - pitstopYaw)
                    if (diff > 1f) 2f - diff else diff
                } else 0f

                // The pitstop score is kept even when its confidence clamps to 0, so pitScore can
                // be finite while pitConfidence is 0.
                pitScore = dist + (pYawDiff * 100f)
                val conf = ((150f - pitScore) / 150f * 100f).coerceIn(0f, 100f)
                if (conf > pitConfidence) {
                    pitConfidence = conf
                }
            }

            // Check Time Trial Gantry Line
            if (track.ttX != 0f || track.ttZ != 0f) {
                // The same formula again, applied to the time trial line. A ttConfidence of 80 or
                // more needs a ttScore of 30 or less, the threshold the ranking and the Daytona
                // rule both use.
                val tDx = abs(track.ttX - pitstopX)
                val tDz = abs(track.ttZ - pitstopZ)
                val tDy = if (pitstopY != null && track.ttY != 0f) abs(track.ttY - pitstopY) else 0f
                val dist = tDx + tDz + (tDy * 6f)
                val tYawDiff = if (pitstopYaw != null && track.ttYaw != 0f) {
                    val diff = abs(track.ttYaw - pitstopYaw)
                    if (diff > 1f) 2f - diff else diff
                } else 0f

                ttScore = dist + (tYawDiff * 100f)
                val conf = ((150f - ttScore) / 150f * 100f).coerceIn(0f, 100f)
                if (conf > ttConfidence) {
                    ttConfidence = conf
                }
            }

            // The layout is judged on its single best line; the other two lines neither add to it
            // nor count against it.
            val maxConfidence = maxOf(startConfidence, pitConfidence, ttConfidence)
            // On equal confidences the start line wins over the pitstop line, and the pitstop line
            // over the time trial line. When all three are 0 the result is "Start Line".
            matchedType = when {
                startConfidence >= pitConfidence && startConfidence >= ttConfidence -> "Start Line"
                pitConfidence >= ttConfidence -> "Pitstop Line"
                else -> "Time Trial Line"
            }

            // The raw score of the winning line becomes the proximity sort key. This can be
            // Float.MAX_VALUE when the start line won only by the all-zero tie and has no
            // coordinates.
            bestProximity = when (matchedType) {
                "Start Line" -> startScore
                "Pitstop Line" -> pitScore
                else -> ttScore
            }

            // Track length discrepancy in meters for distance confirmation check
            val lengthDiff = if (recordedLengthMeters != null && track.lengthMeters > 0f) {
                // An absolute gap. It is turned into a 6 % relative check in
                // hasDistanceConfirmation and findCandidatesByPitstopLine.
                abs(track.lengthMeters - recordedLengthMeters)
            } else null

            // All scoring runs before this filter. With the default of 50, a layout survives only
            // if one of its line scores is 75 or less.
            if (maxConfidence < minConfidence) return@mapNotNull null

            // The row keeps all three confidences and scores, not only the winning line's, so
            // callers can apply line-specific rules such as the time trial threshold.
            TrackMatchCandidate(
                track = track,
                confidence = maxConfidence,
                bestProximity = bestProximity,
                matchedType = matchedType,
                startConfidence = startConfidence,
                pitConfidence = pitConfidence,
                ttConfidence = ttConfidence,
                startScore = startScore,
                pitScore = pitScore,
                ttScore = ttScore,
                lengthDiffMeters = lengthDiff
            )
        }

        // Nothing passed the confidence filter, so there is nothing to rank.
        if (candidateScores.isEmpty()) return emptyList()

        // 2. Sort: confirmed layouts first (length within 6%, or a confident time trial line match),
        // then primary layouts, then by line proximity and confidence.
        fun hasDistanceConfirmation(cand: TrackMatchCandidate): Boolean {
            // Confirmed when the gap is at most 6 % of the table length. Example: for a table
            // length of 4000, a gap of 240 passes and 241 does not. No recorded length means no
            // confirmation.
            return cand.track.lengthMeters > 0f && cand.lengthDiffMeters != null && (cand.lengthDiffMeters / cand.track.lengthMeters) <= 0.06f
        }

        // True for a time trial match with ttConfidence of at least 80, or for a length-confirmed
        // candidate. Such candidates are placed ahead of everything else.
        fun isUndoubtedPrefixMatch(cand: TrackMatchCandidate): Boolean {
            // The time trial condition holds even when no recorded length was given. The winning
            // line must be the time trial line, so a start or pitstop tie takes precedence over
            // it.
            if (cand.matchedType == "Time Trial Line" && cand.ttConfidence >= 80f) {
                 return true
            }
            return hasDistanceConfirmation(cand)
        }

        // Boolean keys sort with true first. The second key is true for every confirmed candidate,
        // so it only splits the unconfirmed ones into primary and then the rest. The third key
        // then puts primary layouts first within each of those groups. Example: with no length
        // given, a primary layout with score 20 comes before a secondary layout with score 10;
        // proximity and confidence only decide between layouts equal on all three flags.
        return candidateScores.sortedWith(
            compareByDescending<TrackMatchCandidate> { isUndoubtedPrefixMatch(it) }
                .thenByDescending { isUndoubtedPrefixMatch(it) || isPrimaryLayout(it.track) }
                .thenByDescending { isPrimaryLayout(it.track) }
                .thenBy { it.bestProximity }
                .thenByDescending { it.confidence }
        )
    }

    /**
     * Returns the tracks whose start, pitstop or time trial line lies near the given position.
     */
    fun findCandidatesByPitstopLine(
        pitstopX: Float,
        pitstopY: Float? = null,
        pitstopZ: Float,
        pitstopYaw: Float? = null,
        recordedLengthMeters: Float? = null
    ): List<TrackMetadata> {
        // Uses the default confidence floor of 50 and passes the recorded length on, so the
        // ranking already puts length-confirmed layouts first.
        val detailed = findDetailedCandidates(pitstopX, pitstopY, pitstopZ, pitstopYaw, recordedLengthMeters, minConfidence = 50f)
        // No layout had a line close enough to the position.
        if (detailed.isEmpty()) return emptyList()

        // When the recorded lap length confirms some candidates (within 6%), return only those.
        if (recordedLengthMeters != null && recordedLengthMeters > 0f) {
            // Repeats the 6 % rule from findDetailedCandidates. When any candidate passes, only
            // those are returned, and this happens before the Daytona rule below, so that rule
            // applies only when no length confirms.
            val lengthMatches = detailed.filter { cand ->
                cand.track.lengthMeters > 0f && abs(cand.track.lengthMeters - recordedLengthMeters) / cand.track.lengthMeters <= 0.06f
            }
            if (lengthMatches.isNotEmpty()) {
                // Ordered by absolute length gap, closest first. lengthDiffMeters is set for these
                // rows because a recorded length was given and the table length is positive.
                return lengthMatches.sortedBy { it.lengthDiffMeters }.map { it.track }
            }
        }

        // The list is ranked by confirmation and primary status before confidence, so the first
        // row is not necessarily the most confident. Its confidence sets the reference for the
        // band.
        val maxConfidence = detailed.first().confidence
        // Keeps rows within 5 points of the first row's confidence, and also every row above it.
        // Example: if the first row has 70, rows at 65 or more stay.
        val allTop = detailed.filter { it.confidence >= maxConfidence - 5f }

        // The Daytona rule applies only when one of the two Daytona layouts is inside the band.
        val hasDaytona = allTop.any { it.track.id == DAYTONA_ROAD_COURSE_ID || it.track.id == DAYTONA_TRI_OVAL_ID }
        if (hasDaytona) {
            // Drops the Tri-Oval unless its time trial line matched with a score of 30 or less.
            // Every other row in the band is kept.
            val filteredDaytona = allTop.filter { cand ->
                if (cand.track.id == DAYTONA_TRI_OVAL_ID) {
                    // Keep the Tri-Oval only on a confident time trial line match
                    cand.matchedType == "Time Trial Line" && cand.ttConfidence >= 80f
                } else {
                    // Non-Daytona rows, and the Road Course itself, pass through unchanged.
                    true
                }
            }
            // Band order is preserved, so the ranking from findDetailedCandidates still applies.
            if (filteredDaytona.isNotEmpty()) {
                return filteredDaytona.map { it.track }
            }
            // Reached only when the band held nothing but a rejected Tri-Oval. The Road Course is
            // then returned from the full table even though it was not a candidate.
            return allTracks.filter { it.id == DAYTONA_ROAD_COURSE_ID }
        }

        // Without Daytona in the band, every row within 5 points is returned in ranked order.
        return allTop.map { it.track }
    }

    /**
     * Returns every track whose length lies within the tolerance of the recorded lap length.
     */
    fun findCandidatesByLapDistance(recordedLapLengthMeters: Float, tolerancePercent: Float = 5.0f): List<TrackMetadata> {
        // The same 200 cutoff as findByLapDistance, giving an empty list instead of null.
        if (recordedLapLengthMeters <= 200f) return emptyList()
        return allTracks.filter {
            // Layouts without a positive length never match and are never used as a divisor.
            if (it.lengthMeters <= 0f) return@filter false
            // Relative to the table length, with abs applied after the division. Example: for a
            // table length of 3100, a recorded 3000 differs by about 3.2 %, inside the default 5.
            val dp = abs((it.lengthMeters - recordedLapLengthMeters) / it.lengthMeters) * 100f
            // Inclusive bound. Unlike findByLapDistance this keeps every layout in tolerance, in
            // table order and not sorted by closeness.
            dp <= tolerancePercent
        }
    }

    /**
     * Union of the line and lap distance matches, plus every other layout of the matched venues.
     */
    fun findCandidateTracks(pitstopX: Float, pitstopY: Float? = null, pitstopZ: Float, recordedLapLengthMeters: Float): List<TrackMetadata> {
        // Only the position is passed, with no yaw and no recorded length. The length-confirmation
        // branch of findCandidatesByPitstopLine therefore never runs here, and yaw never affects
        // the score.
        val byLine = findCandidatesByPitstopLine(pitstopX, pitstopY, pitstopZ)
        // Uses the wider default tolerance of 5 %, so it can return more layouts than
        // findByLapDistance at 3.5 %.
        val byDist = findCandidatesByLapDistance(recordedLapLengthMeters)
        // Group layouts by base id or base name
        val baseIds = (byLine + byDist).map { it.baseId }.toSet()
        // Venue names are collected alongside base ids, so a layout joins the result if it shares
        // either one with any match.
        val nameBases = (byLine + byDist).map { it.nameBase }.toSet()
        
        // The line matches come first, then the distance matches, then the venue's remaining
        // layouts in table order. The concatenation is not deduplicated, so a layout found by both
        // searches appears twice; only the appended siblings are checked against both lists.
        return (byLine + byDist) + allTracks.filter { (baseIds.contains(it.baseId) || nameBases.contains(it.nameBase)) && !byLine.contains(it) && !byDist.contains(it) }
    }
}
