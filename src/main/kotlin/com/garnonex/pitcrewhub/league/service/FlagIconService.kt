package com.garnonex.pitcrewhub.league.service

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.CountryInfo
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

/**
 * Service for fetching and caching country flag icons from the backend.
 */
object FlagIconService {
    
    // Cache for loaded flag ImageBitmaps
    val flagBitmaps = mutableStateMapOf<String, ImageBitmap>()
    
    /**
     * Loads a flag icon for a given country code.
     * First tries the backend, then falls back to flagcdn.com.
     */
    suspend fun loadFlag(countryCode: String?, backendBaseUrl: String?) {
        // A null or blank code is ignored, so nothing is fetched or cached for it.
        if (countryCode.isNullOrBlank()) return
        
        // Normalizing makes "GB " and "gb" share one cache key and one URL.
        val code = countryCode.trim().lowercase()
        // Only successful loads are cached, so a code whose sources all failed is fetched again on
        // each call.
        if (flagBitmaps.containsKey(code)) return
        
        try {
            // 1. Try backend URL first
            val serverUrl = "$backendBaseUrl/api/flags/$code.png"
            val response = getHttpClient().get(serverUrl)
            // A non-success status falls through to the external source, just as an exception
            // does.
            if (response.status.isSuccess()) {
                val bytes = response.body<ByteArray>()
                // Writing to the state map lets composables that read this code recompose once the
                // bitmap arrives.
                flagBitmaps[code] = bytes.decodeToImageBitmap()
                return
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Backend request failed, use the fallback below
        }
        
        try {
            // 2. Fallback to external flag API (flagcdn.com)
            val fallbackUrl = "https://flagcdn.com/w80/$code.png"
            val response = getHttpClient().get(fallbackUrl)
            val bytes = response.body<ByteArray>()
            flagBitmaps[code] = bytes.decodeToImageBitmap()
        } catch (e: Exception) {
            // External fallback failed as well
        }
    }
    
    /**
     * Current cached list of available countries.
     */
    private val cachedCountryList = mutableListOf<CountryInfo>()
    
    /**
     * Returns a list of all available countries.
     * Tries to fetch from backend first, falls back to default list.
     */
    suspend fun getAvailableCountries(backendBaseUrl: String?): List<CountryInfo> {
        // Once filled, the list is never refetched, even if it was filled from defaults. The
        // mutable backing list itself is returned.
        if (cachedCountryList.isNotEmpty()) return cachedCountryList
        
        try {
            val response = getHttpClient().get("$backendBaseUrl/api/flags")
            if (response.status.isSuccess()) {
                val backendCountries = response.body<List<CountryInfo>>()
                // An empty backend list counts as unavailable, so the defaults are used.
                if (backendCountries.isNotEmpty()) {
                    // Clearing keeps entries from being duplicated if another call filled the list
                    // meanwhile.
                    cachedCountryList.clear()
                    cachedCountryList.addAll(backendCountries)
                    return cachedCountryList
                }
            }
        } catch (e: Exception) {
            // Backend not available, use fallback list
        }
        
        if (cachedCountryList.isEmpty()) {
            cachedCountryList.addAll(defaultCountries)
        }
        
        return cachedCountryList
    }
    
    // Fallback countries if API not available
    private val defaultCountries = listOf(
        CountryInfo("ar", "Argentina"),
        CountryInfo("au", "Australia"),
        CountryInfo("at", "Austria"),
        CountryInfo("be", "Belgium"),
        CountryInfo("br", "Brazil"),
        CountryInfo("ca", "Canada"),
        CountryInfo("cl", "Chile"),
        CountryInfo("co", "Colombia"),
        CountryInfo("dk", "Denmark"),
        CountryInfo("fi", "Finland"),
        CountryInfo("fr", "France"),
        CountryInfo("de", "Germany"),
        CountryInfo("gb", "United Kingdom"),
        CountryInfo("ie", "Ireland"),
        CountryInfo("it", "Italy"),
        CountryInfo("jp", "Japan"),
        CountryInfo("mx", "Mexico"),
        CountryInfo("nl", "Netherlands"),
        CountryInfo("nz", "New Zealand"),
        CountryInfo("no", "Norway"),
        CountryInfo("pl", "Poland"),
        CountryInfo("pt", "Portugal"),
        CountryInfo("za", "South Africa"),
        CountryInfo("es", "Spain"),
        CountryInfo("se", "Sweden"),
        CountryInfo("ch", "Switzerland"),
        CountryInfo("us", "United States")
    )
}
