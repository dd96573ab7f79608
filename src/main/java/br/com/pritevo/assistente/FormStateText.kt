package br.com.pritevo.assistente

private object FormStateText : (Any) -> CharSequence { override fun invoke(it: Any) = it.toString() }
