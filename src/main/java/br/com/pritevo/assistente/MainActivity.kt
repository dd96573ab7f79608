package br.com.pritevo.assistente

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/** Tela única do app: modo, configurações, listas de contatos, acesso às notificações e histórico. */
class MainActivity : Activity() {

    private lateinit var root: LinearLayout
    private lateinit var logView: TextView
    private lateinit var rulesView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(root) })

        val on = Switch(this).apply { text = "Assistente ligado"; isChecked = Prefs.enabled(this@MainActivity) }
        val modes = RadioGroup(this)
        for (s in listOf("Desligado", "Chamado (só quem chama)", "Ausente (atende todos)")) modes.addView(RadioButton(this).apply { text = s })
        fun showMode() { (modes.getChildAt(Prefs.mode(this)) as RadioButton).isChecked = true }
        showMode()
        modes.setOnCheckedChangeListener { g, id -> Prefs.setMode(this, g.indexOfChild(g.findViewById(id))); on.isChecked = Prefs.enabled(this) }
        on.setOnCheckedChangeListener { _, v -> if (v != Prefs.enabled(this)) { Prefs.setEnabled(this, v); showMode() } }
        root.addView(on); root.addView(modes)
        button("Permitir acesso às notificações") { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }

        val serverUrl = field("Servidor (URL)", Prefs.serverUrl(this))
        val appKey = field("Chave do app", Prefs.appKey(this))
        val aiProvider = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        val claude = RadioButton(this).apply { text = "Claude" }
        aiProvider.addView(RadioButton(this).apply { text = "Gemini"; isChecked = true })
        aiProvider.addView(claude)
        claude.isChecked = Prefs.aiProvider(this) == "claude"
        label("IA"); root.addView(aiProvider)
        val useAi = check("Usar IA quando nenhuma regra casar", Prefs.useAi(this))
        val knowledge = field("Informações para a IA", Prefs.knowledge(this))
        val wifeNames = field("Nomes da esposa (separados por vírgula)", Prefs.wifeNames(this))
        val triggerWord = field("Palavra de chamada", Prefs.triggerWord(this))
        val prefix = field("Código de chamada (prefixo)", Prefs.prefix(this))
        val replyPrefix = field("Marca antes de cada resposta", Prefs.replyPrefix(this))
        val delayMin = number("Espera mínima (s)", Prefs.delayMin(this))
        val delayMax = number("Espera máxima (s)", Prefs.delayMax(this))
        val cooldown = number("Intervalo entre respostas ao mesmo contato (s)", Prefs.cooldownSec(this))
        val rules = field("Regras (tipo|padrão|resposta)", Prefs.rulesText(this))
        rulesView = TextView(this).also { root.addView(it) }
        showRules()
        val welcome = field("Boas-vindas (modo ausente, primeiro contato em 12 h)", Prefs.welcome(this))
        val useSchedule = check("Só responder no horário (modo ausente)", Prefs.useSchedule(this))
        val hourStart = number("Hora de início", Prefs.hourStart(this))
        val hourEnd = number("Hora de fim", Prefs.hourEnd(this))
        val taskerOn = check("Avisar o Tasker", Prefs.taskerOn(this))
        val exclusions = contacts("Ignorar estes contatos", Prefs.exclusions(this))
        val onlyList = contacts("Responder só estes (vazio = todos)", Prefs.onlyList(this))

        button("Salvar") {
            fun num(e: EditText, old: Int) = e.text.toString().trim().toIntOrNull() ?: old
            Prefs.save(
                this, serverUrl.text.toString(), appKey.text.toString(), wifeNames.text.toString(), triggerWord.text.toString(),
                num(delayMin, Prefs.delayMin(this)), num(delayMax, Prefs.delayMax(this)), num(cooldown, Prefs.cooldownSec(this))
            )
            Prefs.saveExtra(this, exclusions.text(), prefix.text.toString())
            Prefs.saveMore(
                this, rules.text.toString(), useAi.isChecked, welcome.text.toString(), useSchedule.isChecked,
                num(hourStart, Prefs.hourStart(this)), num(hourEnd, Prefs.hourEnd(this)), taskerOn.isChecked
            )
            Prefs.setAiProvider(this, if (claude.isChecked) "claude" else "gemini")
            Prefs.setOnlyList(this, onlyList.text())
            Prefs.setKnowledge(this, knowledge.text.toString())
            Prefs.setReplyPrefix(this, replyPrefix.text.toString())
            showRules()
        }

        label("Histórico")
        button("Atualizar") { showLog() }
        button("Limpar") { Prefs.clearLog(this); showLog() }
        button("Exportar CSV") {
            val send = Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_TEXT, Prefs.logCsv(this))
            startActivity(Intent.createChooser(send, "Exportar histórico"))
        }
        logView = TextView(this).also { root.addView(it) }
        showLog()
    }

    private fun showLog() { logView.text = Prefs.logText(this) }

    private fun showRules() {
        rulesView.text = "Regras entendidas:\n" + Rules.parse(Prefs.rulesText(this)).joinToString("\n", transform = RuleFormatter)
    }

    private fun label(s: String) = root.addView(TextView(this).apply { text = s; setPadding(0, 24, 0, 0) })

    private fun field(name: String, value: String) = EditText(this).apply { setText(value) }.also { label(name); root.addView(it) }

    private fun number(name: String, value: Int) = field(name, value.toString()).apply { inputType = InputType.TYPE_CLASS_NUMBER }

    private fun check(name: String, value: Boolean) = CheckBox(this).apply { text = name; isChecked = value }.also { root.addView(it) }

    private fun button(name: String, onClick: () -> Unit) =
        root.addView(Button(this).apply { text = name; setOnClickListener { onClick() } })

    private fun contacts(name: String, list: String): ContactBox {
        val box = ContactBox(this, list)
        val input = EditText(this).apply { hint = "nome ou número" }
        val add = ContactCardAction(box, input)
        label(name)
        root.addView(LinearLayout(this).apply {
            addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(context).apply { text = "Adicionar"; setOnClickListener { add() } })
        })
        root.addView(box)
        return box
    }

    /** Lista de contatos mostrada como cartões, cada um com seu botão de remover. */
    class ContactBox(c: Context, list: String) : LinearLayout(c) {
        private val items = ArrayList<String>()

        init {
            orientation = VERTICAL
            list.split(",").forEach { add(it) }
        }

        fun add(entry: String) {
            val name = entry.trim()
            if (name.isEmpty()) return
            items.add(name)
            val card = LinearLayout(context).apply { setBackgroundColor(Color.rgb(0xE8, 0xF5, 0xE9)); setPadding(16, 8, 16, 8) }
            card.addView(TextView(context).apply { text = name }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            card.addView(Button(context).apply { text = "Remover"; setOnClickListener { items.remove(name); removeView(card) } })
            addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 8 })
        }

        /** Os itens de volta no texto separado por vírgula que o Prefs guarda. */
        fun text() = items.joinToString(",", transform = FormStateText)
    }
}

private class ContactCardAction(private val box: MainActivity.ContactBox, private val tf: EditText) : () -> Unit { override fun invoke() { box.add(tf.text.toString()); tf.setText("") } }

private object FormStateText : (Any) -> CharSequence { override fun invoke(it: Any) = it.toString() }

private object RuleFormatter : (Rules.Rule) -> CharSequence { override fun invoke(it: Rules.Rule) = "${it.type}|${it.pattern}|${it.reply}" }
