/*
 * Parses stored JSON settings for overlay translation and decides, for a detected language, which
 * way to translate. parse returns null for blank input, invalid JSON, or any missing one of the
 * four language keys, so every built config has from, to, a and b, which lets direction call
 * getValue safely. Variants and context fields are optional and default to null, empty strings or
 * an empty term list. direction picks the from/to or a/b pair by mode and swaps the pair when the
 * detected language matches its second member.
 */
package com.rendavo.mobile.capture

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal data class OverlayTranslationConfig(
    val mode: String,
    val languages: Map<String, String>,
    val languageVariants: Map<String, String?>,
    val domain: String,
    val customInstructions: String,
    val translationTerms: List<OverlayTranslationTerm>,
) {
    companion object {
        private const val MODE_FROM_TO = "translate-from-to"

        fun parse(raw: String?): OverlayTranslationConfig? {
            if (raw.isNullOrBlank()) return null
            // The catch covers the JSONObject constructor throwing on text that is not a JSON
            // object.
            return try {
                parseObject(JSONObject(raw))
            } catch (error: Exception) {
                null
            }
        }

        private fun parseObject(root: JSONObject): OverlayTranslationConfig? {
            val languagesObject = root.optJSONObject("languages") ?: return null
            val variantsObject = root.optJSONObject("languageVariants") ?: JSONObject()
            val context = root.optJSONObject("context") ?: JSONObject()
            val keys = listOf("from", "to", "a", "b")
            val languages = linkedMapOf<String, String>()
            for (key in keys) {
                // One missing or blank key aborts the whole parse with null instead of returning a
                // partial config.
                languages[key] = languagesObject.nonBlank(key) ?: return null
            }
            val variants = linkedMapOf<String, String?>()
            for (key in keys) variants[key] = variantsObject.nonBlank(key)
            return OverlayTranslationConfig(
                mode = if (root.optString("mode") == MODE_FROM_TO) MODE_FROM_TO else "translate-between",
                languages = languages,
                languageVariants = variants,
                domain = context.stringOrEmpty("domain"),
                customInstructions = context.stringOrEmpty("translationInstructions"),
                translationTerms = parseTerms(context.optJSONArray("translationTerms")),
            )
        }

        private fun parseTerms(values: JSONArray?): List<OverlayTranslationTerm> {
            if (values == null) return emptyList()
            // Entries that are not objects or have a blank source or target are dropped; the rest
            // keep their order.
            return (0 until values.length()).mapNotNull { index ->
                val value = values.optJSONObject(index) ?: return@mapNotNull null
                OverlayTranslationTerm(
                    value.nonBlank("source") ?: return@mapNotNull null,
                    value.nonBlank("target") ?: return@mapNotNull null,
                )
            }
        }
    }

    // Translates away from whichever configured language the detected language matches.
    fun direction(detectedLanguage: String?): OverlayTranslationDirection {
        val (firstKey, secondKey) = if (mode == MODE_FROM_TO) "from" to "to" else "a" to "b"
        // Example: mode between, a="en", b="es-MX", detected "es": both reduce to "es", so source
        // is b and target is a. Detected null or "fr" keeps source a, target b.
        val targetIsSecond = detectedLanguage.languageMatches(languages.getValue(secondKey))
        val sourceKey = if (targetIsSecond) secondKey else firstKey
        val targetKey = if (targetIsSecond) firstKey else secondKey
        return OverlayTranslationDirection(
            sourceLanguage = languages.getValue(sourceKey),
            sourceLanguageVariant = validVariant(sourceKey),
            targetLanguage = languages.getValue(targetKey),
            targetLanguageVariant = validVariant(targetKey),
        )
    }

    private fun validVariant(field: String): String? {
        val variant = languageVariants[field] ?: return null
        // A variant is kept only if its base language equals the configured one: "pt-BR" for "pt"
        // is kept, "en-GB" for "pt" gives null.
        return variant.takeIf { it.languageMatches(languages.getValue(field)) }
    }
}

private fun String?.languageMatches(selected: String): Boolean {
    return !isNullOrBlank() && canonicalLanguage(this) == canonicalLanguage(selected)
}

private fun canonicalLanguage(value: String): String {
    // Only the base subtag is compared, e.g. " EN_us" becomes "en".
    return value.trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
}

private fun JSONObject.nonBlank(name: String): String? {
    if (!has(name) || isNull(name)) return null
    return optString(name).trim().takeIf { it.isNotEmpty() }
}

private fun JSONObject.stringOrEmpty(name: String): String {
    // Unlike nonBlank, the value is not trimmed and may be blank; a present null still gives "".
    return if (!has(name) || isNull(name)) "" else optString(name)
}
