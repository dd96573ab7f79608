package br.com.pritevo.assistente

private object RuleFormatter : (Rules.Rule) -> CharSequence { override fun invoke(it: Rules.Rule) = "${it.type}|${it.pattern}|${it.reply}" }
