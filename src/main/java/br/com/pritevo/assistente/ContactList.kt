package br.com.pritevo.assistente

/** Listas de contatos separadas por vírgula (ignorados, "responder só estes"): nomes ou números. */
object ContactList {

    /** true se algum item da lista é o remetente: mesmo texto (sem caixa) ou, se for número, os mesmos dígitos. */
    fun matches(list: String, sender: String): Boolean {
        val digits = sender.filter { it.isDigit() }
        return list.split(",").map { it.trim() }.filter { it.isNotEmpty() }.any { entry ->
            entry.equals(sender.trim(), ignoreCase = true) ||
                (entry.all { it.isDigit() || it in "+-() " } && entry.any { it.isDigit() } && entry.filter { it.isDigit() } == digits)
        }
    }
}
