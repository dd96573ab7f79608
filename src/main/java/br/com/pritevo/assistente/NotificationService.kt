/*
 * Watches notifications from the two WhatsApp packages and answers direct chats automatically
 * through each notification's own reply button. handle runs a chain of filters on the listener
 * thread: group summaries, group chats, self-sent mode commands, the off mode, exclusion and only
 * lists, the trigger word or prefix, duplicates, the per-sender cooldown and the schedule. It
 * reads every setting from Prefs first, then hands the work to a single background executor. There
 * the reply comes from a rule, a welcome text or Http.ask; it is sent after a random delay and
 * stored in a short per-sender history that feeds later Http.ask calls. seen, lastReply and hist
 * are shared between both threads and are guarded by synchronized blocks.
 */
package br.com.pritevo.assistente

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.Calendar
import java.util.concurrent.Executors
import kotlin.random.Random

class NotificationService : NotificationListenerService() {

    /**
     * A single thread runs replies one at a time in submission order, so the sleep before each
     * send also postpones every reply queued behind it.
     */
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * Maps a duplicate key to the time it was first seen; entries older than five minutes are
     * purged on each check.
     */
    private val seen = LinkedHashMap<String, Long>()
    /**
     * Holds the time of the last accepted message per sender. It is set before the reply-button
     * and schedule checks, so messages dropped by those checks still restart the cooldown.
     */
    private val lastReply = HashMap<String, Long>()
    /**
     * Holds "user" and "assistant" pairs per sender, trimmed to the newest 10 entries, which is
     * five exchanges.
     */
    private val hist = HashMap<String, ArrayList<Pair<String, String>>>()

    override fun onListenerConnected() {
        Prefs.addLog(this, "app", "", "", "serviço de notificações conectado")
    }

    override fun onDestroy() {
        // Replies already queued still run, but new execute calls are rejected.
        exec.shutdown()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        try {
            // The log line is written before handle, so every WhatsApp notification is logged even
            // when handle drops it.
            if (sbn.packageName == "com.whatsapp.w4b" || sbn.packageName == "com.whatsapp")
                Prefs.addLog(this, "?", "", "", "notificação do WhatsApp recebida")
            handle(sbn)
        } catch (e: Exception) {
            Prefs.addLog(this, "?", "", "", "erro: ${e.message}")
        }
    }

    /** Pega a última mensagem da lista de mensagens (EXTRA_MESSAGES). */
    private fun lastMessage(extras: Bundle): String? {
        // Messaging-style notifications carry the whole conversation; only the last bundle's
        // "text" is used, and handle falls back to EXTRA_TEXT when this returns null.
        val msgs = extras.getParcelableArray(Notification.EXTRA_MESSAGES) ?: return null
        val last = msgs.lastOrNull() as? Bundle ?: return null
        return last.getCharSequence("text")?.toString()
    }

    /** Acha o botão "Responder": primeiro pela ação semântica de responder, depois a primeira com entrada de texto. */
    private fun findReplyAction(n: Notification): Notification.Action? {
        val actions = n.actions ?: return null
        // Only actions with remote inputs can carry typed text. A semantic reply action is
        // preferred, otherwise the first such action is used.
        val withInput = actions.filter { !it.remoteInputs.isNullOrEmpty() }
        return withInput.firstOrNull { it.semanticAction == Notification.Action.SEMANTIC_ACTION_REPLY }
            ?: withInput.firstOrNull()
    }

