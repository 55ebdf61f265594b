/*
 * Keeps one process-wide locale and reduces any locale to a fixed set of supported regional
 * locales. setLanguage maps the incoming locale to its canonical form before storing it, and
 * getLanguage applies the same mapping again on read. The stored value starts as the device
 * default, so getLanguage is the only path that can hand back a locale outside the list.
 */
package com.draviza.sdk.model

import java.util.Locale

object BBGLanguage {

    private var locale = Locale.getDefault()

    /**
     * Only the language code is read, plus the region or script for Chinese; for example pt-BR
     * becomes pt-PT and en-GB becomes Locale.US, and any language not listed is also stored as
     * Locale.US.
     */
    fun setLanguage(lc: Locale) {
        locale = when (lc.language) {
            "zh" -> {
                // Chinese with region CN, SG or script "Hans" maps to simplified; any other region,
                // including none, maps to traditional.
                if ((lc.country == "CN") || (lc.country == "SG") || (lc.script == "Hans")) {
                    Locale.SIMPLIFIED_CHINESE
                } else {
                    Locale.TRADITIONAL_CHINESE
                }
            }
            "ja" -> {
                Locale.JAPAN
            }
            "ko" -> {
                Locale.KOREA
            }
            "fr" -> {
                Locale.FRANCE
            }
            "en" -> {
                Locale.US
            }
            "de" -> {
                Locale.GERMANY
            }
            "it" -> {
                Locale.ITALY
            }
            "es" -> {
                Locale.forLanguageTag("es-ES")
            }
            "pt" -> {
                Locale.forLanguageTag("pt-PT")
            }
            "ru" -> {
                Locale.forLanguageTag("ru-RU")
            }
            "nl" -> {
                Locale.forLanguageTag("nl-NL")
            }
            else -> Locale.US
        }
    }

    fun getLanguage(): Locale {
        return when(locale.language) {
            "zh" -> {
                if ((locale.country == "CN") || (locale.country == "SG") || (locale.script == "Hans")) {
                    Locale.SIMPLIFIED_CHINESE
                } else {
                    Locale.TRADITIONAL_CHINESE
                }
            }
            "ja" -> {
                Locale.JAPAN
            }
            "ko" -> {
                Locale.KOREA
            }
            "fr" -> {
                Locale.FRANCE
            }
            "en" -> {
                Locale.US
            }
            "de" -> {
                Locale.GERMANY
            }
            "it" -> {
                Locale.ITALY
            }
            "es" -> {
                Locale.forLanguageTag("es-ES")
            }
            "pt" -> {
                Locale.forLanguageTag("pt-PT")
            }
            "ru" -> {
                Locale.forLanguageTag("ru-RU")
            }
            "nl" -> {
                Locale.forLanguageTag("nl-NL")
            }
            else -> {
                // Reachable only while the device default is still stored, since every setLanguage
                // result has a listed language; a default of sv-SE, for example, is returned
                // unchanged.
                locale
            }
        }
    }
}
