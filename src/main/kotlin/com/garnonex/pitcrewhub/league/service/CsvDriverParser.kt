/*
 * Turns driver roster text in loosely formatted CSV into DriverImportRow records, coping with
 * several delimiters, many header wordings, headerless files and free-form country values. parse
 * strips a byte order mark, picks a delimiter with detectDelimiter, splits quoted text into
 * trimmed cells with parseCsvRows, then maps header words to column indices by ordered keyword
 * rules. If row 0 looks like data, columns are instead guessed from row 0's cells and every row is
 * read as data. Each row is read through tokenAt, and its country cell goes through
 * normalizeCountryCode, which tries flag emoji, short codes, name tables and prefix matches in
 * turn.
 */
package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.league.model.DriverImportRow

/**
 * Holds no mutable state: both lookup maps are built once and only read, so calls do not affect
 * each other.
 */
object CsvDriverParser {

    // Maps lowercase country names, demonyms and local spellings → ISO-3166 alpha-2
    private val countryNameToIso: Map<String, String> = mapOf(
        // Americas
        "united states" to "us", "united states of america" to "us", "america" to "us",
        "american" to "us", "usa" to "us", "u.s.a." to "us", "u.s." to "us",
        "canada" to "ca", "canadian" to "ca",
        "mexico" to "mx", "méxico" to "mx", "mexican" to "mx", "mexicano" to "mx",
        "argentina" to "ar", "argentine" to "ar", "argentinian" to "ar", "argentino" to "ar",
        "brazil" to "br", "brasil" to "br", "brazilian" to "br", "brasileiro" to "br",
        "chile" to "cl", "chilean" to "cl", "chileno" to "cl",
        "colombia" to "co", "colombian" to "co", "colombiano" to "co",
        "peru" to "pe", "peruvian" to "pe", "peruano" to "pe",
        "uruguay" to "uy", "uruguayan" to "uy",
        "venezuela" to "ve", "venezuelan" to "ve",
        "ecuador" to "ec",
        // Europe
        "austria" to "at", "österreich" to "at", "austrian" to "at",
        "belgium" to "be", "belgique" to "be", "belgië" to "be", "belgian" to "be",
        "bulgaria" to "bg",
        "croatia" to "hr", "hrvatska" to "hr", "croatian" to "hr",
        "cyprus" to "cy",
        "czech republic" to "cz", "czechia" to "cz", "czech" to "cz",
        "denmark" to "dk", "danmark" to "dk", "danish" to "dk",
        "estonia" to "ee",
        "finland" to "fi", "suomi" to "fi", "finnish" to "fi",
        "france" to "fr", "french" to "fr", "français" to "fr",
        "germany" to "de", "deutschland" to "de", "german" to "de", "allemagne" to "de",
        "great britain" to "gb", "united kingdom" to "gb", "uk" to "gb", "u.k." to "gb",
        "britain" to "gb", "british" to "gb",
        "england" to "gb", "english" to "gb",
        "scotland" to "gb", "scottish" to "gb",
        "wales" to "gb", "welsh" to "gb",
        "northern ireland" to "gb",
        "greece" to "gr", "hellas" to "gr", "greek" to "gr",
        "hungary" to "hu", "magyarország" to "hu", "hungarian" to "hu",
        "iceland" to "is",
        "ireland" to "ie", "irish" to "ie",
        "italy" to "it", "italia" to "it", "italian" to "it", "italiano" to "it",
        "latvia" to "lv",
        "lithuania" to "lt",
        "luxembourg" to "lu",
        "malta" to "mt",
        "monaco" to "mc",
        "netherlands" to "nl", "nederland" to "nl", "holland" to "nl", "dutch" to "nl",
        "norway" to "no", "norge" to "no", "norwegian" to "no",
        "poland" to "pl", "polska" to "pl", "polish" to "pl",
        "portugal" to "pt", "portuguese" to "pt", "português" to "pt",
        "romania" to "ro",
        "serbia" to "rs",
        "slovakia" to "sk",
        "slovenia" to "si",
        "spain" to "es", "españa" to "es", "spanish" to "es", "español" to "es",
        "sweden" to "se", "sverige" to "se", "swedish" to "se",
        "switzerland" to "ch", "schweiz" to "ch", "suisse" to "ch", "svizzera" to "ch", "swiss" to "ch",
        "turkey" to "tr", "türkiye" to "tr", "turkish" to "tr",
        "ukraine" to "ua",
        // Asia-Pacific
        "australia" to "au", "australian" to "au", "aussie" to "au",
        "new zealand" to "nz", "new zealander" to "nz", "kiwi" to "nz",
        "japan" to "jp", "japanese" to "jp", "nippon" to "jp",
        "china" to "cn", "chinese" to "cn",
        "india" to "in", "indian" to "in",
        "indonesia" to "id", "indonesian" to "id",
        "malaysia" to "my", "malaysian" to "my",
        "philippines" to "ph", "filipino" to "ph",
        "singapore" to "sg", "singaporean" to "sg",
        "south korea" to "kr", "korea" to "kr", "korean" to "kr",
        "thailand" to "th", "thai" to "th",
        // Middle East / Africa
        "israel" to "il",
        "qatar" to "qa",
        "saudi arabia" to "sa", "saudi" to "sa",
        "united arab emirates" to "ae", "uae" to "ae",
        "south africa" to "za", "south african" to "za",
    )