    private fun handle(sbn: StatusBarNotification) {
        if (sbn.packageName != "com.whatsapp.w4b" && sbn.packageName != "com.whatsapp") return
        val n = sbn.notification ?: return
        // A summary bundles several chats and would duplicate the per-chat notifications.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val extras = n.extras ?: return
        val sender = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim() ?: return
        val text = lastMessage(extras)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            ?: return

        val isGroup = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false) ||
            extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE) != null
        if (isGroup) { Prefs.addLog(this, sender, text, "", "ignorado (grupo)"); return }

        // Comandos enviados por você mesmo (título "Você" ou "(você)"): só mudam o modo e nunca respondem.
        val isSelf = sender.contains("(você)", ignoreCase = true) || sender.equals("Você", ignoreCase = true)
        // Commands must match exactly after trimming and lowercasing, so " /Ausente " sets mode 2.
        // Any other text from self is dropped without a log entry.
        if (isSelf) {
            when (text.trim().lowercase()) {
                "/ausente" -> { Prefs.setMode(this, 2); Prefs.addLog(this, "Você", text.trim().lowercase(), "", "modo AUSENTE (atende todos)") }
                "/chamado", "/ligar" -> { Prefs.setMode(this, 1); Prefs.addLog(this, "Você", text.trim().lowercase(), "", "modo CHAMADO") }
                "/desligar" -> { Prefs.setMode(this, 0); Prefs.addLog(this, "Você", text.trim().lowercase(), "", "assistente DESLIGADO") }
            }
            return
        }

        val mode = Prefs.mode(this)
        if (mode == 0) { Prefs.addLog(this, sender, text, "", "ignorado (assistente desligado)"); return }

        val word = Prefs.triggerWord(this)
        // Word boundaries make the word "bot" match "oi Bot!" but not "robot", and Regex.escape
        // keeps symbols in the word literal.
        val called = Regex("\\b" + Regex.escape(word) + "\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)
        val prefix = Prefs.prefix(this)
        val hasPrefix = prefix.isNotEmpty() && text.trimStart().startsWith(prefix)
        // With prefix "!", the text "  !preço" becomes "preço"; without a prefix the raw text is
        // used.
        val cleaned = if (hasPrefix) text.trimStart().removePrefix(prefix).trim() else text

        if (ContactList.matches(Prefs.exclusions(this), sender)) { Prefs.addLog(this, sender, text, "", "ignorado (está na lista de ignorados)"); return }
        val only = Prefs.onlyList(this)
        if (only.isNotBlank() && !ContactList.matches(only, sender)) { Prefs.addLog(this, sender, text, "", "ignorado (fora da lista 'responder só estes')"); return }

        val triggered = called || hasPrefix
        // Mode 1 needs the word or the prefix, while mode 2 answers everyone who passed the list
        // checks.
        if (mode == 1 && !triggered) { Prefs.addLog(this, sender, text, "", "ignorado (não chamou: falta a palavra \"$word\" ou o código)"); return }

        val away = mode == 2

        val now = System.currentTimeMillis()
        // Adding the text hash gives an updated notification with a new message a new key, while a
        // repost with the same text within five minutes is dropped silently.
        val key = sbn.key + "|" + text.hashCode()
        synchronized(seen) {
            seen.entries.removeAll { now - it.value > 5 * 60 * 1000 }
            if (seen.containsKey(key)) return
            seen[key] = now
        }
        val cool = Prefs.cooldownSec(this) * 1000L
        synchronized(lastReply) {
            val prev = lastReply[sender] ?: 0L
            // With a 10 s cooldown, a previous reply at 1000 ms and now at 8000 ms, the gap of
            // 7000 is below 10000, so the message is ignored. A cooldown of 0 never blocks.
            if (now - prev < cool) { Prefs.addLog(this, sender, text, "", "ignorado (muito rápido)"); return }
            lastReply[sender] = now
        }

        val action = findReplyAction(n)
        if (action == null) { Prefs.addLog(this, sender, text, "", "sem botão de responder na notificação"); return }

        if (away && Prefs.useSchedule(this)) {
            val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val a = Prefs.hourStart(this)
            val b = Prefs.hourEnd(this)
            // With a=22 and b=6, the window wraps past midnight: hour 23 and hour 3 are inside,
            // hour 12 is outside. When a equals b, the range is empty and no hour is inside.
            val inside = if (a <= b) (h in a until b) else (h !in b until a)
            if (!inside) { Prefs.addLog(this, sender, text, "", "fora do horário"); return }
        }

        val dMin = Prefs.delayMin(this)
        // Clamping keeps the random range below non-empty.
        val dMax = maxOf(dMin, Prefs.delayMax(this))
        // All settings are read here, so the background task works on values taken when the
        // message arrived.
        val rules = Rules.parse(Prefs.rulesText(this))
        val rule = Rules.match(rules, cleaned)
        val welcome = if (away) Prefs.welcome(this) else ""
        val first = welcome.isNotEmpty() && Prefs.firstContact(this, sender)
        val url = Prefs.serverUrl(this)
        val appKey = Prefs.appKey(this)
        val useAi = Prefs.useAi(this)
        val provider = Prefs.aiProvider(this)
        val info = Prefs.knowledge(this)
        val tasker = Prefs.taskerOn(this)

        exec.execute {
            try {
                var reply = ""
                var via = "respondido"
                // Precedence is rule, then welcome, then AI. If none applies and AI is off, the
                // reply stays empty.
                when {
                    rule != null -> { reply = Rules.fill(rule.reply, sender, cleaned); via = "respondido (regra)" }
                    first -> { reply = Rules.fill(welcome, sender, cleaned); via = "respondido (boas-vindas)" }
                    useAi && url.isNotEmpty() -> {
                        // Copying under the lock lets the network call run without holding hist.
                        val h = synchronized(hist) { ArrayList(hist[sender] ?: emptyList()) }
                        reply = Http.ask(url, appKey, sender, cleaned, false, away, h, provider, info)
                        // The single executor means no other ask call from this service runs
                        // between the call and this read.
                        via = when (Http.lastVia) { "gemini" -> "respondido (IA Gemini)"; "claude" -> "respondido (IA Claude)"; else -> "respondido (IA)" }
                    }
                    useAi -> { Prefs.addLog(this, sender, text, "", "servidor não configurado"); return@execute }
                }

                // The broadcast goes out even when the reply is empty.
                if (tasker) {
                    sendBroadcast(Intent("br.com.example.assistente.MENSAGEM").apply {
                        setPackage("net.dinglisch.android.taskerm")
                        putExtra("sender", sender); putExtra("message", cleaned); putExtra("reply", reply)
                    })
                }
                if (reply.isBlank()) { Prefs.addLog(this, sender, text, "", "sem resposta (nenhuma regra e IA desligada ou servidor não quis)"); return@execute }

                // The upper bound of nextLong is exclusive, and the +1 makes dMax reachable: dMin
                // 2 and dMax 5 give 2000 to 5000 ms.
                Thread.sleep(Random.nextLong(dMin * 1000L, dMax * 1000L + 1L))
                val marca = Prefs.replyPrefix(this).trim()
                sendReply(action, if (marca.isEmpty()) reply else "$marca $reply")

                synchronized(hist) {
                    val list = hist.getOrPut(sender) { ArrayList() }
                    list.add("user" to cleaned); list.add("assistant" to reply)
                    // Drops the oldest entries first.
                    while (list.size > 10) list.removeAt(0)
                }
                Prefs.addLog(this, sender, text, reply, via)
            } catch (e: Exception) {
                Prefs.addLog(this, sender, text, "", "erro: ${e.message}")
            }
        }
    }

    /** Manda a resposta pelo botão "Responder" da notificação. */
    private fun sendReply(action: Notification.Action, text: String) {
        val inputs = action.remoteInputs ?: return
        val intent = Intent()
        val bundle = Bundle()
        // Every input gets the same text under its own result key.
        for (ri in inputs) bundle.putCharSequence(ri.resultKey, text)
        RemoteInput.addResultsToIntent(inputs, intent, bundle)
        // Sends the action's pending intent with the filled-in intent, which delivers the typed
        // results to the app.
        action.actionIntent.send(this, 0, intent)
    }
}
