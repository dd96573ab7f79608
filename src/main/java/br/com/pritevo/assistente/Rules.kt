/*
 * Turns the user-edited rules text into Rule records, finds the first one that hits an incoming
 * message, and builds the reply text. parse skips blank, comment and malformed lines; match
 * compares lowercased, accent-stripped text for contem, exato and similar, while regex rules run
 * on the raw message. Order in the text is priority, because match returns on the first hit, and
 * fill then picks one alternative at random and substitutes the placeholders.
 */
package br.com.pritevo.assistente

import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Motor de regras: casa a mensagem recebida com padrões e escolhe uma resposta (com variáveis). */
object Rules {

    data class Rule(val type: String, val pattern: String, val reply: String)

    fun parse(text: String): List<Rule> = text.lines().mapNotNull { raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return@mapNotNull null
        /**
         * Limit 3 lets the reply keep its own '|' characters, so "contem|oi|Olá||Oi" yields the
         * reply "Olá||Oi".
         */
        val parts = line.split("|", limit = 3)
        if (parts.size < 3) return@mapNotNull null
        /**
         * Only the type is normalized, so "Contém" works as "contem"; the pattern stays raw
         * because regex rules need it unchanged.
         */
        Rule(norm(parts[0]), parts[1].trim(), parts[2].trim())
    }

    private fun norm(s: String) = Normalizer.normalize(s.lowercase(Locale("pt", "BR")).trim(), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")

    // similaridade simples por distância de Levenshtein (tolerância a erro de digitação)
    private fun similarity(a: String, b: String): Double {
        if (a.isEmpty() && b.isEmpty()) return 1.0
        // Single-row Levenshtein DP; the score is 1 minus distance over the longer length, e.g.
        // "horario" vs "horarios" is 1 - 1/8 = 0.875, which passes the 0.8 bar, while empty vs
        // non-empty scores 0.
        val dp = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var prev = dp[0]; dp[0] = i
            for (j in 1..b.length) {
                val tmp = dp[j]
                dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1)
                prev = tmp
            }
        }
        return 1.0 - dp[b.length].toDouble() / maxOf(a.length, b.length)
    }

    fun match(rules: List<Rule>, message: String): Rule? {
        val m = norm(message)
        for (r in rules) {
            val hit = when (r.type) {
                "contem" -> m.contains(norm(r.pattern))
                "exato" -> m == norm(r.pattern)
                "similar" -> similarity(m, norm(r.pattern)) >= 0.8
                "padrao", "regex" -> try { Regex(r.pattern, RegexOption.IGNORE_CASE).containsMatchIn(message) } catch (e: Exception) { false }
                else -> false
            }
            if (hit) return r
        }
        return null
    }

    /** Sorteia uma variação (separada por ||) e preenche as variáveis %nome% %hora% %data% %mensagem%. */
    fun fill(reply: String, sender: String, message: String): String {
        val options = reply.split("||").map { it.trim() }.filter { it.isNotEmpty() }
        // A reply with no non-empty alternative yields an empty string.
        val chosen = options.randomOrNull() ?: return ""
        val now = Date()
        val hora = SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(now)
        val data = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(now)
        // Replacements run in sequence, so text brought in by %nome% or %mensagem% is itself
        // scanned for %hora% and %data%.
        return chosen
            .replace("%nome%", sender)
            .replace("%mensagem%", message)
            .replace("%hora%", hora)
            .replace("%data%", data)
    }
}