    // Maps three-letter country codes (ISO alpha-3 and common sporting abbreviations) → alpha-2
    private val iso3ToIso2: Map<String, String> = mapOf(
        "usa" to "us", "gbr" to "gb", "bra" to "br", "fra" to "fr", "deu" to "de", "ger" to "de",
        "ita" to "it", "jpn" to "jp", "esp" to "es", "can" to "ca", "aus" to "au",
        "nld" to "nl", "ned" to "nl", "bel" to "be", "prt" to "pt", "por" to "pt",
        "arg" to "ar", "aut" to "at", "che" to "ch", "sui" to "ch",
        "chl" to "cl", "col" to "co",
        "dnk" to "dk", "den" to "dk",
        "fin" to "fi", "irl" to "ie",
        "mex" to "mx", "nor" to "no",
        "pol" to "pl", "swe" to "se",
        "zaf" to "za", "rsa" to "za",
        "nzl" to "nz",
        "sco" to "gb", "wal" to "gb", "eng" to "gb", "nir" to "gb",
        "mon" to "mc", "mco" to "mc",
        "cze" to "cz", "svk" to "sk", "hun" to "hu", "grc" to "gr", "gre" to "gr",
        "tur" to "tr",
        "sgp" to "sg", "sin" to "sg",
        "mys" to "my", "mas" to "my",
        "tha" to "th",
        "phl" to "ph", "phi" to "ph",
        "idn" to "id", "ina" to "id",
        "kor" to "kr", "chn" to "cn", "ind" to "in",
        "are" to "ae", "uae" to "ae",
        "sau" to "sa", "ksa" to "sa",
        "qat" to "qa", "isr" to "il",
        "rus" to "ru", "ukr" to "ua",
        "ury" to "uy", "per" to "pe", "ven" to "ve", "ecu" to "ec",
        "cro" to "hr", "hrv" to "hr",
        "srb" to "rs",
        "svn" to "si", "slo" to "si",
        "rou" to "ro", "rom" to "ro",
        "bgr" to "bg", "bul" to "bg",
        "est" to "ee",
        "lva" to "lv", "lat" to "lv",
        "ltu" to "lt", "lit" to "lt",
        "isl" to "is",
        "lux" to "lu",
        "mlt" to "mt",
        "cyp" to "cy",
    )

