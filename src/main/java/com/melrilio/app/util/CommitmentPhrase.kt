/*
 * Holds the ordered commitment phrases and checks typed text against them, ignoring case,
 * punctuation and extra spacing.
 */
package com.melrilio.app.util

object CommitmentPhrase {
    val PHRASES = listOf(
        "I will not waste my time.",
        "I will not waste my potential.",
        "My life is in my control.",
        "I can and will achieve great things.",
        "I will not fall a slave to my desires."
    )

    fun matches(input: String, target: String): Boolean {
        return normalize(input) == normalize(target)
    }

    fun matchesAll(inputs: List<String>): Boolean {
        if (inputs.size != PHRASES.size) return false
        // Order matters: each input is compared only with the phrase at the same index.
        return inputs.indices.all { index -> matches(inputs[index], PHRASES[index]) }
    }

    fun normalize(text: String): String {
        val normalized = StringBuilder(text.length)
        var previousWasSpace = false
        text.lowercase().forEach { char ->
            if (char.isLetterOrDigit()) {
                normalized.append(char)
                previousWasSpace = false
            } else if (!previousWasSpace && normalized.isNotEmpty()) {
                normalized.append(' ')
                previousWasSpace = true
            }
        }
        return normalized.toString().trim()
    }
}
