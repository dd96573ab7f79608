package br.com.pritevo.assistente

import android.app.Application
import android.content.Intent
import android.graphics.drawable.AdaptiveIconDrawable
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: Application

    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Prefs.saveExtra(app, "", "*/")
    }

    /** Abre a tela como o launcher: pela intent de abertura que o manifesto declara. */
    private fun start(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun MainActivity.all() = views(window.decorView)
    private fun MainActivity.text(s: String) = all().filterIsInstance<TextView>().first { it.text.toString() == s }
    private fun MainActivity.field(label: String): EditText = all().let { it[it.indexOf(text(label)) + 1] as EditText }
    private fun MainActivity.click(s: String) = text(s).performClick()

    @Test fun startsFromTheManifestWithItsThemeAndIcon() {
        val a = start()
        assertNotNull(a.actionBar)
        assertEquals(R.style.AppTheme, app.applicationInfo.theme)
        assertTrue(app.getDrawable(app.applicationInfo.icon) is AdaptiveIconDrawable)
        a.click("Permitir acesso às notificações")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun savesTheSettingsAndTheMode() {
        Prefs.save(app, "", "", "", "claude", 3, 8, 20)
        val a = start()
        a.field("Servidor (URL)").setText("http://127.0.0.1:9")
        a.field("Palavra de chamada").setText("robô")
        a.field("Espera mínima (s)").setText("")
        a.field("Espera máxima (s)").setText("12")
        a.field("Intervalo entre respostas ao mesmo contato (s)").setText("x")
        a.field("Regras (tipo|padrão|resposta)").setText("# nota\ncontém|oi|Olá")
        a.field("Hora de início").setText("30")
        a.field("Marca antes de cada resposta").setText(" [bot] ")
        a.click("Claude"); a.click("Avisar o Tasker"); a.click("Ausente (atende todos)")
        a.click("Salvar")
        assertEquals(listOf("http://127.0.0.1:9", "robô", "[bot]", "claude"),
            listOf(Prefs.serverUrl(app), Prefs.triggerWord(app), Prefs.replyPrefix(app), Prefs.aiProvider(app)))
        assertEquals(listOf(3, 12, 20, 23, 2), listOf(Prefs.delayMin(app), Prefs.delayMax(app), Prefs.cooldownSec(app), Prefs.hourStart(app), Prefs.mode(app)))
        assertTrue(Prefs.taskerOn(app))
        assertTrue(a.all().any { it is TextView && it.text.endsWith("\ncontem|oi|Olá") })
        a.click("Assistente ligado")
        assertEquals(0, Prefs.mode(app))
    }

    @Test fun contactCardsAreAddedAndRemoved() {
        val a = start()
        val input = a.all().filterIsInstance<EditText>().first { it.hint == "nome ou número" }
        val add = a.all().first { it is Button && it.text == "Adicionar" }
        for (s in listOf("Ana", "+55 11 91234-5678", "  ")) { input.setText(s); add.performClick() }
        (a.text("Ana").parent as ViewGroup).getChildAt(1).performClick()
        a.click("Salvar")
        assertEquals("+55 11 91234-5678", Prefs.exclusions(app))
        assertEquals("", input.text.toString())
    }

    @Test fun showsClearsAndExportsTheLog() {
        Prefs.addLog(app, "Ana", "oi", "olá", "respondido (regra)")
        val a = start()
        assertTrue(a.all().any { it is TextView && it.text.toString() == Prefs.logText(app) && "Ana" in it.text })
        a.click("Exportar CSV")
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Prefs.logCsv(app), send.getStringExtra(Intent.EXTRA_TEXT))
        a.click("Limpar")
        a.text("Nada ainda.")
    }
}
