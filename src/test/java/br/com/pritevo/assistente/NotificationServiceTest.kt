package br.com.pritevo.assistente

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import java.net.ServerSocket
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private lateinit var app: Application
    private lateinit var service: NotificationService
    private var id = 0

    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Prefs.save(app, "", "", "", "claude", 0, 0, 0)
        Prefs.saveExtra(app, "", "*/")
        Prefs.saveMore(app, "contem|horário|Oi %nome%, sobre \"%mensagem%\": 8h às 18h", false, "", false, 8, 22, false)
        Prefs.setMode(app, 2)
        service = Robolectric.buildService(NotificationService::class.java).create().bind().get()
    }

    /** Posta uma notificação como o WhatsApp: título = remetente, texto, botão de responder com RemoteInput. */
    private fun post(sender: String, text: String, pkg: String = "com.whatsapp", sameId: Boolean = false, edit: (Notification) -> Unit = {}) {
        val reply = PendingIntent.getBroadcast(app, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE)
        val action = Notification.Action.Builder(null, "Responder", reply).addRemoteInput(RemoteInput.Builder("answer").build()).build()
        val n = Notification.Builder(app, "msgs").setContentTitle(sender).setContentText(text).addAction(action).build().also(edit)
        if (!sameId) id++
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, 0L))
    }

    private fun sent() = shadowOf(app).broadcastIntents.filter { it.action == "reply" }
        .map { RemoteInput.getResultsFromIntent(it)!!.getCharSequence("answer").toString() }

    private fun waitLog(status: String): String {
        repeat(200) { val log = Prefs.logText(app); if (status in log) return log; Thread.sleep(25) }
        fail("\"$status\" não está no histórico:\n" + Prefs.logText(app)); return ""
    }

    @Test fun ownCommandsSwitchModeAndAreNotAnswered() {
        post("Você", "/chamado"); assertEquals(1, Prefs.mode(app))
        post("Ana (você)", " /AUSENTE "); assertEquals(2, Prefs.mode(app))
        post("Você", "/desligar"); assertEquals(0, Prefs.mode(app))
        post("Você", "horário?")
        assertEquals(0, Prefs.mode(app))
        assertEquals(emptyList<String>(), sent())
    }

    @Test fun calledModeNeedsTriggerWordOrPrefixAndOffAnswersNobody() {
        Prefs.saveMore(app, "exato|preço|Dez reais\ncontem|claude|Pois não?", false, "", false, 8, 22, false)
        Prefs.setMode(app, 1)
        post("Ana", "qual o preço?")
        waitLog("ignorado (não chamou: falta a palavra \"claude\" ou o código)")
        post("Bia", "Oi CLAUDE!")
        post("Caio", "*/ preço")
        waitLog("Caio • respondido (regra)")
        post("Dora", "claudete")
        waitLog("Dora • ignorado (não chamou")
        Prefs.setMode(app, 0)
        post("Edu", "claude")
        waitLog("Edu • ignorado (assistente desligado)")
        assertEquals(listOf("Pois não?", "Dez reais"), sent())
    }

    @Test fun ruleReplyIsFilledAndPrefixed() {
        Prefs.setReplyPrefix(app, "[robô]")
        post("Ana", "Qual o horario?")
        waitLog("respondido (regra)")
        assertEquals(listOf("[robô] Oi Ana, sobre \"Qual o horario?\": 8h às 18h"), sent())
    }

    @Test fun welcomeGoesToFirstContactInAwayModeOnly() {
        Prefs.saveMore(app, "", false, "Bem-vindo, %nome%!", false, 8, 22, false)
        post("Ana", "oi")
        waitLog("respondido (boas-vindas)")
        post("Ana", "oi de novo")
        waitLog("sem resposta")
        Prefs.setMode(app, 1)
        post("Bia", "oi claude")
        waitLog("Bia • sem resposta")
        assertEquals(listOf("Bem-vindo, Ana!"), sent())
    }

    @Test fun aiServerAnswersWithKnowledgeAndRefusesWrongKey() {
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", "stubs/assistant_server.py", "$port", "chave-certa").start()
        try {
            server.inputStream.bufferedReader().readLine()
            Prefs.save(app, "http://127.0.0.1:$port", "chave-certa", "", "claude", 0, 0, 0)
            Prefs.saveMore(app, "", true, "", false, 8, 22, false)
            Prefs.setAiProvider(app, "claude")
            Prefs.setKnowledge(app, "Horário: 8h às 18h\nEndereço: Rua das Flores, 10")
            post("Ana", "Qual o endereço?")
            waitLog("respondido (IA Claude)")
            Prefs.save(app, "http://127.0.0.1:$port", "chave-errada", "", "claude", 0, 0, 0)
            post("Bia", "Qual o endereço?")
            waitLog("Bia • erro: servidor respondeu HTTP 401")
            assertEquals(listOf("Endereço: Rua das Flores, 10"), sent())
        } finally {
            server.destroy()
        }
    }

    @Test fun filtersIgnoreWhatIsNotADirectNewMessage() {
        post("Ana", "horário?", pkg = "com.example.chat")
        post("Grupo", "horário?") { it.extras.putBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, true) }
        waitLog("Grupo • ignorado (grupo)")
        post("Bia", "horário?") { it.flags = it.flags or Notification.FLAG_GROUP_SUMMARY }
        post("Caio", "horário?")
        post("Caio", "horário?", sameId = true)
        waitLog("Caio • respondido (regra)")
        Prefs.save(app, "", "", "", "claude", 0, 0, 60)
        post("Dora", "horário?")
        post("Dora", "horário de novo?")
        waitLog("Dora • ignorado (muito rápido)")
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        Prefs.saveMore(app, Prefs.rulesText(app), false, "", true, (h + 1) % 24, (h + 2) % 24, false)
        post("Edu", "horário?")
        waitLog("Edu • fora do horário")
        assertEquals(2, sent().size)
        assertTrue("Ana" !in Prefs.logText(app) && "Bia" !in Prefs.logText(app))
    }

    @Test fun contactListsIgnoreOrRestrictSenders() {
        Prefs.saveExtra(app, "Loja Aurora, +55 (11) 98888-7777", "*/")
        post("loja aurora", "horário?")
        post("+55 11 98888-7777", "horário?")
        assertEquals(2, Prefs.logText(app).split("ignorado (está na lista de ignorados)").size - 1)
        Prefs.setOnlyList(app, "Ana")
        post("Bia", "horário?")
        waitLog("Bia • ignorado (fora da lista 'responder só estes')")
        post("Ana", "horário?")
        waitLog("Ana • respondido (regra)")
        assertEquals(1, sent().size)
    }

    @Test fun taskerGetsEachHandledMessage() {
        Prefs.saveMore(app, Prefs.rulesText(app), false, "", false, 8, 22, true)
        post("Ana", "*/horário?")
        waitLog("respondido (regra)")
        val b = shadowOf(app).broadcastIntents.single { it.action == "br.com.example.assistente.MENSAGEM" }
        assertEquals("net.dinglisch.android.taskerm", b.`package`)
        assertEquals(listOf("Ana", "horário?", "Oi Ana, sobre \"horário?\": 8h às 18h"), listOf("sender", "message", "reply").map { b.getStringExtra(it) })
    }

    @Test fun logKeepsNewestFirstAtMost80AndQuotesCsv() {
        for (i in 1..81) Prefs.addLog(app, "c$i", "", "", "s")
        Prefs.addLog(app, "Ana \"A\"", "a;b\nc", "ok", "respondido")
        val csv = Prefs.logCsv(app).lines()
        assertEquals(82, csv.size)
        assertTrue(csv[1].endsWith(";\"Ana \"\"A\"\"\";\"respondido\";\"a;b c\";\"ok\""))
        assertTrue(csv[2].contains("\"c81\"") && csv[80].contains("\"c3\""))
        assertTrue(Prefs.logText(app).substringAfter(" • ").startsWith("Ana \"A\" • respondido\n  recebeu: a;b\nc\n  respondeu: ok\n"))
        Prefs.clearLog(app)
        assertEquals("Nada ainda.", Prefs.logText(app))
    }
}
