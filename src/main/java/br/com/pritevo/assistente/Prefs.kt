/*
 * Stores the assistant's settings and a rolling reply history in one private SharedPreferences
 * file, reopening it through sp on every call and returning a built-in default when a key is
 * absent. Setters and the save functions write through edit().apply(), so readers see the new
 * value at once while the disk write happens asynchronously. The history is one JSON array string
 * under "log": addLog prepends to it under a lock, and logText and logCsv only read and render it.
 * firstContact both reads and rewrites a per-sender timestamp, so two calls in a row can give
 * different answers.
 */
package br.com.pritevo.assistente

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    private fun sp(c: Context) = c.getSharedPreferences("assistente", Context.MODE_PRIVATE)

    fun mode(c: Context) = sp(c).getInt("mode", 0)
    fun setMode(c: Context, m: Int) = sp(c).edit().putInt("mode", m).apply()
    /**
     * Any nonzero mode counts as enabled; setEnabled only ever writes 0 or 1, so other values can
     * come only from setMode.
     */
    fun enabled(c: Context) = mode(c) != 0
    fun setEnabled(c: Context, v: Boolean) = setMode(c, if (v) 1 else 0)

    fun exclusions(c: Context) = sp(c).getString(
        "exclusions",
        "+55 11 90000-0001,+55 11 90000-0002,+55 11 90000-0003,+55 11 90000-0004,Loja Aurora"
    ) ?: ""

    fun prefix(c: Context) = sp(c).getString("prefix", "*/") ?: "*/"

    fun saveExtra(c: Context, exclusions: String, prefix: String) {
        sp(c).edit().putString("exclusions", exclusions.trim()).putString("prefix", prefix.trim()).apply()
    }

    fun rulesText(c: Context) = sp(c).getString(
        "rules",
        "# tipo|padrão|resposta   (tipos: contem, exato, similar, regex)\n" +
        "# Use || para várias respostas (sorteia uma). Variáveis: %nome% %hora% %data% %mensagem%\n" +
        "# Exemplo:\n" +
        "# contem|horário|Oi %nome%! Aqui é o Claude, assistente do Marcos. Ele atende de segunda a sábado.\n"
    ) ?: ""

    fun useAi(c: Context) = sp(c).getBoolean("useAi", true)
    fun welcome(c: Context) = sp(c).getString("welcome", "") ?: ""
    fun useSchedule(c: Context) = sp(c).getBoolean("useSchedule", false)
    fun hourStart(c: Context) = sp(c).getInt("hourStart", 8)
    fun hourEnd(c: Context) = sp(c).getInt("hourEnd", 22)
    fun taskerOn(c: Context) = sp(c).getBoolean("taskerOn", false)
    /**
     * Any stored value other than "claude", including null, reads back as "gemini", and the setter
     * normalizes input the same way.
     */
    fun aiProvider(c: Context) = when (sp(c).getString("aiProvider", "gemini")) {
        "claude" -> "claude"; else -> "gemini"
    }
    fun setAiProvider(c: Context, v: String) = sp(c).edit().putString("aiProvider", if (v == "claude") "claude" else "gemini").apply()
    fun onlyList(c: Context) = sp(c).getString("onlyList", "") ?: ""
    fun setOnlyList(c: Context, v: String) = sp(c).edit().putString("onlyList", v.trim()).apply()
    fun knowledge(c: Context) = sp(c).getString("knowledge", "") ?: ""
    fun setKnowledge(c: Context, v: String) = sp(c).edit().putString("knowledge", v.trim()).apply()
    fun replyPrefix(c: Context) = sp(c).getString("replyPrefix", "") ?: ""
    fun setReplyPrefix(c: Context, v: String) = sp(c).edit().putString("replyPrefix", v.trim()).apply()

    /**
     * Both hours are clamped to 0..23 independently; nothing here requires hourStart to be before
     * hourEnd.
     */
    fun saveMore(c: Context, rules: String, useAi: Boolean, welcome: String, useSchedule: Boolean, hourStart: Int, hourEnd: Int, taskerOn: Boolean) {
        sp(c).edit()
            .putString("rules", rules).putBoolean("useAi", useAi).putString("welcome", welcome.trim())
            .putBoolean("useSchedule", useSchedule).putInt("hourStart", hourStart.coerceIn(0, 23))
            .putInt("hourEnd", hourEnd.coerceIn(0, 23)).putBoolean("taskerOn", taskerOn)
            .apply()
    }

    /** true se o remetente não foi visto nas últimas 12h (e já registra o contato). */
    fun firstContact(c: Context, sender: String): Boolean {
        // A missing key reads as 0, so the first call for a sender is always true. Example: last
        // seen at 08:00 and now 19:00 gives 11h, so false, and the stamp moves to 19:00; a sender
        // who writes every few hours keeps getting false.
        val k = "seen_$sender"; val now = System.currentTimeMillis()
        val prev = sp(c).getLong(k, 0L); sp(c).edit().putLong(k, now).apply()
        return now - prev > 12 * 60 * 60_000L
    }

    /** Histórico exportável em CSV (data;contato;status;recebeu;respondeu). */
    fun logCsv(c: Context): String {
        // An unparsable log gives a CSV with only the header row.
        val arr = try { JSONArray(sp(c).getString("log", "[]")) } catch (e: Exception) { JSONArray() }
        val sb = StringBuilder("data;contato;status;recebeu;respondeu\n")
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            sb.append(esc(o.optString("t"))).append(';').append(esc(o.optString("s"))).append(';')
              .append(esc(o.optString("st"))).append(';').append(esc(o.optString("i"))).append(';')
              .append(esc(o.optString("r"))).append('\n')
        }
        return sb.toString()
    }
    /**
     * Wraps each field in quotes, doubles inner quotes and turns newlines into spaces, so text
     * with ';' stays in one column and one row: He said "hi" becomes "He said ""hi""".
     */
    private fun esc(s: String) = "\"" + s.replace("\"", "\"\"").replace("\n", " ") + "\""

    /**
     * A blank stored value falls back to the default just like a missing one; appKey does the
     * same.
     */
    fun serverUrl(c: Context) = sp(c).getString("serverUrl", "")?.takeIf { it.isNotBlank() }
        ?: "https://assistant-server.example"
    fun appKey(c: Context) = sp(c).getString("appKey", "")?.takeIf { it.isNotBlank() } ?: "YOUR_APP_KEY"
    fun wifeNames(c: Context) = sp(c).getString("wifeNames", "Девушка,Жизнь,Clara") ?: ""
    fun triggerWord(c: Context) = sp(c).getString("triggerWord", "claude") ?: "claude"
    fun delayMin(c: Context) = sp(c).getInt("delayMin", 3)
    fun delayMax(c: Context) = sp(c).getInt("delayMax", 8)
    fun cooldownSec(c: Context) = sp(c).getInt("cooldownSec", 20)

    fun save(
        c: Context, serverUrl: String, appKey: String, wifeNames: String, triggerWord: String,
        delayMin: Int, delayMax: Int, cooldownSec: Int
    ) {
        // delayMax is raised to at least delayMin (min 5, max 2 stores 5 and 5), a blank trigger
        // word becomes "claude", and cooldownSec is stored unchecked.
        sp(c).edit()
            .putString("serverUrl", serverUrl.trim())
            .putString("appKey", appKey.trim())
            .putString("wifeNames", wifeNames.trim())
            .putString("triggerWord", triggerWord.trim().ifEmpty { "claude" })
            .putInt("delayMin", delayMin).putInt("delayMax", maxOf(delayMin, delayMax))
            .putInt("cooldownSec", cooldownSec)
            .apply()
    }

    // Log (JSON array, mais recentes primeiro). Guarda origem, status e o que chegou x o que foi respondido.
    private val lock = Any()
    fun addLog(c: Context, sender: String, incoming: String, reply: String, status: String) {
        // The lock covers the read-modify-write of the whole array, so two addLog calls in this
        // process cannot both read the old array and drop one entry.
        synchronized(lock) {
            val arr = try { JSONArray(sp(c).getString("log", "[]")) } catch (e: Exception) { JSONArray() }
            val item = JSONObject()
                .put("t", SimpleDateFormat("dd/MM HH:mm:ss", Locale("pt", "BR")).format(Date()))
                .put("s", sender)
                .put("i", incoming)   // o que chegou
                .put("r", reply)      // o que foi respondido
                .put("st", status)
            val out = JSONArray(); out.put(item)
            // Keeps at most 79 older entries behind the new one, capping the log at 80, newest
            // first.
            for (i in 0 until minOf(arr.length(), 79)) out.put(arr.get(i))
            sp(c).edit().putString("log", out.toString()).apply()
        }
    }

    fun logText(c: Context): String {
        val arr = try { JSONArray(sp(c).getString("log", "[]")) } catch (e: Exception) { JSONArray() }
        // Also reached when the stored log cannot be parsed, since that yields an empty array.
        if (arr.length() == 0) return "Nada ainda."
        return buildString {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                append(o.optString("t")).append(" • ").append(o.optString("s")).append(" • ").append(o.optString("st")).append('\n')
                if (o.optString("i").isNotEmpty()) append("  recebeu: ").append(o.optString("i")).append('\n')
                if (o.optString("r").isNotEmpty()) append("  respondeu: ").append(o.optString("r")).append('\n')
                append('\n')
            }
        }
    }
    /**
     * Writes an empty array literal rather than removing the key, so every reader parses it to
     * zero entries.
     */
    fun clearLog(c: Context) = sp(c).edit().putString("log", "[]").apply()
}
