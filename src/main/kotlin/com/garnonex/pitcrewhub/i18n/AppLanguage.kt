package com.garnonex.pitcrewhub.i18n

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Application Language Enum
 * Defines all supported languages with locale information
 */
enum class AppLanguage(
    val code: String,
    val displayName: String,
    val nativeName: String,
    val flag: String,
    val localeTag: String,
    val languageCode: String,
    val countryCode: String
) {
    ENGLISH(
        code = "en",
        displayName = "English",
        nativeName = "English",
        flag = "🇺🇸",
        localeTag = "en-US",
        languageCode = "en",
        countryCode = "US"
    ),
    /**
     * code uses an underscore while localeTag uses a hyphen. fromCode accepts both forms.
     */
    PORTUGUESE_BRAZIL(
        code = "pt_BR",
        displayName = "Portuguese (Brazil)",
        nativeName = "Português (Brasil)",
        flag = "🇧🇷",
        localeTag = "pt-BR",
        languageCode = "pt",
        countryCode = "BR"
    ),
    SPANISH_SPAIN(
        code = "es_ES",
        displayName = "Spanish (Spain)",
        nativeName = "Español (España)",
        flag = "🇪🇸",
        localeTag = "es-ES",
        languageCode = "es",
        countryCode = "ES"
    ),
    FRENCH(
        code = "fr",
        displayName = "French",
        nativeName = "Français",
        flag = "🇫🇷",
        localeTag = "fr-FR",
        languageCode = "fr",
        countryCode = "FR"
    );

    /** The form stored under app_language, read back with fromTag. */
    val tag: String get() = localeTag

    companion object {
        val DEFAULT = ENGLISH

        /** The machine's language; saving it removes the stored choice, so the app keeps following it. */
        val SYSTEM: AppLanguage get() = fromCode(java.util.Locale.getDefault().language)

        /** The language stored under this tag, or null when none matches. */
        fun fromTag(tag: String): AppLanguage? = entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) }

        /**
         * A null or unknown code gives ENGLISH. An exact code match, ignoring case, is tried
         * first. Then the language code alone or its hyphen and underscore forms are tried, so
         * "PT-br" gives PORTUGUESE_BRAZIL.
         */
        fun fromCode(code: String?): AppLanguage {
            if (code == null) return DEFAULT
            return entries.find { it.code.equals(code, ignoreCase = true) }
                ?: when (code.lowercase()) {
                    "pt", "pt-br", "pt_br" -> PORTUGUESE_BRAZIL
                    "es", "es-es", "es_es" -> SPANISH_SPAIN
                    "fr", "fr-fr", "fr_fr" -> FRENCH
                    else -> DEFAULT
                }
        }
    }
}

/**
 * Composition Local for language
 */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.DEFAULT }