    // Returns ISO-3166 alpha-2 (2 lowercase letters) for any input, or null if unrecognisable.
    fun normalizeCountryCode(raw: String?): String? {
        // Null, empty or whitespace-only input has no country and yields null at once.
        if (raw.isNullOrBlank()) return null
        val clean = raw.trim()

        // 0. 2 Regional Indicator symbols (Emojis) → direct determination
        val emojiCode = extractEmojiFlagIso(clean)
        // The flag check has to come first, because the letters-only step below deletes the
        // surrogate pairs, so a flag on its own would reduce to an empty string and return null.
        if (emojiCode != null) return emojiCode

        // Keeps only the letters a to z after lowercasing, so "U.S.A." becomes "usa" and accented
        // letters such as "é" are removed entirely.
        val lower = clean.lowercase().replace(Regex("[^a-z]"), "")
        if (lower.isEmpty()) return null
        // Any two-letter result is returned as it stands, without checking it against either map;
        // for example "D.E." gives "de".
        if (lower.length == 2) return lower          // already ISO alpha-2
        // A three-letter form is looked up as a code, for example "RUS" gives "ru"; when there is
        // no match, the value falls through to the name lookups, where "can" still fails but
        // "Canada" would succeed.
        if (lower.length == 3) iso3ToIso2[lower]?.let { return it }

        // Try full country name lookup (with substitutions for separators)
        val normalizedName = clean.lowercase()
            .replace(Regex("[_\\-\\./\\\\()\\[\\]{}:;,]"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

        // Separators become single spaces before this lookup, so "South_Africa" becomes "south
        // africa", which gives "za". Accented spellings such as "méxico" survive this form, which
        // is why they are stored with their accents.
        countryNameToIso[normalizedName]?.let { return it }

        // Try the letters-only form
        countryNameToIso[lower]?.let { return it }

        // Fuzzy prefix matches
        for ((name, iso) in countryNameToIso) {
            // mapOf keeps declaration order, so the first key that matches wins. "germany
            // (berlin)" normalizes to "germany berlin" and starts with "germany", giving "de".
            // "united" matches "united states " before "united kingdom ", giving "us".
            if (normalizedName.startsWith(name) || name.startsWith("$normalizedName ")) return iso
        }

        // Return lower if 2 chars (already alpha-2 code, even if not in our map)
        return if (lower.length == 2) lower else null
    }

    // Scans for 2 Regional Indicator Symbols (U+1F1E6–U+1F1FF) and extracts the ISO alpha-2 code if found.
    private fun extractEmojiFlagIso(text: String): String? {
        // Regional indicator letters lie outside the Basic Multilingual Plane, so in UTF-16 each
        // one is the high surrogate D83C followed by a low surrogate from DDE6 to DDFF.
        val chars = mutableListOf<Char>()
        var i = 0
        // The loop stops one character early because each indicator needs two chars.
        while (i < text.length - 1) {
            if (text[i] == '\uD83C' && text[i + 1] in '\uDDE6'..'\uDDFF') {
                // The low surrogate minus DDE6 gives 0 to 25, which maps to 'a' to 'z'; for
                // example DDE9 and DDEA give "de".
                val regionalLetter = (text[i + 1].code - 0xDDE6 + 'a'.code).toChar()
                chars.add(regionalLetter)
                i += 2
            } else {
                i++
            }
        }
        // Exactly two indicators must be found anywhere in the text. One indicator, or two flags
        // (four indicators), gives null.
        return if (chars.size == 2) chars.joinToString("") else null
    }

    // Picks the most frequent delimiter in the first lines, ignoring quoted text; ties favour tab, then semicolon, then pipe.
    private fun detectDelimiter(content: String): Char {
        // Counts each candidate delimiter only outside double quotes, and only until the fifth
        // newline, so a long file does not change the result.
        var countComma = 0
        var countSemicolon = 0
        var countTab = 0
        var countPipe = 0
        var inside = false
        var newLines = 0
        for (c in content) {
            // Each quote simply flips the inside flag, so a doubled quote "" flips it twice and
            // leaves it unchanged.
            if (c == '"') inside = !inside
            else if (!inside) {
                when (c) {
                    '\n' -> if (++newLines >= 5) break
                    ',' -> countComma++
                    ';' -> countSemicolon++
                    '\t' -> countTab++
                    '|' -> countPipe++
                }
            }
        }
        // If no candidate appears at all, the text is treated as a single column and a comma is
        // returned.
        val max = maxOf(countComma, countSemicolon, countTab, countPipe)
        return when {
            max == 0 -> ','
            // Ties are settled by the order of these branches: tab, then semicolon, then pipe,
            // then comma. With 3 commas and 3 semicolons, the result is ';'.
            max == countTab -> '\t'
            max == countSemicolon -> ';'
            max == countPipe -> '|'
            else -> ','
        }
    }

    /**
     * Works as a character-level state machine: curCell and curRow collect text until a delimiter
     * or a line end outside quotes closes them.
     */
    private fun parseCsvRows(content: String, delimiter: Char): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val curRow = mutableListOf<String>()
        val curCell = StringBuilder()
        var inQuotes = false
        var i = 0

        val len = content.length
        while (i < len) {
            val c = content[i]
            when {
                c == '"' -> {
                    // Inside quotes, a doubled quote adds one literal quote, and the extra index
                    // step skips its partner. Any other quote, including one in the middle of a
                    // cell, switches quoting on or off and is not kept.
                    if (inQuotes && i + 1 < len && content[i + 1] == '"') {
                        curCell.append('"')
                        i++
                    } else {
                        inQuotes = !inQuotes
                    }
                }
                c == delimiter && !inQuotes -> {
                    // Cells are trimmed, so spaces that were padding inside quotes are lost as
                    // well.
                    curRow.add(curCell.toString().trim())
                    curCell.clear()
                }
                // LF or a lone CR outside quotes ends the row; the CR of a CRLF pair is skipped below
                (c == '\n' || (c == '\r' && !(i + 1 < len && content[i + 1] == '\n'))) && !inQuotes -> {
                    curRow.add(curCell.toString().trim())
                    curCell.clear()
                    // Rows whose cells are all blank are dropped. toList copies the row because
                    // curRow is reused and cleared.
                    if (curRow.any { it.isNotBlank() }) rows.add(curRow.toList())
                    curRow.clear()
                }
                else -> {
                    // The CR of a CRLF pair reaches this branch and is dropped; a CR inside quotes
                    // is kept as part of the cell.
                    if (c != '\r' || inQuotes) curCell.append(c)
                }
            }
            i++
        }
        // Closes a last row that has no trailing newline.
        if (curCell.isNotEmpty() || curRow.isNotEmpty()) {
            curRow.add(curCell.toString().trim())
            if (curRow.any { it.isNotBlank() }) rows.add(curRow.toList())
        }
        return rows
    }

    fun parse(csvContent: String): List<DriverImportRow> {
        // Removes a leading byte order mark before trimming, so that the first header cell
        // compares cleanly.
        val sanitizedContent = csvContent.removePrefix("\uFEFF").trim()
        if (sanitizedContent.isBlank()) return emptyList()

        val delimiter = detectDelimiter(sanitizedContent)
        val allRows = parseCsvRows(sanitizedContent, delimiter)
        if (allRows.isEmpty()) return emptyList()

        // Header cells get the same separator-to-space normalization as country names; '#' is not
        // a separator, so "Car #" keeps its '#'.
        val headerTokens = allRows[0].map { token ->
            token.lowercase()
                .replace(Regex("[_\\-\\./\\\\()\\[\\]{}:;,]"), " ")
                .trim()
                .replace(Regex("\\s+"), " ")
        }

        // Track candidate indices for columns
        var colCountry = -1
        // -1 means no column was found. In every branch below, only the first matching column is
        // kept.
        var colPsnHandle = -1
        var colPsnName = -1
        var colFirstName = -1
        var colLastName = -1
        var colDiscordHandle = -1
        var colDiscordName = -1
        var colRaceNum = -1
        var colLeague = -1
        var colGenericDriver = -1

        for (idx in headerTokens.indices) {
            val h = headerTokens[idx]
            val rawHeader = allRows[0][idx].trim()

            // sampling subsequent rows for car / vehicle columns to verify data
            val carMatch = (h == "car" || h == "vehicle") && allRows.drop(1).any { r ->
                val v = r.getOrNull(idx)?.trim().orEmpty()
                // A header of exactly "car" or "vehicle" counts as a race number column only if
                // some later row holds "#..." or an integer such as "12"; a column of car model
                // names is never mapped.
                v.startsWith("#") || (v.isNotEmpty() && v.removePrefix("#").toIntOrNull() != null)
            }

            when {
                // Branches are tried top to bottom, so "league number" maps to the league column,
                // and "psn region" maps to country, never to a handle.
                h.contains("league") || h.contains("championship") || h.contains("division") || h.contains("tier") || h.contains("split") || h.contains("bracket") -> {
                    if (colLeague == -1) colLeague = idx
                }
                // && binds tighter than ||, so a car, race, driver or similar word needs a number
                // word beside it. For example, "start number" and "car no" map here, while
                // "driver" alone does not.
                rawHeader.contains("#") || h.contains("#") || h == "no" || h == "nr" || h == "num" || h == "number" ||
                (h.contains("car") || h.contains("race") || h.contains("driver") || h.contains("start") || h.contains("door") || h.contains("vehicle") || h.contains("livery")) && (h.contains("#") || h.contains("num") || h.contains("no") || h.contains("nr")) || carMatch -> {
                    if (colRaceNum == -1) colRaceNum = idx
                }
                h.contains("flag") || h.contains("country") || h.contains("nat") || h.contains("nationality") ||
                h.contains("nation") || h.contains("region") || h.contains("origin") ||
                h.contains("location") || h.contains("citizenship") || h == "iso" -> {
                    if (colCountry == -1) colCountry = idx
                }
                (h.contains("discord") && (h.contains("nick") || h.contains("display") || h.contains("server"))) -> {
                    // A discord header that mentions nick, display or server is the display name;
                    // any other discord header is the handle.
                    if (colDiscordName == -1) colDiscordName = idx
                }
                h.contains("discord") -> {
                    if (colDiscordHandle == -1) colDiscordHandle = idx
                }
                (h.contains("psn") || h.contains("playstation") || h.contains("play station") ||
                h.contains("gamertag") || h.contains("gamer tag") || h.contains("online id") ||
                h.contains("online tag") || h.contains("console id") || h.contains("gt id") ||
                h.contains("gt7 id")) -> {
                    // "psn name" or "psn display" gives the name column; "psn id" or "gamertag"
                    // gives the handle.
                    if (h.contains("name") || h.contains("real") || h.contains("display")) {
                        if (colPsnName == -1) colPsnName = idx
                    } else {
                        if (colPsnHandle == -1) colPsnHandle = idx
                    }
                }
                (h.contains("first name") || h == "firstname" || h.contains("given name")) -> {
                    if (colFirstName == -1) colFirstName = idx
                }
                (h.contains("last name") || h == "lastname" || h.contains("surname") || h.contains("family name")) -> {
                    if (colLastName == -1) colLastName = idx
                }
                (h.contains("real name") || h.contains("full name") || h.contains("display name") || 
                (h.contains("driver") && h.contains("name")) || (h.contains("racer") && h.contains("name"))) -> {
                    // Only fills the name column if an earlier column has not already claimed it.
                    if (colPsnName == -1) colPsnName = idx
                }
                (h == "driver" || h == "racer" || h == "pilot" || h == "player" || h == "entrant" || h == "participant") -> {
                    // Bare words such as "driver" are held back and resolved after the loop.
                    if (colGenericDriver == -1) colGenericDriver = idx
                }
                (h == "name") -> {
                    if (colPsnName == -1) colPsnName = idx
                }
            }
        }

        // A generic driver column becomes the handle when there is none. If a handle column
        // exists, it becomes the name column instead, for example with headers "driver" and "psn
        // id".
        if (colPsnHandle == -1 && colGenericDriver != -1) {
            colPsnHandle = colGenericDriver
        } else if (colPsnName == -1 && colGenericDriver != -1) {
            colPsnName = colGenericDriver
        }

        // Fall back to the name column for the handle when no handle column was found
        if (colPsnHandle == -1 && colPsnName != -1) {
            // With no handle column, the name column also serves as the handle.
            colPsnHandle = colPsnName
        }

        // A header row is not expected to contain numbers, @ mentions or flags; one such cell, for
        // example "7", makes row 0 count as data.
        val row0HasDataIndicators = allRows[0].any { tok ->
            val t = tok.trim()
            t.toIntOrNull() != null ||
            t.toDoubleOrNull() != null ||
            t.startsWith("@") ||
            extractEmojiFlagIso(t) != null
        }

        // A generic driver column alone still counts, because the step above has already copied it
        // into the handle or name.
        val hasAnyHeaderMatched = !row0HasDataIndicators && (colPsnHandle != -1 || colPsnName != -1 || colDiscordHandle != -1 || colDiscordName != -1 ||
            colCountry != -1 || colRaceNum != -1 || colLeague != -1 || colFirstName != -1 || colLastName != -1)

        val bodyRows: List<List<String>>

        // The league, first name, last name and discord name columns are not reset here, so they
        // keep whatever header matching assigned.
        if (!hasAnyHeaderMatched) {
            // Heuristic per-cell analysis of row 0 to deduce column positions
            // Reset the columns that are guessed from row 0
            colCountry = -1; colRaceNum = -1; colDiscordHandle = -1; colPsnHandle = -1; colPsnName = -1

            val row0 = allRows[0]
            for (idx in row0.indices) {
                val tok = row0[idx].trim()
                val isNum = tok.replaceFirst("^#".toRegex(), "").toIntOrNull() != null
                // The country test runs first, and any two-letter cell passes it, so initials such
                // as "JD" are taken as the country.
                val isCountry = normalizeCountryCode(tok) != null
                val isDiscord = tok.startsWith("@")

                when {
                    isCountry && colCountry == -1 -> colCountry = idx
                    isNum && colRaceNum == -1 -> colRaceNum = idx
                    isDiscord && colDiscordHandle == -1 -> colDiscordHandle = idx
                    // Any cell not claimed by an earlier test becomes the handle, then the name;
                    // later cells are ignored. For example, "@max, Max, 44, NL" gives discord
                    // handle at 0, handle at 1, race number at 2 and country at 3.
                    colPsnHandle == -1 -> colPsnHandle = idx
                    colPsnName == -1 -> colPsnName = idx
                }
            }
            // No header exists in this case, so row 0 is kept as data.
            bodyRows = allRows
        } else {
            bodyRows = allRows.drop(1)
        }

        val rows = mutableListOf<DriverImportRow>()

        for (tokens in bodyRows) {
            if (tokens.isEmpty()) continue
            // parseCsvRows already drops blank rows; this repeats the rule for any row list.
            if (tokens.all { it.isBlank() }) continue

            var psnHandle = tokenAt(tokens, colPsnHandle)
            var psnName = tokenAt(tokens, colPsnName)

            // Combine First Name + Last Name if separated
            if (psnName.isNullOrBlank() && (colFirstName != -1 || colLastName != -1)) {
                val fn = tokenAt(tokens, colFirstName) ?: ""
                val ln = tokenAt(tokens, colLastName) ?: ""
                val combined = "$fn $ln".trim()
                if (combined.isNotBlank()) {
                    psnName = combined
                }
            }

            // Stored without the leading "@", so "@max" and "max" give the same handle.
            val discordHandle = tokenAt(tokens, colDiscordHandle)
                ?.removePrefix("@")
                ?.trim()
            val discordName = tokenAt(tokens, colDiscordName)

            // An unrecognised country gives null, but the row is still kept.
            val countryCode = normalizeCountryCode(tokenAt(tokens, colCountry))

            // Strips a leading "#", "no", "nr" or "num" in any case, with an optional dot and
            // spaces, plus a trailing ".0" from spreadsheet numbers. For example, "No. 7" gives
            // "7" and "12.0" gives "12"; leading zeros such as "07" are kept.
            val raceNumber = tokenAt(tokens, colRaceNum)
                ?.replace(Regex("^(#|no\\.?|nr\\.?|num\\.?)\\s*", RegexOption.IGNORE_CASE), "")
                ?.removeSuffix(".0")
                ?.trim()
                ?.takeIf { it.isNotBlank() }

            val leagueRef = tokenAt(tokens, colLeague)

            // The league is left out on purpose, so a row that holds only a league value is
            // skipped.
            val hasAnyData = !psnHandle.isNullOrBlank() || !psnName.isNullOrBlank() ||
                !discordHandle.isNullOrBlank() || !discordName.isNullOrBlank() ||
                !raceNumber.isNullOrBlank() || !countryCode.isNullOrBlank()

            if (hasAnyData) {
                if (psnHandle.isNullOrBlank()) {
                    // The fallback order is name, discord handle, discord name, then
                    // "Driver_#<race number>", else "Driver_<n>". Here n counts accepted rows, so
                    // a country-only row after two accepted rows becomes "Driver_3".
                    psnHandle = psnName ?: discordHandle ?: discordName
                         ?: if (!raceNumber.isNullOrBlank()) "Driver_#$raceNumber" else "Driver_${rows.size + 1}"
                }
                // After this step, both handle and name have values for every emitted row.
                if (psnName.isNullOrBlank()) { psnName = psnHandle }

                // Arguments are passed by position, so their order has to match the parameter
                // order of the DriverImportRow constructor.
                rows += DriverImportRow(
                    countryCode,
                    psnHandle,
                    psnName,
                    discordHandle,
                    discordName,
                    raceNumber,
                    leagueRef
                )
            }
        }
        return rows
    }

    /**
     * Returns null for -1, for an index beyond a short row, or for a blank cell; any other cell is
     * returned trimmed.
     */
    private fun tokenAt(tokens: List<String>, col: Int): String? =
        if (col in tokens.indices) tokens[col].trim().takeIf { it.isNotBlank() } else null
}
