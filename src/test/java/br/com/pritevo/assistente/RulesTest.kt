package br.com.pritevo.assistente

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun reply(rules: String, message: String) = Rules.match(Rules.parse(rules), message)?.reply

    @Test fun eachRuleTypeMatchesItsWay() {
        assertEquals("h", reply("contém|Horário|h", "qual o HORARIO de hoje?"))
        assertEquals("e", reply("exato|bom dia|e", " Bom dia "))
        assertNull(reply("exato|bom dia|e", "bom dia!"))
        assertEquals("s", reply("similar|bom dia|s", "bon dia"))
        assertNull(reply("similar|bom dia|s", "boa noite"))
        assertEquals("r", reply("regex|^\\d{5}-?\\d{3}$|r", "01310-100"))
        assertEquals("p", reply("padrão|pix|p", "Aceita PIX?"))
        assertNull(reply("regex|(|r", "("))
        assertNull(reply("outro|x|y", "x"))
    }

    @Test fun parseSkipsCommentsAndMalformedLinesAndFirstRuleWins() {
        val rules = Rules.parse("# contem|a|comentário\n\ncontem|só dois\ncontem|oi|primeira\ncontem|oi|segunda || outra")
        assertEquals(listOf(Rules.Rule("contem", "oi", "primeira"), Rules.Rule("contem", "oi", "segunda || outra")), rules)
        assertEquals("primeira", Rules.match(rules, "oi")?.reply)
    }

    @Test fun fillPicksOneVariantAndFillsVariables() {
        val seen = (1..50).map { Rules.fill(" a %nome% || b %mensagem% || ", "Ana", "oi") }.toSet()
        assertEquals(setOf("a Ana", "b oi"), seen)
        assertEquals("", Rules.fill("|| ||", "Ana", "oi"))
        assertTrue(Rules.fill("%hora% %data%", "", "").matches(Regex("\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}")))
    }
}
